/*
 * Robolectric tests of the support flows built on the Salesforce case SDK and the member inbox. A
 * guest with no signed-in member gets the case publisher, and a case list's unread count falls
 * once a case feed is opened. A replaced backend makes the case list show its error, and repeating
 * a read on the same message posts only one event. The case tests reuse
 * SupportCasesTest.openCaseList and OPEN_CASE, and the inbox test reuses SupportInboxTest.inbox
 * and text. unreadCases turns the SDK's callback API into a plain int by waiting for the result.
 */
package com.quaridor.ccmd.support;

import static com.quaridor.ccmd.support.Support.shows;
import static com.quaridor.ccmd.support.Support.tap;
import static com.quaridor.ccmd.support.Support.waitFor;
import static com.quaridor.ccmd.support.Support.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;

import com.quaridor.ccmd.AppStart;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.salesforce.android.cases.ui.CaseUI;
import com.salesforce.android.cases.ui.CaseUIClient;
import com.salesforce.android.cases.ui.internal.features.casefeed.CaseFeedActivity;
import com.salesforce.android.cases.ui.internal.features.caselist.CaseListActivity;
import com.salesforce.android.cases.ui.internal.features.publisher.CasePublisherActivity;
import com.salesforce.android.service.common.utilities.control.Async;

import app.core.JsonData;
import app.ui.ActionDispatcher;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the support jobs rest on: who gets which case screen, unread cases, failures, inbox events. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SupportRulesTest {

    @Test
    public void withoutASignedInMemberSupportOpensTheCreateCaseFormForAGuest() throws Exception {
        CcmdActivity login = (CcmdActivity) AppStart.launch();
        // Dispatches a SnapInSupport command straight from the login activity with no signed-in
        // member, passing as JSON the community URL under the test backend, the create-case action
        // and the case list name.
        ActionDispatcher.executeWith(null, new JsonData("{\"cmd\":\"SnapInSupport\",\"communityUrl\":\""
                + Support.PROGRAM + "/support\",\"createCaseActionName\":\"NewCase\",\"caseListName\":\"MyOpenCases\"}"), login);
        CasePublisherActivity publisher = Support.started(CasePublisherActivity.class);
        // The required Description field of the create-case form shows the publisher opened rather
        // than a case list.
        waitFor(() -> shows(publisher, "Description *"));
    }

    @Test
    public void aCaseWithAnAnswerFromSupportIsUnreadUntilItsFeedIsOpened() throws Exception {
        CaseListActivity list = SupportCasesTest.openCaseList();
        // Before any feed is opened, exactly one case in the list counts as unread.
        assertEquals(1, unreadCases(list));
        ((View) withText(list.getWindow().getDecorView(), SupportCasesTest.OPEN_CASE).getParent()).performClick();
        // The click on the row holding the case title starts CaseFeedActivity; waiting for the
        // support answer's text makes sure the feed has loaded before the count is read again.
        CaseFeedActivity feed = Support.started(CaseFeedActivity.class);
        waitFor(() -> shows(feed, "Thanks, we found the visit."));
        // The same list activity now reports 0, so opening the feed is what cleared the unread
        // mark.
        assertEquals(0, unreadCases(list));
    }

    /**
     * Turns the SDK's two nested async calls, first the CaseUIClient and then its unread total,
     * into a blocking int. The inner handler stores the value in an AtomicReference, and waitFor
     * polls until it is non-null.
     */
    static int unreadCases(Activity a) throws Exception {
        AtomicReference<Integer> count = new AtomicReference<>();
        CaseUI.with(a).uiClient().onResult(new Async.ResultHandler<CaseUIClient>() {
            @Override
            public void handleResult(Async<?> operation, CaseUIClient client) {
                client.getTotalUnreadCases().onResult(new Async.ResultHandler<Integer>() {
                    @Override
                    public void handleResult(Async<?> operation, Integer unread) {
                        count.set(unread);
                    }
                });
            }
        });
        waitFor(() -> count.get() != null);
        return count.get();
    }

    @Test
    public void anExpiredSessionShowsTheCaseListError() throws Exception {
        Activity home = Support.signedInHome();
        // Replacing the backend after sign-in leaves the app with a session the new backend was
        // not given, so the case list request fails.
        AppStart.freshBackend();
        tap(home, "OpenSupportCasesButton");
        tap(home, "SupportCasesOpenButton");
        CaseListActivity list = Support.started(CaseListActivity.class);
        waitFor(() -> shows(list, "Something went wrong"));
        // The error replaces the cases, so the known open case title must not be shown.
        assertFalse(shows(list, SupportCasesTest.OPEN_CASE));
    }

    @Test
    public void selectingAMessageAgainSendsNoSecondOpenEvent() throws Exception {
        Activity a = SupportInboxTest.inbox();
        tap(a, "SupportInboxFirstButton");
        tap(a, "SupportInboxReadButton");
        waitFor(() -> SupportInboxTest.text(a, "SupportInboxUnreadLabel").equals("1"));
        // A second read on the already-read message, then a refresh; both still sync the inbox but
        // must not send another open event.
        tap(a, "SupportInboxReadButton");
        tap(a, "SupportInboxRefreshButton");
        // Each command syncs the inbox after its change; four reads mean all of them went through.
        java.util.List<String> requests = AppStart.backend().requests;
        waitFor(() -> requests.stream().filter(r -> r.startsWith("GET /prod/program/marketingcloud")).count() >= 4);
        // Exactly one POST reaches the contact's events path across both reads.
        assertEquals(1, requests.stream().filter("POST /prod/program/marketingcloud/contacts/100200300/events"::equals).count());
    }
}
