// Stand-in for the marketing-cloud SDK, which no registry serves; written from its callers in the app.
package com.salesforce.marketingcloud.messages.inbox;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.salesforce.marketingcloud.internal.MarketingCloudServer;
import com.salesforce.marketingcloud.registration.RegistrationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The inbox of the registered contact, kept by the server:
 * GET contacts/{contactKey}/inbox lists it ({"messages": [...]}, deleted ones flagged),
 * POST contacts/{contactKey}/inbox/{id}/read marks a message read and
 * DELETE contacts/{contactKey}/inbox/{id} marks it deleted.
 * The calls block, so they belong on the SDK's worker thread (MarketingCloudSdk.requestSdk).
 */
public class InboxMessageManager {

    /**
     * The app implements this listener but registers none, so the SDK's change callback is not
     * part of this stand-in.
     */
    public interface InboxResponseListener {
    }

    private final MarketingCloudServer server;
    private final RegistrationManager registration;
    /** The last list the server gave, and whose inbox it is. */
    private List<InboxMessage> messages = new ArrayList<>();
    private String messagesOf;

    public InboxMessageManager(MarketingCloudServer server, RegistrationManager registration) {
        this.server = server;
        this.registration = registration;
    }

    /**
     * The contact's messages from the server; when the server cannot be reached, the last list
     * fetched for the same contact. Without a contact key there is no inbox.
     */
    public synchronized List<InboxMessage> getMessages() {
        String contactKey = registration.getContactKey();
        if (contactKey == null) {
            return new ArrayList<>();
        }
        JsonObject answer = server.call("GET", null, "contacts", contactKey, "inbox");
        if (answer == null) {
            return contactKey.equals(messagesOf) ? new ArrayList<>(messages) : new ArrayList<>();
        }
        List<InboxMessage> fetched = new ArrayList<>();
        for (JsonElement message : answer.getAsJsonArray("messages")) {
            fetched.add(new InboxMessage(message.getAsJsonObject()));
        }
        messages = fetched;
        messagesOf = contactKey;
        return new ArrayList<>(fetched);
    }

    public synchronized void setMessageRead(InboxMessage message) {
        message.read = true;
        server.call("POST", new JsonObject(), "contacts", registration.getContactKey(), "inbox", message.id(), "read");
    }

    public synchronized void deleteMessage(InboxMessage message) {
        message.deleted = true;
        server.call("DELETE", null, "contacts", registration.getContactKey(), "inbox", message.id());
    }
}
