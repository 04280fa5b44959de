// Stand-in for the marketing-cloud SDK, which no registry serves; written from its callers in the app.
package com.salesforce.marketingcloud.messages.inbox;

import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One message of the contact's inbox, as the server lists it:
 * {"id", "subject", "url", "sendDateUtc" (ISO-8601 UTC, e.g. "2024-05-01T09:30:00Z"), "read", "deleted"}.
 * InboxMessageManager changes read and deleted when it marks or deletes the message.
 */
public class InboxMessage {

    private final String id;
    private final String subject;
    private final String url;
    private final Date sendDateUtc;
    boolean read;
    boolean deleted;

    InboxMessage(JsonObject json) {
        id = json.get("id").getAsString();
        subject = json.get("subject").getAsString();
        url = json.get("url").getAsString();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            sendDateUtc = format.parse(json.get("sendDateUtc").getAsString());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad sendDateUtc in " + json, e);
        }
        read = json.get("read").getAsBoolean();
        deleted = json.get("deleted").getAsBoolean();
    }

    public String id() {
        return id;
    }

    public String subject() {
        return subject;
    }

    public String url() {
        return url;
    }

    public Date sendDateUtc() {
        return sendDateUtc;
    }

    public boolean read() {
        return read;
    }

    public boolean deleted() {
        return deleted;
    }

    @Override
    public String toString() {
        return "InboxMessage{id=" + id + ", subject=" + subject + ", url=" + url + ", sendDateUtc=" + sendDateUtc
                + ", read=" + read + ", deleted=" + deleted + "}";
    }
}
