/*
 * Robolectric tests of the UiBasicLists demo page. One is a RecyclerView bound to backend items
 * that shows 20 rows first and adds 5 more when scrolled to its end. The other is a three-slide
 * carousel whose position drives a linked dots container and logs a view event. await() polls with
 * settle until a condition holds or 30 seconds pass, then asserts with the on-screen texts as the
 * message. itemRequests() counts item GETs in the backend's request log, so paging is checked by
 * request count. RecordingAnalytics is installed as the FirebaseAnalytics shadow to capture the
 * slide event.
 */
package com.quaridor.ccmd.uibasic;

import static com.quaridor.ccmd.uibasic.UiBasicTextsTest.find;
import static com.quaridor.ccmd.uibasic.UiBasicTextsTest.label;
import static com.quaridor.ccmd.uibasic.UiBasicTextsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaridor.ccmd.AppStart;
import com.quaridor.ccmd.ui.ContainerElement;
import com.quaridor.ccmd.ui.UiComponent;

import app.core.ContentManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The data-bound list with load-more paging and the carousel with its linked container. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = RecordingAnalytics.class,
        instrumentedPackages = "com.google.firebase.analytics")
public class UiBasicListsTest {

    /**
     * The 20 ms pause between settles lets background loads land; on timeout the final check fails
     * and lists the texts shown by CcmdActivity.instance.
     */
    static void await(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            AppStart.settle();
            Thread.sleep(20);
        }
        assertTrue("on screen: " + com.quaridor.ccmd.StartTest.texts(
                com.quaridor.ccmd.ui.CcmdActivity.instance.getWindow().getDecorView()), condition.getAsBoolean());
    }

    /**
     * A prefix match, so each page request on the items path counts whatever follows the path.
     */
    static int itemRequests() throws Exception {
        return (int) AppStart.backend().requests.stream().filter(r -> r.startsWith("GET /prod/program/uibasic/items")).count();
    }

    @Test
    public void aBoundListShowsTheFirstPageAndLoadsTheNextAtItsEnd() throws Exception {
        Activity activity = open("UiBasicLists");
        RecyclerView list = (RecyclerView) find(activity, "UiBasicItemList");
        await(() -> list.getAdapter().getItemCount() == 20);
        assertEquals("Item 1", label(activity, "UiBasicItemName").getText().toString());
        assertEquals("10", label(activity, "UiBasicItemPoints").getText().toString());
        // The row splits 720 px: 504 for the name and 216 for the points.
        assertEquals(504, find(activity, "UiBasicItemName").getWidth());
        assertEquals(216, find(activity, "UiBasicItemPoints").getWidth());

        // Scrolls by 20 × 80 = 1600 px to reach the end of the first page, which loads the next
        // page: 25 items after a second request.
        list.scrollBy(0, 20 * 80);
        await(() -> list.getAdapter().getItemCount() == 25);
        assertEquals(2, itemRequests());

        list.scrollToPosition(24);
        AppStart.settle();
        // Position 24 is the 25th item; the name tag on that row is the label layout, whose child
        // 0 is the TextView.
        View last = list.getLayoutManager().findViewByPosition(24).findViewWithTag("UiBasicItemName");
        assertEquals("Item 25", ((TextView) ((ViewGroup) last).getChildAt(0)).getText().toString());
    }

    @Test
    public void noPageIsAskedForAfterTheLastOne() throws Exception {
        Activity activity = open("UiBasicLists");
        RecyclerView list = (RecyclerView) find(activity, "UiBasicItemList");
        await(() -> list.getAdapter().getItemCount() == 20);
        list.scrollBy(0, 20 * 80);
        await(() -> list.getAdapter().getItemCount() == 25);

        // Scrolling back up and then well past the end reaches the end again; the sleep and the
        // extra settle leave room for any late load before counting.
        list.scrollBy(0, -400);
        list.scrollBy(0, 25 * 80);
        AppStart.settle();
        Thread.sleep(200);
        AppStart.settle();

        // Still two requests and 25 items, so reaching the end after the last page asks for
        // nothing more.
        assertEquals(2, itemRequests());
        assertEquals(25, list.getAdapter().getItemCount());
    }

    @Test
    public void onlyTheRowShowingTheFirstItemHoldsTheTopSpacer() throws Exception {
        Activity activity = open("UiBasicLists");
        RecyclerView list = (RecyclerView) find(activity, "UiBasicItemList");
        await(() -> list.getAdapter().getItemCount() == 20);

        // Scrolling down and then back past the top makes rows rebind before spacers are counted.
        list.scrollBy(0, 10 * 80);
        AppStart.settle();
        list.scrollBy(0, -20 * 80);
        AppStart.settle();

        int spacers = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row holds its content as one child and any extra child is a spacer, so
            // childCount - 1 counts the spacers in a row.
            spacers += ((ViewGroup) list.getChildAt(i)).getChildCount() - 1;
        }
        // Across all attached rows exactly one spacer exists, and it is the first child of the row
        // at position 0, 32 px tall.
        assertEquals(1, spacers);
        ViewGroup first = (ViewGroup) list.getLayoutManager().findViewByPosition(0);
        assertEquals(2, first.getChildCount());
        assertEquals(32, first.getChildAt(0).getHeight());
    }

    @Test
    public void scrollingTheCarouselMovesItsLinkedContainerAndLogsTheSlideView() throws Exception {
        Activity activity = open("UiBasicLists");
        RecyclerView carousel = (RecyclerView) find(activity, "UiBasicCarousel");
        RecyclerView dots = (RecyclerView) find(activity, "UiBasicCarouselDots");
        assertEquals(3, carousel.getAdapter().getItemCount());
        assertEquals(3, dots.getAdapter().getItemCount());
        // Cleared after the page has loaded, so only events from the scroll are checked.
        RecordingAnalytics.events.clear();

        carousel.smoothScrollToPosition(2);
        for (int i = 0; i < 20; i++) {
            // Advances the main looper in 100 ms steps, 2 seconds in all, so the smooth scroll can
            // finish frame by frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        AppStart.settle();

        // The page's component tree comes from ContentManager, so the linked container's requested
        // index can be read from the model rather than from views.
        UiComponent page = ContentManager.getInstance().getComponent("UiBasicLists", null, null);
        ContainerElement linked = (ContainerElement) page.findComponent("UiBasicCarouselDots", null);
        // The dots container follows the carousel to index 2, the third slide, and the logged View
        // event carries the page and slide3 in its tag.
        assertEquals(2, linked.getRequestedIndex());
        assertTrue(RecordingAnalytics.events.toString(), RecordingAnalytics.events.contains("View:UiBasicLists-uibasic_slide3"));
    }
}
