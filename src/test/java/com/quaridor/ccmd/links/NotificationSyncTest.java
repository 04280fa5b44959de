/*
 * Signs the seeded member in, then relaunches with a pressed-notification intent for message m2.
 * The SupportInbox page must show, and the backend's inbox must record m2 as read while m1 stays
 * unread. read fetches the member's inbox over HTTP on every call, so each poll sees the latest
 * sync.
 */
package com.quaridor.ccmd.links;

import static com.quaridor.ccmd.links.Links.waitFor;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaridor.ccmd.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A pressed notification of a message, signed in: the landing page and the message-selection sync. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSyncTest {
    /**
     * Returns the read flag of the message with that id. An id not in the messages array fails the
     * test instead of returning false.
     */
    private static boolean read(String id) throws Exception {
        for (JsonElement m : Links.get("prod/program/marketingcloud/contacts/100200300/inbox").getAsJsonArray("messages")) {
            JsonObject message = m.getAsJsonObject();
            if (message.get("id").getAsString().equals(id)) {
                return message.get("read").getAsBoolean();
            }
        }
        throw new AssertionError("no message " + id);
    }

    @Test
    public void aPressedNotificationSyncsTheInboxAndSelectsItsMessage() throws Exception {
        AppStart.login();
        Intent pressed = new Intent(RuntimeEnvironment.getApplication().getPackageName() + ".NOTIFICATIONPRESSED")
                .putExtra("ei", "m2");
        Activity a = AppStart.relaunch(pressed);
        View root = a.getWindow().getDecorView();
        waitFor(root, "the landing page SupportInbox with message m2 read",
                () -> AppStart.shownText(root, "SupportInboxTitle") != null && read("m2"));
        // Only the notification's message is marked read; the other stays unread.
        assertFalse(read("m1"));
    }
}
