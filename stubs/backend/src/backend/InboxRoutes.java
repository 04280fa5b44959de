/*
 * In-memory inboxes keyed by contact, then message id, seeded with two messages at register;
 * listing returns deep copies in insertion order, read and delete set a flag (unknown ids give a
 * 404 error), and posted events are kept with the contact key added.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Backend stand-in: the message inbox that the marketing-cloud SDK stand-in reads
 * (stubs/sdk/src/com/salesforce/marketingcloud). Messages are kept per contact key (the member's
 * account number); reading and deleting change their flags, open events are recorded.
 */
final class InboxRoutes {
    private final BackendServer s;
    final Map<String, Map<String, JsonObject>> inboxes = new LinkedHashMap<>();
    final List<JsonObject> events = new ArrayList<>();

    InboxRoutes(BackendServer server) {
        this.s = server;
    }

    void register() {
        seed("100200300", "m1", "Welcome to your rewards", "2024-05-01T09:30:00Z");
        seed("100200300", "m2", "Double points this weekend", "2024-05-03T14:00:00Z");
        s.route("GET", "contacts/{}/inbox", this::list);
        s.route("POST", "contacts/{}/inbox/{}/read", this::read);
        s.route("DELETE", "contacts/{}/inbox/{}", this::delete);
        s.route("POST", "contacts/{}/events", this::event);
    }

    private void seed(String contact, String id, String subject, String sent) {
        JsonObject m = new JsonObject();
        m.addProperty("id", id);
        m.addProperty("subject", subject);
        m.addProperty("url", "http://127.0.0.1/messages/" + id);
        m.addProperty("sendDateUtc", sent);
        m.addProperty("read", false);
        m.addProperty("deleted", false);
        inboxes.computeIfAbsent(contact, k -> new LinkedHashMap<>()).put(id, m);
    }

    private JsonObject list(BackendServer.Call call, String[] vars) {
        JsonArray messages = new JsonArray();
        for (JsonObject m : inboxes.getOrDefault(vars[0], new LinkedHashMap<>()).values()) {
            messages.add(m.deepCopy());
        }
        JsonObject answer = BackendServer.success();
        answer.add("messages", messages);
        return answer;
    }

    private JsonObject flag(String contact, String id, String flag) {
        JsonObject m = inboxes.getOrDefault(contact, new LinkedHashMap<>()).get(id);
        if (m == null) {
            return BackendServer.error("404", "No such message: " + id);
        }
        m.addProperty(flag, true);
        return BackendServer.success();
    }

    private JsonObject read(BackendServer.Call call, String[] vars) {
        return flag(vars[0], vars[1], "read");
    }

    private JsonObject delete(BackendServer.Call call, String[] vars) {
        return flag(vars[0], vars[1], "deleted");
    }

    private JsonObject event(BackendServer.Call call, String[] vars) {
        JsonObject e = call.json();
        e.addProperty("contactKey", vars[0]);
        events.add(e);
        return BackendServer.success();
    }
}
