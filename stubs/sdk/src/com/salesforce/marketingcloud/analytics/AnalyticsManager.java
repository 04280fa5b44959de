// Stand-in for the marketing-cloud SDK, which no registry serves; written from its callers in the app.
package com.salesforce.marketingcloud.analytics;

import com.google.gson.JsonObject;
import com.salesforce.marketingcloud.internal.MarketingCloudServer;
import com.salesforce.marketingcloud.messages.inbox.InboxMessage;
import com.salesforce.marketingcloud.registration.RegistrationManager;

/** Sends the contact's engagement events to the server: POST contacts/{contactKey}/events. */
public class AnalyticsManager {

    private final MarketingCloudServer server;
    private final RegistrationManager registration;

    public AnalyticsManager(MarketingCloudServer server, RegistrationManager registration) {
        this.server = server;
        this.registration = registration;
    }

    /** Records that the contact opened an inbox message. */
    public void trackInboxOpenEvent(InboxMessage message) {
        JsonObject event = new JsonObject();
        event.addProperty("event", "InboxOpen");
        event.addProperty("messageId", message.id());
        server.call("POST", event, "contacts", registration.getContactKey(), "events");
    }
}
