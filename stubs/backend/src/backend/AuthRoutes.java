package backend;

import com.google.gson.JsonObject;

import java.util.Map;

/** Backend stand-in: the auth host's token grants, the member login and the member token. */
final class AuthRoutes {
    private final BackendServer s;

    AuthRoutes(BackendServer server) {
        this.s = server;
    }

    void register() {
        s.route("POST", "accesstokens", this::accessTokens);
        s.route("POST", "members/{}/token", this::memberToken);
        s.route("POST", "login", this::login);
    }

    /** grant_type=client_credentials (Basic client id:secret) or grant_type=refresh_token (header refresh_token). */
    private JsonObject accessTokens(BackendServer.Call call, String[] vars) {
        Map<String, String> form = call.form();
        String grant = form.get("grant_type");
        if ("client_credentials".equals(grant)) {
            if (!BackendServer.basicAuth(BackendServer.CLIENT_ID, BackendServer.CLIENT_SECRET).equals(call.header("Authorization"))) {
                return BackendServer.error("401", "Unknown client");
            }
        } else if ("refresh_token".equals(grant)) {
            String refresh = call.header("refresh_token");
            if (refresh == null || s.apiRefreshTokens.remove(refresh) == null) {
                return BackendServer.error("401", "Unknown refresh token");
            }
        } else {
            return BackendServer.error("400", "Unsupported grant_type");
        }
        JsonObject answer = BackendServer.success();
        s.issueApiToken(answer);
        return answer;
    }

    /** A new member token for a member refresh token of the same account. */
    private JsonObject memberToken(BackendServer.Call call, String[] vars) {
        if (!s.hasApiToken(call)) {
            return BackendServer.invalidToken();
        }
        String refresh = call.json().has("memberRefreshToken") ? call.json().get("memberRefreshToken").getAsString() : null;
        String account = refresh == null ? null : s.memberRefreshTokens.get(refresh);
        if (account == null || !account.equals(vars[0])) {
            return BackendServer.error("401", "Unknown member refresh token");
        }
        s.memberRefreshTokens.remove(refresh);
        JsonObject answer = BackendServer.success();
        answer.add("token", s.issueMemberToken(account));
        return answer;
    }

    /** userId and password checked against the members; the answer carries the member token and profile. */
    private JsonObject login(BackendServer.Call call, String[] vars) {
        if (!s.hasApiToken(call)) {
            return BackendServer.invalidToken();
        }
        JsonObject body = call.json();
        String userId = body.has("userId") ? body.get("userId").getAsString() : "";
        String password = body.has("password") ? body.get("password").getAsString() : "";
        for (BackendServer.Member m : s.members.values()) {
            if (m.userId.equalsIgnoreCase(userId) && m.password.equals(password)) {
                JsonObject answer = BackendServer.success();
                for (Map.Entry<String, com.google.gson.JsonElement> e : m.profile.entrySet()) {
                    answer.add(e.getKey(), e.getValue().deepCopy());
                }
                answer.add("token", s.issueMemberToken(m.accountNumber));
                return answer;
            }
        }
        return BackendServer.error("1001", "The user id or password is not correct.");
    }
}
