package backend;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Backend stand-in: the content host's externalized code modules (JSON documents by name), which
 * the app fetches from the URLs its ExternalizedCode page lists.
 */
final class LinksRoutes {
    private final BackendServer s;
    final Map<String, JsonObject> modules = new LinkedHashMap<>();

    LinksRoutes(BackendServer server) {
        this.s = server;
    }

    void register() {
        JsonObject offers = new JsonObject();
        offers.addProperty("version", "3");
        offers.addProperty("offerSortKey", "points");
        modules.put("offers-rules", offers);
        s.route("GET", "content/modules/{}", this::module);
    }

    private JsonObject module(BackendServer.Call call, String[] vars) {
        JsonObject module = modules.get(vars[0].replaceFirst("\\.json$", ""));
        return module == null ? BackendServer.error("404", "No such module: " + vars[0]) : module.deepCopy();
    }
}
