/*
 * Robolectric tests for text, button and gesture behaviour on the UiBasicTexts demo page, plus
 * helpers that the other uibasic tests import. open() launches the app, waits for the page's link
 * button on the Login page, taps it and waits for the root view tagged with the page name. find(),
 * label(), tap() and data() then locate views by tag, read a Label's TextView, click with the
 * button delay elapsed, and read the DataStore values the page's actions write. The tests advance
 * the main looper with idleFor and AppStart.settle before checking results.
 */
package com.quaridor.ccmd.uibasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.quaridor.ccmd.AppStart;

import app.core.DataStore;
import app.ui.dynamic.FontLoader;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Labels, buttons, visibility, analytics and animations on the UiBasicTexts page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = RecordingAnalytics.class,
        instrumentedPackages = "com.google.firebase.analytics")
public class UiBasicTextsTest {

    /** Starts the app and opens a logged-out demo page through its link on the Login page. */
    static Activity open(String page) throws Exception {
        Activity activity = AppStart.launch();
        long deadline = System.currentTimeMillis() + 30000;
        // Polls in 20 ms steps until the link button exists or 30 seconds pass; after a timeout,
        // tap fails on the missing view.
        while (find(activity, "Open" + page + "Button") == null && System.currentTimeMillis() < deadline) {
            AppStart.settle();
            Thread.sleep(20);
        }
        tap(activity, "Open" + page + "Button");
        deadline = System.currentTimeMillis() + 30000;
        // The second wait is for the page's root view, which is tagged with the page name itself.
        while (find(activity, page) == null && System.currentTimeMillis() < deadline) {
            AppStart.settle();
            Thread.sleep(20);
        }
        // The failure message adds whether ContentManager knows the page, plus the texts on
        // screen.
        assertNotNull("page " + page + " is shown " + app.core.ContentManager.getInstance().hasComponent(page) + com.quaridor.ccmd.StartTest.texts(activity.getWindow().getDecorView()), find(activity, page));
        return activity;
    }

    static View find(Activity activity, String name) {
        // Searches the whole window by tag and returns null when nothing matches; with several
        // matches, only the first one found is returned.
        return activity.getWindow().getDecorView().findViewWithTag(name);
    }

    /** The TextView of a Label (child 0 of its layout). */
    static TextView label(Activity activity, String name) {
        return (TextView) ((ViewGroup) find(activity, name)).getChildAt(0);
    }

    /** Clicks a Button component: its CLICK runs 500 ms after the tap. */
    static void tap(Activity activity, String name) throws Exception {
        find(activity, name).performClick();
        // Idling for 600 ms covers the 500 ms click delay with a margin, and settle then finishes
        // whatever the action started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        AppStart.settle();
    }

    static String data(String path) {
        // The tests expect "" for a path before an action has written it, as in the tap test.
        return DataStore.getInstance().getValue(path);
    }

    @Test
    public void labelsShowFormatsMarkdownNamedStylesFontsUnderlineAndAlignment() throws Exception {
        Activity activity = open("UiBasicTexts");

        assertEquals("(555) 123-4567", label(activity, "UiBasicPhoneLabel").getText().toString());

        Spanned markdown = (Spanned) label(activity, "UiBasicMarkdownLabel").getText();
        assertEquals("Earn double points", markdown.toString());
        // The markup is removed from the text, leaving a bold StyleSpan that covers exactly
        // "double".
        StyleSpan bold = markdown.getSpans(0, markdown.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("double", markdown.subSequence(markdown.getSpanStart(bold), markdown.getSpanEnd(bold)).toString());

        Spanned styled = (Spanned) label(activity, "UiBasicStyledLabel").getText();
        // The named style adds both a bold span and a foreground span in the colour 0xFFC62828.
        assertEquals(Typeface.BOLD, styled.getSpans(0, styled.length(), StyleSpan.class)[0].getStyle());
        assertEquals(0xFFC62828, styled.getSpans(0, styled.length(), ForegroundColorSpan.class)[0].getForegroundColor());

        TextView right = label(activity, "UiBasicFontLabel");
        // Right alignment keeps vertical centring, and the typeface must be the same instance
        // FontLoader cached under OSWALD-BOLD.
        assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, right.getGravity());
        assertEquals(FontLoader.typefaces.get("OSWALD-BOLD"), right.getTypeface());
        assertEquals(0xFF2E7D32, right.getCurrentTextColor());
        Spanned underlined = (Spanned) right.getText();
        UnderlineSpan underline = underlined.getSpans(0, underlined.length(), UnderlineSpan.class)[0];
        // The underline spans the whole text, so its length equals the text length.
        assertEquals(underlined.length(), underlined.getSpanEnd(underline) - underlined.getSpanStart(underline));
    }

    @Test
    public void buttonTapLogsTapAndRunsItsActionsHalfASecondLater() throws Exception {
        Activity activity = open("UiBasicTexts");
        View button = find(activity, "UiBasicTapButton");
        assertTrue("ripple keeps the touch feedback", button.getBackground() instanceof RippleDrawable);
        RecordingAnalytics.events.clear();

        button.performClick();
        // After 400 ms the action has not run yet, because a CLICK waits 500 ms; a further 200 ms
        // passes that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("", data("UiBasicDemo.tapped"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        AppStart.settle();

        assertEquals("yes", data("UiBasicDemo.tapped"));
        // The recorded entry pairs the event name Tap with the analyticsTag
        // UiBasicTexts-uibasic_tap.
        assertTrue(RecordingAnalytics.events.toString(), RecordingAnalytics.events.contains("Tap:UiBasicTexts-uibasic_tap"));
    }

    @Test
    public void showActionMakesACollapsedLabelVisible() throws Exception {
        Activity activity = open("UiBasicTexts");
        // GONE rather than INVISIBLE, so the label takes no space until the show action runs.
        assertEquals(View.GONE, find(activity, "UiBasicHiddenLabel").getVisibility());

        tap(activity, "UiBasicShowButton");

        assertEquals(View.VISIBLE, find(activity, "UiBasicHiddenLabel").getVisibility());
        assertEquals("Now you see me", label(activity, "UiBasicHiddenLabel").getText().toString());
    }

    @Test
    public void animateActionStartsTheNamedAnimationOnTheTarget() throws Exception {
        Activity activity = open("UiBasicTexts");
        View phone = find(activity, "UiBasicPhoneLabel");
        // There is no animation before the tap, so the one found afterwards was started by the
        // action.
        assertTrue(shadowOf(phone).getAnimations().isEmpty());

        tap(activity, "UiBasicAnimateButton");

        // The first animation on the phone label is the named zoom-in: a ScaleAnimation lasting
        // 500 ms.
        Animation zoomIn = shadowOf(phone).getAnimations().get(0);
        assertTrue(zoomIn instanceof ScaleAnimation);
        assertEquals(500, zoomIn.getDuration());
    }

    @Test
    public void aLeftFlingRunsTheSwipeLeftActions() throws Exception {
        Activity activity = open("UiBasicTexts");
        View text = label(activity, "UiBasicSwipeLabel");
        // One timestamp serves as the down time for the whole gesture, with event times 10 ms
        // apart.
        long t = android.os.SystemClock.uptimeMillis();

        // The finger moves from x 400 to 150, 250 px to the left, while y drifts only 4 px, so the
        // fling reads as horizontal and leftward.
        text.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 400, 40, 0));
        text.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 300, 42, 0));
        text.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, 150, 44, 0));
        AppStart.settle();

        // The swipe-left action writes "left".
        assertEquals("left", data("UiBasicDemo.swiped"));
    }
}
