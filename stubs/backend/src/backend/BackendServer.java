package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Backend stand-in: a small HTTP server on this machine (loopback only) that plays the app's
 * backend family (auth, program, payment, content and image hosts). The app's
 * {@code R.string.ccmd_<env>_*_url} settings point at it. It routes on the tail of the path, so
 * every host prefix reaches the same server, and it keeps a small seeded data set in memory:
 * credentials are checked, tokens issued and checked, and the calls that change data change it.
 * Answers follow the backend's conventions: HTTP 200 with {"responseCode":"SUCCESS", ...}, or
 * HTTP 200 with {"errors":[{"errorCode":..., "errorMessage":...}]}; code 105 means a token that
 * is unknown or expired.
 */
public final class BackendServer {
    /** The port the app's URL settings name (src/main/res/values/h8.xml: ccmd_<env>_*_url). */
    public static final int DEFAULT_PORT = 8080;
    public static final String CLIENT_ID = "coremark-prod";
    public static final String CLIENT_SECRET = "coremark-prod-secret";
    static final long API_TOKEN_SECONDS = 3600;
    static final long MEMBER_TOKEN_SECONDS = 1800;

    private final HttpServer server;
    private final Path contentDir;
    /** access token -> expiry (ms); refresh token -> "" */
    final Map<String, Long> apiTokens = new ConcurrentHashMap<>();
    final Map<String, Boolean> apiRefreshTokens = new ConcurrentHashMap<>();
    /** member access token -> account number + expiry */
    final Map<String, MemberToken> memberTokens = new ConcurrentHashMap<>();
    final Map<String, String> memberRefreshTokens = new ConcurrentHashMap<>();
    final Map<String, Member> members = new LinkedHashMap<>();
    private final List<Route> routes = new ArrayList<>();
    /** "METHOD path" of every request served, in order. */
    public final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());

    static final class MemberToken {
        final String accountNumber;
        final long expiresAt;

        MemberToken(String accountNumber, long expiresAt) {
            this.accountNumber = accountNumber;
            this.expiresAt = expiresAt;
        }
    }

    /** A seeded member: credentials and profile. */
    static final class Member {
        final String accountNumber;
        String userId;
        String password;
        final JsonObject profile = new JsonObject();

        Member(String accountNumber, String userId, String password, String firstName, String lastName, String zipCode) {
            this.accountNumber = accountNumber;
            this.userId = userId;
            this.password = password;
            profile.addProperty("accountNumber", accountNumber);
            profile.addProperty("userId", userId);
            profile.addProperty("emailAddress", userId);
            profile.addProperty("firstName", firstName);
            profile.addProperty("lastName", lastName);
            JsonArray address = new JsonArray();
            JsonObject home = new JsonObject();
            home.addProperty("type", "P");
            home.addProperty("zipCode", zipCode);
            address.add(home);
            profile.add("address", address);
        }
    }

    /** One request as the handlers see it. */
    public static final class Call {
        public final String method;
        public final String[] parts;
        public final Map<String, String> query;
        public final String body;
        final HttpExchange exchange;

        Call(HttpExchange exchange, String[] parts, Map<String, String> query, String body) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.parts = parts;
            this.query = query;
            this.body = body;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public JsonObject json() {
            JsonElement e = body == null || body.isEmpty() ? new JsonObject() : JsonParser.parseString(body);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        /** The form parameters of a x-www-form-urlencoded body. */
        public Map<String, String> form() {
            return parseQuery(body);
        }
    }

    interface Handler {
        JsonObject handle(Call call, String[] vars) throws IOException;
    }

    /** A route: method and path tail, with {} for one variable segment. */
    private static final class Route {
        final String method;
        final String[] tail;
        final Handler handler;

        Route(String method, String tail, Handler handler) {
            this.method = method;
            this.tail = tail.split("/");
            this.handler = handler;
        }

        String[] match(Call call) {
            if (!method.equals(call.method) || call.parts.length < tail.length) {
                return null;
            }
            int offset = call.parts.length - tail.length;
            List<String> vars = new ArrayList<>();
            for (int i = 0; i < tail.length; i++) {
                String part = call.parts[offset + i];
                if (tail[i].equals("{}")) {
                    vars.add(part);
                } else if (!tail[i].equalsIgnoreCase(part)) {
                    return null;
                }
            }
            return vars.toArray(new String[0]);
        }
    }

    public BackendServer(int port, Path contentDir) throws IOException {
        this.contentDir = contentDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        seed();
        new AuthRoutes(this).register();
        new ContentRoutes(this).register();
        new InboxRoutes(this).register();
        new UiRichRoutes(this).register();
        new CaseRoutes(this).register();
        new PaymentRoutes(this).register();
        new ZipLineRoutes(this).register();
        new RewardsRoutes(this).register();
        new PlacesRoutes(this).register();
        new MemberRoutes(this).register();
        new UiBasicRoutes(this).register();
        new BranchRoutes(this).register();
        new LinksRoutes(this).register();
    }

    private void seed() {
        Member member = new Member("100200300", "member@example.com", "Passw0rd!", "Alex", "Rivera", "30303");
        members.put(member.accountNumber, member);
    }

    void route(String method, String tail, Handler handler) {
        routes.add(new Route(method, tail, handler));
    }

    /** A handler of its own for every path under prefix (answers that are not JSON, e.g. images). */
    void context(String prefix, com.sun.net.httpserver.HttpHandler handler) {
        server.createContext(prefix, handler);
    }

    Path contentDir() {
        return contentDir;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getRawPath();
            requests.add(exchange.getRequestMethod() + " " + path);
            List<String> parts = new ArrayList<>();
            for (String p : path.split("/")) {
                if (!p.isEmpty()) {
                    parts.add(URLDecoder.decode(p, StandardCharsets.UTF_8));
                }
            }
            Call call = new Call(exchange, parts.toArray(new String[0]), parseQuery(exchange.getRequestURI().getRawQuery()), body);
            JsonObject answer = null;
            for (Route route : routes) {
                String[] vars = route.match(call);
                if (vars != null) {
                    answer = route.handler.handle(call, vars);
                    break;
                }
            }
            if (answer == null) {
                send(exchange, 404, error("404", "No such resource: " + call.method + " " + path));
            } else {
                send(exchange, 200, answer);
            }
        } catch (RuntimeException e) {
            send(exchange, 200, error("500", String.valueOf(e.getMessage())));
        }
    }

    private static void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static JsonObject success() {
        JsonObject o = new JsonObject();
        o.addProperty("responseCode", "SUCCESS");
        return o;
    }

    static JsonObject error(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("responseCode", "FAILURE");
        JsonArray errors = new JsonArray();
        JsonObject e = new JsonObject();
        e.addProperty("errorCode", code);
        e.addProperty("errorMessage", message);
        errors.add(e);
        o.add("errors", errors);
        return o;
    }

    // ---- tokens ----

    String issueApiToken(JsonObject answer) {
        String token = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        apiTokens.put(token, System.currentTimeMillis() + API_TOKEN_SECONDS * 1000);
        apiRefreshTokens.put(refresh, Boolean.TRUE);
        answer.addProperty("accessToken", token);
        answer.addProperty("refreshToken", refresh);
        answer.addProperty("expiresIn", API_TOKEN_SECONDS);
        return token;
    }

    JsonObject issueMemberToken(String accountNumber) {
        String token = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        memberTokens.put(token, new MemberToken(accountNumber, System.currentTimeMillis() + MEMBER_TOKEN_SECONDS * 1000));
        memberRefreshTokens.put(refresh, accountNumber);
        JsonObject t = new JsonObject();
        t.addProperty("memberAccessToken", token);
        t.addProperty("memberRefreshToken", refresh);
        t.addProperty("ttl", MEMBER_TOKEN_SECONDS);
        return t;
    }

    /** true when the call carries a live API token (header access_token, or Authorization: Bearer). */
    boolean hasApiToken(Call call) {
        String token = call.header("access_token");
        String auth = call.header("Authorization");
        if (token == null && auth != null && auth.startsWith("Bearer ")) {
            token = auth.substring(7);
        }
        Long expiry = token == null ? null : apiTokens.get(token);
        return expiry != null && expiry > System.currentTimeMillis();
    }

    /** The account of the call's live member token, or null. */
    String memberOf(Call call) {
        String token = call.header("memberAccessToken");
        MemberToken t = token == null ? null : memberTokens.get(token);
        return t != null && t.expiresAt > System.currentTimeMillis() ? t.accountNumber : null;
    }

    static JsonObject invalidToken() {
        return error("105", "Invalid or expired token");
    }

    static String basicAuth(String clientId, String secret) {
        return "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + secret).getBytes(StandardCharsets.UTF_8));
    }

    String readContent(String name) throws IOException {
        return Files.readString(contentDir.resolve(name));
    }

    /** Runs the stand-in alone: java ... backend.BackendServer [port] [content dir]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path dir = Path.of(args.length > 1 ? args[1] : "src/main/assets");
        BackendServer s = new BackendServer(port, dir);
        s.start();
        System.out.println("backend stand-in on http://127.0.0.1:" + s.port());
    }
}
