/*
 * Starts the app with the package's NOTIFICATIONPRESSED action, carrying message id m2 in the ei
 * extra, and checks where it lands. The launched activity's intent must hold a ccmdDeepLinkUri
 * that points at the Login page, and the Login button must show.
 */
package com.quaridor.ccmd.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.quaridor.ccmd.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A launch from a notification: SplashActivity.navigateToLanding. */
@RunWith(RobolectricTestRunner.class)
public class NotificationLaunchTest {
    @Test
    public void aPressedNotificationLandsOnTheLandingPage() throws Exception {
        Intent pressed = new Intent(RuntimeEnvironment.getApplication().getPackageName() + ".NOTIFICATIONPRESSED")
                .putExtra("ei", "m2");
        Activity activity = AppStart.launch(pressed);

        Uri link = activity.getIntent().getParcelableExtra("ccmdDeepLinkUri");
        // String.valueOf makes a missing extra compare as the text null rather than throw.
        assertEquals("coremark://localhost/Login", String.valueOf(link));
        assertNotNull(AppStart.shownText(activity.getWindow().getDecorView(), "LoginButton"));
    }
}
