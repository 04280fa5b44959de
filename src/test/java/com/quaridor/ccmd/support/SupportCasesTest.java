package com.quaridor.ccmd.support;

import static com.quaridor.ccmd.support.Support.PROGRAM;
import static com.quaridor.ccmd.support.Support.shows;
import static com.quaridor.ccmd.support.Support.waitFor;
import static com.quaridor.ccmd.support.Support.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.salesforce.android.cases.R;
import com.salesforce.android.cases.ui.internal.features.casefeed.CaseFeedActivity;
import com.salesforce.android.cases.ui.internal.features.caselist.CaseListActivity;
import com.salesforce.android.cases.ui.internal.features.publisher.CasePublisherActivity;

import auth2.AuthTokenManager;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * SNAPINSUPPORT from the logged-in home page: the member's case list (the list view's filter,
 * only their own cases), a case's feed with its comments, posting a comment, creating a case.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SupportCasesTest {
    static final String API = PROGRAM + "/support/services/data/v37.0/";
    /**
     * Subject of an open case of the member; once it shows, the list has loaded, and its row opens
     * that case's feed.
     */
    static final String OPEN_CASE = "Points missing from my last visit";

    static CaseListActivity openCaseList() throws Exception {
        Activity home = Support.signedInHome();
        Support.tap(home, "OpenSupportCasesButton");
        Support.tap(home, "SupportCasesOpenButton");
        // The case list is started by the app, not the test; started waits past other starts for
        // this one and creates the activity from its intent.
        CaseListActivity list = Support.started(CaseListActivity.class);
        waitFor(() -> shows(list, OPEN_CASE));
        return list;
    }

    @Test
    public void caseListOpensACaseFeedWithCommentsThatTakesANewComment() throws Exception {
        CaseListActivity list = openCaseList();
        assertTrue(shows(list, "My open cases"));
        // The closed case fails the list view's filter; another member's case is not theirs.
        assertFalse(shows(list, "Update my mailing address"));
        assertFalse(shows(list, "Card not working"));

        ((View) withText(list.getWindow().getDecorView(), OPEN_CASE).getParent()).performClick();
        CaseFeedActivity feed = Support.started(CaseFeedActivity.class);
        // the feed's load ends (a later answer of it would replace the feed shown) before a comment is sent
        waitFor(() -> shows(feed, "We added the 120 missing points to your account.")
                && feed.findViewById(R.id.progress_spinner).getVisibility() == View.GONE);
        assertTrue(shows(feed, "My receipt number is 4471."));
        assertTrue(shows(feed, "Thanks, we found the visit."));

        EditText input = feed.findViewById(R.id.salesforce_message_input);
        input.setText("Thank you!");
        feed.findViewById(R.id.salesforce_send_message_button).performClick();
        waitFor(() -> input.getText().length() == 0 && shows(feed, "Thank you!"));
        JsonObject stored = Support.get(API + "connect/communities/0DBA00000001/chatter/feeds/record/500A00000001/feed-elements",
                AuthTokenManager.getInstance().getMemberAccessToken());
        // The stored feed lists elements newest first, so index 0 is the comment just sent; its
        // actor is the member's id, 100200300.
        JsonObject newest = stored.getAsJsonArray("elements").get(0).getAsJsonObject();
        assertEquals("Thank you!", newest.getAsJsonObject("body").get("text").getAsString());
        assertEquals("100200300", newest.getAsJsonObject("actor").get("id").getAsString());
    }

    @Test
    public void createCaseFromTheCaseListAddsItToTheMembersOpenCases() throws Exception {
        CaseListActivity list = openCaseList();
        list.findViewById(R.id.create_case_button).performClick();
        CasePublisherActivity publisher = Support.started(CasePublisherActivity.class);
        waitFor(() -> shows(publisher, "Description *"));
        View form = publisher.getWindow().getDecorView();
        // Submit shows once the required fields have values.
        assertFalse(shows(publisher, "Submit"));
        // Each input is found as the sibling right after its label; the asterisk marks a required
        // field.
        editAfter(form, "Subject *").setText("Coupon not accepted");
        editAfter(form, "Description *").setText("The store could not scan my coupon.");
        waitFor(() -> shows(publisher, "Submit"));
        withText(form, "Submit").performClick();
        waitFor(() -> shows(publisher, "Your case was created."));

        String soql = "SELECT Id, Subject, Status FROM Case WHERE Status != 'Closed'";
        JsonObject open = Support.get(API + "query?q=" + URLEncoder.encode(soql, StandardCharsets.UTF_8),
                AuthTokenManager.getInstance().getMemberAccessToken());
        boolean found = false;
        for (JsonElement r : open.getAsJsonArray("records")) {
            // found is ORed over every record, so a match anywhere among the open cases passes.
            found |= r.getAsJsonObject().get("Subject").getAsString().equals("Coupon not accepted");
        }
        assertTrue(found);
        // The case list learns of the new case and offers a refresh that shows it.
        withText(publisher.getWindow().getDecorView(), "Done").performClick();
        waitFor(() -> shows(list, "Refresh"));
        withText(list.getWindow().getDecorView(), "Refresh").performClick();
        // The refreshed list shows the new case beside the earlier open one.
        waitFor(() -> shows(list, "Coupon not accepted"));
    }

    /** The input that follows the label with this text in the form. */
    static EditText editAfter(View form, String label) {
        // The label must be shown and its input must be the next child of the same parent; if no
        // view shows the label, l is null and getParent throws NullPointerException.
        View l = withText(form, label);
        android.view.ViewGroup parent = (android.view.ViewGroup) l.getParent();
        return (EditText) parent.getChildAt(parent.indexOfChild(l) + 1);
    }
}
