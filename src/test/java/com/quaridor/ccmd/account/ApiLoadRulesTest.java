/*
 * Tests loading rules that no page's answer reveals: what happens offline, when the progress
 * callback is pending, and that an inner action changes stored data without a request. Each test
 * signs in, notes how many requests the backend has logged, and starts a load either from a page
 * or directly through ApiActionsRegistry.loadApi. It then checks the state or the requests logged
 * since that count. awaitServed waits without running the main looper, so an answer delivered
 * there stays pending while the test inspects the in-between state.
 */
package com.quaridor.ccmd.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import app.core.ApiActionsRegistry;
import app.core.JsonData;

import com.quaridor.ccmd.AppStart;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.coremark.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** DataLoadCoroutine's rules that no account page's answer shows: offline, progress, inner actions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ApiLoadRulesTest {
    @Test
    public void offlineNothingIsSentAndTheMemberIsToldSo() throws Exception {
        Account a = Account.loggedIn();
        // Network info is cleared on the ConnectivityManager of both the activity and the
        // application context, so the app sees no network whichever context it asks.
        for (Context c : new Context[] {a.activity, a.activity.getApplication()}) {
            shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        // The count is taken before the click, so sentSince looks only at requests caused by
        // opening the page.
        int served = AppStart.backend().requests.size();
        // open waits until AccountMore is shown, so the page itself still opens offline; only its
        // load is held back.
        a.open("HomeRewards", "AccountMore");

        assertEquals("You are not connected.", ShadowToast.getTextOfLatestToast());
        // "[]" is how an empty list prints, meaning nothing but Branch requests was sent.
        assertEquals("[]", sentSince(served));
    }

    /** The answer of a load waits on the main looper, which only the test runs: progress is pending till then. */
    @Test
    public void progressIsDueWhileALoadRunsUnlessSuppressed() throws Exception {
        CcmdActivity activity = (CcmdActivity) Account.loggedIn().activity;
        // progressRunnable is private and read by reflection. If the field is renamed,
        // getDeclaredField throws NoSuchFieldException.
        Field field = CcmdActivity.class.getDeclaredField("progressRunnable");
        field.setAccessible(true);
        Runnable progress = (Runnable) field.get(activity);

        ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(activity, "GETMEMBERATTRIBUTES", new JsonData("{\"actionsData\":{}}"));
        // The request has reached the backend, but its answer is not yet handled on the main
        // looper, so the progress runnable must still be posted.
        awaitServed("GET /members/100200300/attributes");
        assertTrue(activity.getMainHandler().hasCallbacks(progress));
        // Account.await runs the main looper, so the answer is delivered and the member attributes
        // are stored.
        Account.await(() -> !Account.value("MemberAttributesData.memberAttributes[0].value").isEmpty());
        // Once the answer is handled, the pending progress post has been removed and the progress
        // container is hidden.
        assertFalse(activity.getMainHandler().hasCallbacks(progress));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.base_progress_container).getVisibility());

        ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi(activity, "GETAPISETTINGS", new JsonData("{\"actionsData\":{}}"));
        awaitServed("GET /settings");
        // This load must never post progress: the check runs while its answer is still pending,
        // the point at which the first load still had progress queued.
        assertFalse(activity.getMainHandler().hasCallbacks(progress));
    }

    @Test
    public void innerActionsRunLocallyInsteadOfARequest() throws Exception {
        Account a = Account.loggedIn();
        int served = AppStart.backend().requests.size();
        ApiActionsRegistry.ApiActionsRegistryCompanion.getInstance().loadApi((CcmdActivity) a.activity, "ACCOUNTMARKVISITED", new JsonData("{\"actionsData\":{}}"));
        // settle is enough here because nothing waits on the network.
        Account.settle();

        assertEquals("true", Account.value("AccountVisitData.visited"));
        assertEquals("[]", sentSince(served));
    }

    /** The app's requests after the first n the backend stand-in got (Branch's own, after sign-in, left out). */
    private static String sentSince(int n) throws Exception {
        // The log is copied, so the subList and removeIf below change only the copy and leave the
        // backend's log intact.
        List<String> sent = new ArrayList<>(AppStart.backend().requests);
        sent = sent.subList(n, sent.size());
        // Any request whose path contains "/branch/" is dropped, wherever it appears after the
        // first n.
        sent.removeIf(r -> r.contains("/branch/"));
        return sent.toString();
    }

    /** Waits (not running the main looper) until the backend stand-in got the request. */
    private static void awaitServed(String methodAndTail) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        // served matches on the method and the end of the path, so one call covers any path
        // prefix.
        while (Account.served(methodAndTail) == 0) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("not served: " + methodAndTail + "; served " + AppStart.backend().requests);
            }
            Thread.sleep(20);
        }
    }
}
