/*
 * Drives the navigation commands from the ActGoNav page and checks where the app ends up. The
 * checks read the page on top of pageRoot, the popup root's visibility, the latest alert dialog,
 * tab header visibility, the fake backend's request log and a started settings intent.
 */
package com.quaridor.ccmd.actions;

import static com.quaridor.ccmd.actions.ActUi.tap;
import static com.quaridor.ccmd.actions.ActUi.topPage;
import static com.quaridor.ccmd.actions.ActUi.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.quaridor.ccmd.AppStart;
import com.quaridor.ccmd.ui.CcmdActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** GOTO, BACK, CLEARPAGESTACK, the popups, SELECTTAB, RELOADCONTENT and a bare page-name target, from the content's pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActNavigationTest {

    @After
    public void signOut() {
        ActUi.reset();
    }

    @Test
    public void gotoBackAndAClearedHistory() throws Exception {
        CcmdActivity a = ActUi.open(null);
        // open(null) stops on the local-actions page, which is the base the back checks return to.
        assertEquals("ActLocal", topPage(a));
        tap(a, "ActGoNav");
        assertEquals("ActNav", topPage(a));
        tap(a, "ActNavBackButton");
        assertEquals("ActLocal", topPage(a));

        tap(a, "ActGoNav");
        // Once the history is cleared, the following back has nowhere to go and finishes the
        // activity.
        tap(a, "ActNavClearButton");
        tap(a, "ActNavBackButton");
        assertTrue("with no history, back leaves the app", a.isFinishing());
    }

    @Test
    public void popupOpensTakesFocusAndCloses() throws Exception {
        CcmdActivity a = ActUi.open("ActGoNav");
        tap(a, "ActNavPopupButton");
        // The popup is shown in customPopupRoot over the page, and view() searches there first.
        assertEquals(View.VISIBLE, a.customPopupRoot.getVisibility());
        assertEquals("A popup page", ActUi.text(a, "ActNavPopupText"));
        tap(a, "ActNavPopupFocusButton");
        assertTrue(view(a, "ActNavPopupInput").isFocused());
        tap(a, "ActNavPopupCloseButton");
        assertEquals(View.GONE, a.customPopupRoot.getVisibility());
        // Closing hides the popup and leaves the page beneath it on top.
        assertEquals("ActNav", topPage(a));
    }

    @Test
    public void systemPopupShowsTheActionsTitleAndMessage() throws Exception {
        CcmdActivity a = ActUi.open("ActGoNav");
        tap(a, "ActNavAlertButton");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Heads up", shadowOf(alert).getTitle().toString());
        assertEquals("This alert comes from the content.", shadowOf(alert).getMessage().toString());
    }

    @Test
    public void selectTabHighlightsTheNamedTab() throws Exception {
        CcmdActivity a = ActUi.open("ActGoNav");
        // Before the tap the on-header is gone; after it the on-header shows and the off-header is
        // gone.
        assertEquals(View.GONE, view(a, "ActNavTabHeadOn1").getVisibility());
        tap(a, "ActNavTabButton");
        assertEquals(View.VISIBLE, view(a, "ActNavTabHeadOn1").getVisibility());
        assertEquals(View.GONE, view(a, "ActNavTabHeadOff1").getVisibility());
    }

    @Test
    public void reloadContentFetchesTheContentAgain() throws Exception {
        CcmdActivity a = ActUi.open("ActGoNav");
        // Counting this request line before the tap and waiting for exactly one more ignores the
        // fetches made during sign-in.
        String content = "GET /prod/content/repos/coremark/public/coremark";
        long before = AppStart.backend().requests.stream().filter(content::equals).count();
        tap(a, "ActNavReloadButton");
        ActUi.waitFor(() -> {
            try {
                return AppStart.backend().requests.stream().filter(content::equals).count() == before + 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void pageNameTargetOpensThePageOnceTheCommandSucceeds() throws Exception {
        CcmdActivity a = ActUi.open("ActGoNav");
        tap(a, "ActNavSettingsButton");
        Intent settings = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // The package extra points the settings screen at this app's own notifications.
        assertEquals(a.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // The bare page-name target is ActLocal, which is on top once the settings command has
        // succeeded.
        assertEquals("ActLocal", topPage(a));
    }
}
