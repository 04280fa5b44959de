/*
 * Robolectric tests that measure the laid-out views of the UiBasicLayouts demo page in pixels. The
 * qualifiers give a 360dp-wide xhdpi screen, so the full width is 720 px, and the expected sizes
 * are derived from that. at() reads window coordinates so that views in different parents can be
 * compared. touch() feeds raw touch events to drag the split-view handle, and actions triggered by
 * scrolling are checked through the DataStore.
 */
package com.quaridor.ccmd.uibasic;

import static com.quaridor.ccmd.uibasic.UiBasicTextsTest.data;
import static com.quaridor.ccmd.uibasic.UiBasicTextsTest.find;
import static com.quaridor.ccmd.uibasic.UiBasicTextsTest.label;
import static com.quaridor.ccmd.uibasic.UiBasicTextsTest.open;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.quaridor.ccmd.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Percent rows, the split view, the overlay, references and VISIBLE actions on UiBasicLayouts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UiBasicLayoutsTest {

    /**
     * Returns the position relative to the window rather than the parent; index 0 is x and index 1
     * is y.
     */
    static int[] at(View view) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        return xy;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and meta state is 0; the event is
        // recycled after dispatch because MotionEvent instances are pooled.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void percentChildrenOfAHorizontalContainerShareItsWidth() throws Exception {
        Activity activity = open("UiBasicLayouts");
        View left = find(activity, "UiBasicRowLeft");
        View right = find(activity, "UiBasicRowRight");

        assertEquals(720, find(activity, "UiBasicRow").getWidth());
        // Widths are split by percent: 30% of 720 is 216 and 70% is 504, and the right child
        // starts where the left one ends, at x 216 on the same row.
        assertEquals(216, left.getWidth());
        assertEquals(504, right.getWidth());
        assertEquals(at(left)[1], at(right)[1]);
        assertEquals(216, at(right)[0]);
    }

    @Test
    public void draggingTheSplitViewHandleResizesThePanesAroundIt() throws Exception {
        Activity activity = open("UiBasicLayouts");
        View handle = find(activity, "UiBasicSplitHandle");
        assertEquals(200, find(activity, "UiBasicSplitTop").getHeight());

        // A 60 px drag downward, from y 300 to 360, with no up event.
        touch(handle, MotionEvent.ACTION_DOWN, 10, 300);
        touch(handle, MotionEvent.ACTION_MOVE, 10, 360);
        AppStart.settle();

        // The top pane grows by the drag, from 200 to 260, the two panes total 400 px, and the
        // handle sits right below the top pane.
        assertEquals(260, find(activity, "UiBasicSplitTop").getHeight());
        assertEquals(140, find(activity, "UiBasicSplitBottom").getHeight());
        assertEquals(at(find(activity, "UiBasicSplitTop"))[1] + 260, at(handle)[1]);
    }

    @Test
    public void anOverlayStacksItsChildrenInOneFrame() throws Exception {
        Activity activity = open("UiBasicLayouts");
        View back = find(activity, "UiBasicOverlayBack");
        View front = find(activity, "UiBasicOverlayFront");

        // The back child shares the overlay's top, and the front child is aligned to the back
        // child's bottom-right corner, as both the right and bottom edges confirm.
        assertEquals(at(back)[1], at(find(activity, "UiBasicOverlay"))[1]);
        assertEquals(at(back)[0] + back.getWidth(), at(front)[0] + front.getWidth());
        assertEquals(at(back)[1] + back.getHeight(), at(front)[1] + front.getHeight());
        assertEquals(288, front.getWidth());
    }

    @Test
    public void referencesShowTheContentTheyName() throws Exception {
        Activity activity = open("UiBasicLayouts");

        View promo = find(activity, "UiBasicPromoRef");
        assertEquals("Double points this week", label(activity, "UiBasicPromoText").getText().toString());
        // The promo text's label layout sits two levels below the reference view, so the named
        // content is built inside it.
        assertEquals(promo, promo.findViewWithTag("UiBasicPromoText").getParent().getParent());
        View news = find(activity, "UiBasicNewsRef");
        assertEquals("New rewards are in", label(activity, "UiBasicNewsText").getText().toString());
        // The label found by a search of the whole window is the same one found inside the news
        // reference.
        assertEquals(label(activity, "UiBasicNewsText").getParent(), news.findViewWithTag("UiBasicNewsText"));
    }

    @Test
    public void visibleActionsRunWhenTheElementIsScrolledIntoView() throws Exception {
        Activity activity = open("UiBasicLayouts");
        // Before scrolling, the footer's VISIBLE action has not run, so its DataStore path is
        // still empty.
        assertEquals("", data("UiBasicDemo.footerSeen"));

        ((ScrollView) find(activity, "UiBasicLayouts")).scrollTo(0, 2000);
        // After the 2000 px scroll brings the footer on screen, settle lets the visibility check
        // and its action run.
        AppStart.settle();

        assertEquals("yes", data("UiBasicDemo.footerSeen"));
    }
}
