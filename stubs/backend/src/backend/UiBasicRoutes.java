package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Backend stand-in: a paged item list for the ui-basic demo list (UiBasicLists page), read a page
 * at a time as the list is scrolled to its end (load more).
 */
final class UiBasicRoutes {
    static final int ITEMS = 25;
    private final BackendServer s;
    final List<JsonObject> items = new ArrayList<>();

    UiBasicRoutes(BackendServer server) {
        this.s = server;
    }

    void register() {
        for (int i = 1; i <= ITEMS; i++) {
            JsonObject item = new JsonObject();
            item.addProperty("id", "item" + i);
            item.addProperty("name", "Item " + i);
            item.addProperty("points", i * 10);
            items.add(item);
        }
        s.route("GET", "uibasic/items", this::page);
    }

    /** Page pageNumber (from 1) of pageSize items; moreRecordsAvailable tells whether more follow. */
    private JsonObject page(BackendServer.Call call, String[] vars) {
        int number;
        int size;
        try {
            number = Integer.parseInt(call.query.getOrDefault("pageNumber", "1"));
            size = Integer.parseInt(call.query.getOrDefault("pageSize", "20"));
        } catch (NumberFormatException e) {
            return BackendServer.error("400", "pageNumber and pageSize must be numbers");
        }
        if (number < 1 || size < 1) {
            return BackendServer.error("400", "pageNumber and pageSize must be positive");
        }
        JsonArray page = new JsonArray();
        int from = Math.min((number - 1) * size, items.size());
        int to = Math.min(from + size, items.size());
        for (JsonObject item : items.subList(from, to)) {
            page.add(item.deepCopy());
        }
        JsonObject answer = BackendServer.success();
        answer.add("items", page);
        answer.addProperty("moreRecordsAvailable", to < items.size());
        return answer;
    }
}
