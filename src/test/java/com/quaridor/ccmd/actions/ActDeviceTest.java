/*
 * Checks the device-facing commands on the ActGoDevice page by reading what the app hands to
 * Android. That means Robolectric's record of started intents, requested permissions, shown alert
 * dialogs and shadowed system services, plus the status each command leaves in StatusStore. The
 * started helper drains the started-activity queue, skipping permission-request entries and
 * unwrapping a chooser, so each assertion sees the app's own intent. Permission answers are fed
 * back by calling onRequestPermissionsResult by hand, then idling the looper so the follow-up
 * actions run.
 */
package com.quaridor.ccmd.actions;

import static com.quaridor.ccmd.actions.ActUi.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.quaridor.ccmd.AppStart;
import com.quaridor.ccmd.ui.CcmdActivity;

import app.core.DataStore;
import common.StatusStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

/** Device intents through AppActions, the permission prompts and the fingerprint sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActDeviceTest {

    @After
    public void signOut() {
        ActUi.reset();
    }

    /** The next activity the app started, past the permission dialogs' own (Robolectric starts one per request). */
    private static Intent started(CcmdActivity a) {
        // Each call consumes entries from the application's started-activity queue, so it must be
        // called once per action, in the order the actions ran.
        Intent intent = shadowOf(a.getApplication()).getNextStartedActivity();
        // Robolectric queues one of these per permission request; left in place, they would hide
        // the intent the app itself started.
        while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            intent = shadowOf(a.getApplication()).getNextStartedActivity();
        }
        // Share and mail go through a chooser, so the intent inside EXTRA_INTENT is returned
        // instead; a null stays null.
        return intent != null && Intent.ACTION_CHOOSER.equals(intent.getAction())
                ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    @Test
    public void dialPhoneAsksForThePermissionAndCallsOnceGranted() throws Exception {
        CcmdActivity a = ActUi.open("ActGoDevice");
        tap(a, "ActDeviceCallButton");
        // Without the permission nothing is started: the command asks for CALL_PHONE and reports
        // failed.
        assertNull(started(a));
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        assertEquals("failed", StatusStore.instance.get().getStatus("DialPhone"));

        // Granting alone is not enough; the activity only hears of it through
        // onRequestPermissionsResult, called here with the request's own code and a granted
        // result.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Lets the follow-up action that places the call run before the queue is read.
        ActUi.idle(0);
        Intent call = started(a);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234567", call.getDataString());
    }

    @Test
    public void deviceIntentsOpenTheWebMapsShareMailAndStore() throws Exception {
        CcmdActivity a = ActUi.open("ActGoDevice");
        tap(a, "ActDeviceWebButton");
        // started() is read right after each tap, so each intent is checked before the next button
        // queues another.
        assertEquals("http://www.example.com/help", started(a).getDataString());
        tap(a, "ActDeviceDirectionsButton");
        assertEquals("google.navigation:q=1 Main St, Springfield", started(a).getDataString());
        tap(a, "ActDeviceShareButton");
        Intent share = started(a);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Try this app", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello Alex", share.getStringExtra(Intent.EXTRA_TEXT));
        tap(a, "ActDeviceEmailButton");
        Intent mail = started(a);
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Account Id: 100200300"));
        // The store and review buttons both lead to the same market listing, built from this app's
        // package name.
        String listing = "market://details?id=" + a.getPackageName();
        tap(a, "ActDeviceStoreButton");
        assertEquals(listing, started(a).getDataString());
        tap(a, "ActDeviceReviewButton");
        assertEquals(listing, started(a).getDataString());
    }

    @Test
    public void openOsSettingsReportsWhetherNotificationsAreOn() throws Exception {
        CcmdActivity a = ActUi.open("ActGoDevice");
        NotificationManager notifications = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same button is tapped twice; its status follows the flag set on the shadow manager,
        // success when on and failed when off.
        shadowOf(notifications).setNotificationsEnabled(true);
        tap(a, "ActDeviceNotifyCheckButton");
        assertEquals("success", StatusStore.instance.get().getStatus("OpenOsSettings"));
        shadowOf(notifications).setNotificationsEnabled(false);
        tap(a, "ActDeviceNotifyCheckButton");
        assertEquals("failed", StatusStore.instance.get().getStatus("OpenOsSettings"));
    }

    @Test
    public void notificationPromptShowsTheContentsMessageAndOpensTheSettings() throws Exception {
        CcmdActivity a = ActUi.open("ActGoDevice");
        NotificationManager notifications = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationsEnabled(false);
        // With notifications off, the content's turn-on message is shown and the session flag
        // records that the prompt appeared.
        tap(a, "ActDeviceNotifyButton");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Turn on notifications in Settings to hear about new offers.", shadowOf(prompt).getMessage().toString());
        assertEquals("true", ActUi.value("SessionData.isNotificationPromptShown"));
        // The positive button opens the app's notification settings once the looper has run.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActUi.idle(0);
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, started(a).getAction());

        // Turning notifications on switches the prompt to the other message, so the text follows
        // the current state rather than the first prompt.
        shadowOf(notifications).setNotificationsEnabled(true);
        tap(a, "ActDeviceNotifyButton");
        assertEquals("Turn off notifications in Settings if you no longer want them.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theContentsPromptMessagesStayWhenTheSettingsAreAppliedAgain() throws Exception {
        CcmdActivity a = ActUi.open(null);
        // a content fetch that changed the project data applies its settings once more and starts on the home page
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(a).sendBroadcast(
                new Intent("com.quaridor.ccmd.data.action.FETCH_CONTENT_FINISHED").putExtra("projectDataChanged", true));
        // A reapplication starts on the home page, so the test waits for it, then walks back to
        // the device page by its buttons.
        ActUi.waitFor(() -> "HomeRewards".equals(ActUi.topPage(a)));
        tap(a, "OpenActLocalButton");
        tap(a, "ActGoDevice");
        shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(true);
        tap(a, "ActDeviceNotifyButton");
        assertEquals("Turn off notifications in Settings if you no longer want them.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void locationPromptsAskForThePermissionAndExplainADenial() throws Exception {
        CcmdActivity a = ActUi.open("ActGoDevice");
        // One tap marks the prompt shown in session data and requests fine location.
        tap(a, "ActDeviceLocationButton");
        assertEquals("true", ActUi.value("SessionData.isLocationPromptShown"));
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // A denial leads to the explaining dialog and leaves false as the location status in the
        // now-data.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        ActUi.idle(0);
        assertEquals("Location access is off. Turn it on in Settings to see nearby stores.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("false", DataStore.getInstance().getNowData().getString("locationPermissionStatus"));

        // The precise status is read right after the tap, with no permission answer fed in.
        tap(a, "ActDevicePreciseButton");
        assertEquals("true", DataStore.getInstance().getNowData().getString("locationPrecisePermissionStatus"));
    }

    @Test
    public void fingerprintSignInIsOfferedAfterLoginAndSignsInLater() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A secure keyguard, detected hardware, one enrolled fingerprint and the permission are
        // set before launch, since the offer appears during sign-in.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);

        CcmdActivity a = ActUi.open(null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to Login using fingerprint going forward?", shadowOf(offer).getMessage().toString());
        // Accepting the offer and then one successful authentication enables the flag and keeps
        // the signed-in email in the internal login form data.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActUi.idle(0);
        fingerprints.authenticationSucceeds();
        ActUi.idle(0);
        assertTrue(DataStore.getInstance().getNowData().getBoolean("biometricAuthenticationEnabled"));
        assertEquals("member@example.com", DataStore.getInstance().getData("Internal_Login_FormData").getString("EmailAddressInput"));

        tap(a, "ActGoDevice");
        // Login POSTs are counted first so the later check can demand exactly one more, showing
        // the fingerprint path goes through the backend login.
        long logins = AppStart.backend().requests.stream().filter("POST /prod/program/v2/coremark/login"::equals).count();
        tap(a, "ActDeviceFingerprintButton");
        fingerprints.authenticationSucceeds();
        // A successful fingerprint sign-in ends back on the local-actions page.
        ActUi.waitFor(() -> "ActLocal".equals(ActUi.topPage(a)));
        assertEquals(logins + 1, AppStart.backend().requests.stream().filter("POST /prod/program/v2/coremark/login"::equals).count());
    }
}
