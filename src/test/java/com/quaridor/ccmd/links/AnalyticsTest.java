/*
 * Drives the launched app with Robolectric and checks two kinds of telemetry. Analytics events are
 * captured by the RecordingAnalytics shadow, and Firebase Performance traces are read by
 * reflection from the application's private traces map. Each wait uses Links.waitFor, which keeps
 * the main looper and background work running until its condition holds. The @After hook turns
 * performance collection back off, because the second test turns it on and the setting survives in
 * the JVM.
 */
package com.quaridor.ccmd.links;

import static com.quaridor.ccmd.links.Links.waitFor;

import android.view.View;

import com.quaridor.ccmd.AppStart;
import com.quaridor.ccmd.uibasic.RecordingAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Screen and popup views reach Firebase Analytics through AnalyticsTracker, with the content's tags. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingAnalytics.class)
public class AnalyticsTest {
    /** Firebase Performance's settings outlive this test's app in the JVM: collection off again. */
    @org.junit.After
    public void collectionOff() {
        com.google.firebase.perf.FirebasePerformance.getInstance().setPerformanceCollectionEnabled(false);
    }

    @Test
    public void aPageAndAPopupShownAreLoggedAsScreenViews() throws Exception {
        View root = AppStart.launch().getWindow().getDecorView();
        waitFor(root, "the Login page", () -> AppStart.shownText(root, "OpenLinksAnalyticsButton") != null);
        // Clearing after the Login page shows drops the launch's events, so the screen-view check
        // below can only be met by the click.
        RecordingAnalytics.events.clear();
        AppStart.shownText(root, "OpenLinksAnalyticsButton").performClick();
        // The failure message is concatenated when waitFor is called, so it lists the events as
        // they were at that moment, not at the timeout. The expected entry pairs the screen_views
        // event with the page's tag links_analytics_page.
        waitFor(root, "the page's screen view: " + RecordingAnalytics.events,
                () -> RecordingAnalytics.events.contains("screen_views:links_analytics_page"));
        AppStart.shownText(root, "LinksAnalyticsPopupButton").performClick();
        waitFor(root, "the popup's view: " + RecordingAnalytics.events,
                () -> RecordingAnalytics.events.contains("popup_screen_views:links_analytics_popup"));
    }

    /**
     * True only when a trace of that name is in the map and has both started and stopped. A name
     * not yet in the map returns false, so waitFor keeps polling. hasStarted and isStopped are
     * looked up on the trace's runtime class and made accessible before they are invoked.
     */
    private static boolean traced(String name) throws Exception {
        java.lang.reflect.Field traces = com.quaridor.ccmd.application.CcmdApplication.class.getDeclaredField("traces");
        traces.setAccessible(true);
        // The map is read from the running application on every call, so a trace added after
        // launch is seen on a later poll.
        Object trace = ((java.util.Map<?, ?>) traces.get(org.robolectric.RuntimeEnvironment.getApplication())).get(name);
        if (trace == null) {
            return false;
        }
        java.lang.reflect.Method started = trace.getClass().getDeclaredMethod("hasStarted");
        java.lang.reflect.Method stopped = trace.getClass().getDeclaredMethod("isStopped");
        started.setAccessible(true);
        stopped.setAccessible(true);
        return (Boolean) started.invoke(trace) && (Boolean) stopped.invoke(trace);
    }

    @Test
    public void theLaunchIsTracedByFirebasePerformance() throws Exception {
        // the manifest keeps collection off; a user's opt-in turns it on (nothing leaves this machine)
        AppStart.startProviders();
        // Collection is switched on after the providers start and before launch, so the launch's
        // own traces are recorded.
        com.google.firebase.perf.FirebasePerformance.getInstance().setPerformanceCollectionEnabled(true);
        View root = AppStart.launch().getWindow().getDecorView();
        // Both traces must have ended, not merely begun.
        waitFor(root, "the AppLaunch and CreatingContentElements traces started and stopped",
                () -> traced("AppLaunch") && traced("CreatingContentElements"));
    }
}
