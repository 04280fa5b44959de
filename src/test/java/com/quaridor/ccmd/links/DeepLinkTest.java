/*
 * Launches the app while logged out with a coremark deep link to a member page and follows it
 * through sign-in. The link must be parked under Internal_DeferredDeepLinkData, with its query
 * parameters in DeepLinkData, while the Login page shows instead of the linked page. After sign-in
 * the linked page must open with the promo value and the deferred entry must be removed. The file
 * has its own waitFor, which returns the found view or null instead of failing, so the test can
 * assert on presence itself.
 */
package com.quaridor.ccmd.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.core.DataStore;
import com.quaridor.ccmd.AppStart;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Launches with an app-scheme deep link: SplashActivity -> CcmdActivity -> analytics.DeepLinkHandler. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * Polls up to 200 rounds, each advancing the main looper by 100 ms, settling the app and
     * sleeping 20 ms. It returns the first shown TextView with that name, or null after all
     * rounds.
     */
    private static TextView waitFor(View root, String name) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AppStart.settle();
            TextView shown = AppStart.shownText(root, name);
            if (shown != null) {
                return shown;
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void aLinkToAMemberPageWaitsForSignInThenOpensWithItsParameters() throws Exception {
        Activity activity = AppStart.launch(link("coremark://localhost/LinkedPage?promo=SPRING"));
        View root = activity.getWindow().getDecorView();

        // logged out: the Login page shows, the link waits
        assertNotNull(waitFor(root, "LoginButton"));
        // The linked page must not open before sign-in.
        assertNull(AppStart.shownText(root, "LinkedPageTitle"));
        assertEquals("coremark://localhost/LinkedPage?promo=SPRING",
                DataStore.getInstance().getData("Internal_DeferredDeepLinkData").getString("deepLinkUri"));
        // The query parameter is already stored in DeepLinkData before sign-in.
        assertEquals("SPRING", DataStore.getInstance().getData("DeepLinkData").getString("promo"));

        ((TextView) AppStart.shownText(root, "EmailAddressInput")).setText("member@example.com");
        ((TextView) AppStart.shownText(root, "PasswordInput")).setText("Passw0rd!");
        AppStart.shownText(root, "LoginButton").performClick();

        TextView promo = waitFor(root, "LinkedPromoLabel");
        assertNotNull("the deferred link opens after sign-in", promo);
        assertEquals("SPRING", promo.getText().toString());
        // Opening the deferred link consumes it, so its entry is gone.
        assertNull(DataStore.getInstance().getData("Internal_DeferredDeepLinkData"));
    }
}
