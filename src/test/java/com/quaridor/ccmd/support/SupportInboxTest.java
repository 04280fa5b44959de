/*
 * Robolectric tests that drive the inbox controls on the signed-in home page and check both the
 * labels on screen and the backend's stored copy of each message. inbox() signs in, opens and
 * refreshes the inbox, and waits for the unread label to read 2, so every test starts from two
 * unread messages. text() reads labels by tag, and stored() fetches a message's server state by id
 * for the asserts that follow a change.
 */
package com.quaridor.ccmd.support;

import static com.quaridor.ccmd.support.Support.PROGRAM;
import static com.quaridor.ccmd.support.Support.tap;
import static com.quaridor.ccmd.support.Support.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quaridor.ccmd.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The member's message inbox from the logged-in home page (GetMessages, SelectMessage,
 * DeleteMessage): the marketing-cloud SDK reads the inbox of the contact key the sign-in set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SupportInboxTest {
    /**
     * The contact's inbox path on the test backend; stored() reads it directly rather than through
     * the UI.
     */
    static final String INBOX = PROGRAM + "/marketingcloud/contacts/100200300/inbox";

    static String text(Activity a, String tag) {
        TextView label = AppStart.shownText(a.getWindow().getDecorView(), tag);
        // An absent label reads as an empty string rather than null, so waitFor conditions stay
        // false until the view appears instead of throwing.
        return label == null ? "" : label.getText().toString();
    }

    static Activity inbox() throws Exception {
        Activity home = Support.signedInHome();
        tap(home, "OpenSupportInboxButton");
        tap(home, "SupportInboxRefreshButton");
        // The refresh comes before the wait, and the count of 2 is the starting state that the
        // read and delete tests measure their drop to 1 against.
        waitFor(() -> text(home, "SupportInboxUnreadLabel").equals("2"));
        return home;
    }

    /** The server's copy of the message. */
    static JsonObject stored(String id) throws Exception {
        // Scans the messages array in order and returns the first entry whose id matches; entries
        // carry the read and deleted flags the tests check.
        for (JsonElement m : Support.get(INBOX, null).getAsJsonArray("messages")) {
            if (m.getAsJsonObject().get("id").getAsString().equals(id)) {
                return m.getAsJsonObject();
            }
        }
        // A missing id fails the test instead of returning null, so callers can chain get(...)
        // without a null check.
        throw new AssertionError("no message " + id);
    }

    @Test
    public void getMessagesListsTheMembersInbox() throws Exception {
        Activity a = inbox();
        tap(a, "SupportInboxFirstButton");
        // First and then Next walk the list in order: the first message's subject, then the
        // second's.
        waitFor(() -> text(a, "SupportInboxSubjectLabel").equals("Welcome to your rewards"));
        tap(a, "SupportInboxNextButton");
        waitFor(() -> text(a, "SupportInboxSubjectLabel").equals("Double points this weekend"));
    }

    @Test
    public void selectMessageMarksTheSelectedMessageRead() throws Exception {
        Activity a = inbox();
        tap(a, "SupportInboxFirstButton");
        tap(a, "SupportInboxReadButton");
        waitFor(() -> text(a, "SupportInboxUnreadLabel").equals("1"));
        // Only the selected first message flips to read; m2 staying false shows the read applies
        // to the selection, not to the whole inbox.
        assertEquals(true, stored("m1").get("read").getAsBoolean());
        assertEquals(false, stored("m2").get("read").getAsBoolean());
    }

    @Test
    public void deleteMessageRemovesTheSelectedMessage() throws Exception {
        Activity a = inbox();
        tap(a, "SupportInboxFirstButton");
        tap(a, "SupportInboxDeleteButton");
        // Both conditions must hold together: unread drops from 2 to 1 and the selection moves on
        // to the remaining message.
        waitFor(() -> text(a, "SupportInboxUnreadLabel").equals("1")
                && text(a, "SupportInboxSubjectLabel").equals("Double points this weekend"));
        // Deletion is a flag on the server copy, so stored() still finds m1, with deleted set.
        assertEquals(true, stored("m1").get("deleted").getAsBoolean());
    }
}
