package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;

/**
 * Backend stand-in: the content host. GET .../repos/{repository}/public/{project}?date&time&version
 * answers the app's content (the same files as its assets) with dataChanged, unless the caller's
 * date and time already match the content's modification time.
 */
final class ContentRoutes {
    private final BackendServer s;

    ContentRoutes(BackendServer server) {
        this.s = server;
    }

    void register() {
        s.route("GET", "repos/{}/public/{}", this::project);
    }

    private JsonObject project(BackendServer.Call call, String[] vars) throws IOException {
        if (!s.hasApiToken(call)) {
            return BackendServer.invalidToken();
        }
        // "date time", as the app sends it back split on the space
        String modified = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(java.time.ZoneOffset.UTC)
                .format(Files.getLastModifiedTime(s.contentDir().resolve("Default_Page.json")).toInstant());
        String known = call.query.getOrDefault("date", "") + " " + call.query.getOrDefault("time", "");
        JsonObject answer = BackendServer.success();
        boolean changed = !modified.equals(known);
        answer.addProperty("dataChanged", changed);
        if (changed) {
            JsonObject details = new JsonObject();
            details.add("projectContent", JsonParser.parseString(s.readContent("Default_Page.json")));
            details.add("components", JsonParser.parseString(s.readContent("Default_Component.json")));
            details.addProperty("modified_on", modified);
            answer.add("projectDetails", details);
        }
        return answer;
    }
}
