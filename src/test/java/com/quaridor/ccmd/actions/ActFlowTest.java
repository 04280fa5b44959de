/*
 * Covers the control-flow commands and checks what they leave behind: values in the ActFlowData
 * container, the label on the ActGoFlow page, and statuses in StatusStore. Most tests tap the
 * page's buttons. The failing cases build their action JSON inline and run it through ActUi.run,
 * so they need nothing from the content. Timer tests move the main looper's clock with idle
 * instead of sleeping.
 */
package com.quaridor.ccmd.actions;

import static com.quaridor.ccmd.actions.ActUi.tap;
import static com.quaridor.ccmd.actions.ActUi.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;

import com.quaridor.ccmd.AppStart;
import com.quaridor.ccmd.ui.ActionRunner;
import com.quaridor.ccmd.ui.CcmdActivity;

import app.core.DataStore;
import app.core.EligibilityManager;
import app.core.JsonData;
import common.StatusStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** SYNC, SWITCH, TIMER, INDEXEDITEMLOOP, CLEARSTALLEDCATEGORY and LOADAPPAPIERRORSUPPRESSION, with the statuses they leave. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActFlowTest {

    @After
    public void signOut() {
        ActUi.reset();
    }

    @Test
    public void syncRunsItsStepsInOrder() throws Exception {
        CcmdActivity a = ActUi.open("ActGoFlow");
        tap(a, "ActFlowSyncButton");
        // The label ends on two, the last step, so the steps ran in order.
        assertEquals("two", ActUi.text(a, "ActFlowStepLabel"));
        assertEquals("success", StatusStore.instance.get().getStatus("Sync"));
    }

    @Test
    public void aFailedStepEndsTheSync() throws Exception {
        CcmdActivity a = ActUi.open("ActGoFlow");
        // The middle of three steps targets an element that does not exist.
        ActUi.run(a, "ActFlow", "{\"cmd\":\"Sync\",\"syncActions\":[{\"cmd\":\"SetData\",\"key\":\"ActFlowData.step\",\"value\":\"one\"},"
                + "{\"cmd\":\"Show\",\"target\":\"NoSuchElement\"},{\"cmd\":\"SetData\",\"key\":\"ActFlowData.step\",\"value\":\"three\"}]}");
        // The first step ran and the third did not: the failure stopped the sequence and Sync
        // reports failed.
        assertEquals("one", value("ActFlowData.step"));
        assertEquals("failed", StatusStore.instance.get().getStatus("Sync"));
    }

    @Test
    public void switchRunsTheFirstCaseThatHolds() throws Exception {
        CcmdActivity a = ActUi.open("ActGoFlow");
        // With no step set, the first case that holds sets start; after a Sync the data differs
        // and a later case sets three.
        tap(a, "ActFlowSwitchButton");
        assertEquals("start", value("ActFlowData.step"));
        tap(a, "ActFlowSyncButton");
        tap(a, "ActFlowSwitchButton");
        assertEquals("three", value("ActFlowData.step"));
    }

    @Test
    public void switchWithNoCaseHoldingFails() throws Exception {
        CcmdActivity a = ActUi.open("ActGoFlow");
        // The only case is false, so nothing runs, the step stays empty and Switch reports failed.
        ActUi.run(a, "ActFlow", "{\"cmd\":\"Switch\",\"cases\":[{\"condition\":\"2 < 1\",\"actions\":[{\"cmd\":\"SetData\",\"key\":\"ActFlowData.step\",\"value\":\"no\"}]}]}");
        assertEquals("failed", StatusStore.instance.get().getStatus("Switch"));
        assertEquals("", value("ActFlowData.step"));
    }

    @Test
    public void timerRunsItsActionsAfterTheInterval() throws Exception {
        CcmdActivity a = ActUi.open("ActGoFlow");
        tap(a, "ActFlowTimerButton");
        // Nothing has fired after the tap's 600 ms; another 1000 ms lets the timer run.
        assertEquals("", value("ActFlowData.step"));
        ActUi.idle(1000);
        assertEquals("ticked", value("ActFlowData.step"));
    }

    @Test
    public void appTimerKeepsRepeatingAfterItsPageIsLeft() throws Exception {
        CcmdActivity a = ActUi.open("ActGoFlow");
        tap(a, "ActFlowRepeatButton");
        // The page is left with Back, yet the ticks keep coming, so the timer is held by the app
        // rather than the page.
        ActUi.run(a, "ActFlow", "{\"cmd\":\"Back\"}");
        assertEquals("ActLocal", ActUi.topPage(a));
        ActUi.idle(1500);
        assertEquals("1", value("ActFlowData.ticks"));
        ActUi.idle(2000);
        assertEquals("3", value("ActFlowData.ticks"));
    }

    @Test
    public void indexedItemLoopRunsItsStepsOnEveryItem() throws Exception {
        CcmdActivity a = ActUi.open("ActGoFlow");
        tap(a, "ActFlowLoopButton");
        assertEquals("yes", value("ActFlowData.items.list[0].done"));
        assertEquals("yes", value("ActFlowData.items.list[1].done"));
        // list[0] is an index into the list, so no literal key of that name is created.
        assertFalse(DataStore.getInstance().getData("ActFlowData").getObject("items").has("list[0]"));
    }

    @Test
    public void clearStalledCategoryReleasesAnActionWaitingForEligibility() throws Exception {
        CcmdActivity a = ActUi.open("ActGoFlow");
        // A runner holding a SetData action, built by hand and subscribed to eligibility events,
        // stands in the place of an action held up by a stalled category.
        ActionRunner waiting = new ActionRunner(null, new JsonData("{\"cmd\":\"SetData\",\"key\":\"ActFlowData.step\",\"value\":\"verified\"}"), a, null);
        EligibilityManager.INSTANCE.getAccessor().subscribeEvents(waiting);
        // Clearing the category releases the subscribed action, which then sets the step.
        tap(a, "ActFlowVerifiedButton");
        assertEquals("verified", value("ActFlowData.step"));
    }

    @Test
    public void apiErrorsShowTheMessageTheContentSetsForTheirCode() throws Exception {
        // Launches without ActUi.open because this test needs the login to fail.
        CcmdActivity a = (CcmdActivity) AppStart.launch();
        ActUi.waitFor(() -> ActUi.view(a, "EmailAddressInput") != null);
        // The content loads the message for code 1001 before any login is tried.
        assertEquals("Check your email address and password.", DataStore.getInstance().getData("AppApiErrorSuppressionData").getString("1001"));
        ActUi.type(a, "EmailAddressInput", "member@example.com");
        ActUi.type(a, "PasswordInput", "wrong");
        tap(a, "LoginButton");
        ActUi.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The wrong password brings up a dialog with exactly the message set for that code.
        assertEquals("Check your email address and password.", shadowOf(alert).getMessage().toString());
    }
}
