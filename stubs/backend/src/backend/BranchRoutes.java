package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Backend stand-in: the link service the Branch SDK calls (its API base URL pointed here by the
 * test host, under /branch/). Opening the app with a link's click id (link_click_id) answers that
 * link's referring parameters; a session's identity is set (v1/profile) and cleared (v1/logout).
 */
final class BranchRoutes {
    private final BackendServer s;
    /** link click id -> the link's data (referring parameters) */
    final Map<String, JsonObject> links = new LinkedHashMap<>();
    /** session id -> identity ("" when none) */
    final Map<String, String> identities = new LinkedHashMap<>();
    /** the identities set and cleared, in order ("" for a logout) */
    final List<String> identityLog = new ArrayList<>();

    BranchRoutes(BackendServer server) {
        this.s = server;
    }

    void register() {
        JsonObject friend = new JsonObject();
        friend.addProperty("$deeplink", "coremark://localhost/LinksReferral?promo=FRIEND");
        friend.addProperty("~campaign", "spring-referral");
        friend.addProperty("~channel", "email");
        friend.addProperty("$exc_referrerAccount", "100200300");
        links.put("RF100", friend);
        s.route("POST", "branch/v1/install", this::open);
        s.route("POST", "branch/v1/open", this::open);
        s.route("POST", "branch/v1/profile", this::identify);
        s.route("POST", "branch/v1/logout", this::logout);
        s.route("GET", "branch/identities", this::identityLog);
    }

    /** For a look from outside: the identities set and cleared, in order. */
    private JsonObject identityLog(BackendServer.Call call, String[] vars) {
        JsonObject answer = BackendServer.success();
        com.google.gson.JsonArray log = new com.google.gson.JsonArray();
        identityLog.forEach(log::add);
        answer.add("identityLog", log);
        return answer;
    }

    private JsonObject session(String sessionId) {
        JsonObject answer = new JsonObject();
        answer.addProperty("session_id", sessionId);
        answer.addProperty("identity_id", "id-" + sessionId);
        answer.addProperty("device_fingerprint_id", "device-1");
        answer.addProperty("link", "https://coremark.app.link/?%24identity_id=id-" + sessionId);
        return answer;
    }

    private JsonObject open(BackendServer.Call call, String[] vars) {
        JsonObject body = call.json();
        // The key is checked only for its "key_" prefix and is matched against no app, unlike the
        // Branch service, which refuses keys it does not know.
        if (!body.has("branch_key") || !body.get("branch_key").getAsString().startsWith("key_")) {
            return BackendServer.error("400", "No Branch key");
        }
        String sessionId = UUID.randomUUID().toString();
        identities.put(sessionId, "");
        JsonObject data = new JsonObject();
        String clickId = body.has("link_identifier") ? body.get("link_identifier").getAsString() : null;
        // Only click ids put into the links map (here just the one seeded in register) resolve to
        // referring data; any other id opens a session with "+clicked_branch_link" false.
        JsonObject link = clickId == null ? null : links.get(clickId);
        data.addProperty("+clicked_branch_link", link != null);
        data.addProperty("+is_first_session", call.parts[call.parts.length - 1].equals("install"));
        if (link != null) {
            for (Map.Entry<String, com.google.gson.JsonElement> e : link.entrySet()) {
                data.add(e.getKey(), e.getValue());
            }
        }
        JsonObject answer = session(sessionId);
        answer.addProperty("data", data.toString());
        return answer;
    }

    private JsonObject identify(BackendServer.Call call, String[] vars) {
        JsonObject body = call.json();
        String sessionId = body.has("session_id") ? body.get("session_id").getAsString() : "";
        if (!identities.containsKey(sessionId) || !body.has("identity")) {
            return BackendServer.error("400", "No open session or identity");
        }
        String identity = body.get("identity").getAsString();
        identities.put(sessionId, identity);
        identityLog.add(identity);
        JsonObject answer = session(sessionId);
        answer.addProperty("referring_data", "{}");
        return answer;
    }

    private JsonObject logout(BackendServer.Call call, String[] vars) {
        JsonObject body = call.json();
        String sessionId = body.has("session_id") ? body.get("session_id").getAsString() : "";
        if (!identities.containsKey(sessionId)) {
            return BackendServer.error("400", "No open session");
        }
        identities.put(sessionId, "");
        identityLog.add("");
        return session(sessionId);
    }
}
