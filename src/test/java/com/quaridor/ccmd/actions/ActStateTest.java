/*
 * Checks the element-state commands on the ActGoState page by reading the Android views ActUi
 * finds by tag. For selection and progress it reads the UiComponent objects obtained from
 * ContentManager. Each test opens the page afresh and acts on a label, a pin field, a counter, a
 * marker or a progress bar. The last test runs commands inline against a missing target to show
 * they leave a failed status.
 */
package com.quaridor.ccmd.actions;

import static com.quaridor.ccmd.actions.ActUi.tap;
import static com.quaridor.ccmd.actions.ActUi.text;
import static com.quaridor.ccmd.actions.ActUi.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;

import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.ProgressElement;
import com.quaridor.ccmd.ui.UiComponent;

import app.core.ContentManager;
import common.StatusStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** SET, SHOW/HIDE/COLLAPSE, ENABLE/DISABLE, the selection commands, GETFOCUS, TOGGLEPASSWORDMASK and ANIMATE. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActStateTest {

    @After
    public void signOut() {
        ActUi.reset();
    }

    @Test
    public void setWritesTheExpressionsResultAndVisibility() throws Exception {
        CcmdActivity a = ActUi.open("ActGoState");
        tap(a, "ActStateSetButton");
        // Set writes its expression's result, 42, into the label.
        assertEquals("42", text(a, "ActStateLabel"));
        tap(a, "ActStateHideByRuleButton");
        // A rule that evaluates false leaves the label INVISIBLE, keeping its space rather than
        // collapsing it.
        assertEquals("a false rule hides", View.INVISIBLE, view(a, "ActStateLabel").getVisibility());
    }

    @Test
    public void showHideAndCollapse() throws Exception {
        CcmdActivity a = ActUi.open("ActGoState");
        tap(a, "ActStateHideButton");
        // Hide keeps the space, collapse removes it, and show makes the label VISIBLE again.
        assertEquals(View.INVISIBLE, view(a, "ActStateLabel").getVisibility());
        tap(a, "ActStateCollapseButton");
        assertEquals(View.GONE, view(a, "ActStateLabel").getVisibility());
        tap(a, "ActStateShowButton");
        assertEquals(View.VISIBLE, view(a, "ActStateLabel").getVisibility());
    }

    @Test
    public void enableDisableAndSelection() throws Exception {
        CcmdActivity a = ActUi.open("ActGoState");
        tap(a, "ActStateDisableButton");
        assertFalse(view(a, "ActStatePin").isEnabled());
        tap(a, "ActStateEnableButton");
        assertTrue(view(a, "ActStatePin").isEnabled());

        // Selection is read from the UiComponent rather than the view, so the label's component is
        // looked up through ContentManager.
        UiComponent label = ContentManager.getInstance().getComponent("ActState", null, a).findComponent("ActStateLabel", null);
        tap(a, "ActStateSelectButton");
        assertTrue(label.isSelected());
        tap(a, "ActStateDeselectButton");
        assertFalse(label.isSelected());
        // Toggle flips the deselected label back to selected.
        tap(a, "ActStateToggleButton");
        assertTrue(label.isSelected());
    }

    @Test
    public void focusAndPasswordMask() throws Exception {
        CcmdActivity a = ActUi.open("ActGoState");
        EditText pin = (EditText) view(a, "ActStatePin");
        tap(a, "ActStateFocusButton");
        assertTrue(pin.isFocused());
        tap(a, "ActStateMaskButton");
        // The first toggle removes the transformation so the text shows in clear; the second puts
        // a password transformation back.
        assertNull("shown in clear", pin.getTransformationMethod());
        tap(a, "ActStateMaskButton");
        assertTrue(pin.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void animateRunsZoomCounterAndProgressEffects() throws Exception {
        CcmdActivity a = ActUi.open("ActGoState");
        tap(a, "ActStateZoomButton");
        // Robolectric ends a view animation at its first frame; its shadow keeps the ones started
        assertTrue(shadowOf(view(a, "ActStateLabel")).getAnimations().get(0) instanceof ScaleAnimation);
        tap(a, "ActStateCountButton");
        ActUi.idle(500);
        // After 500 ms of looper time the counter reads 50.
        assertEquals(50f, Float.parseFloat(text(a, "ActStateCounter")), 0f);
        ProgressElement bar = (ProgressElement) ContentManager.getInstance().getComponent("ActState", null, a).findComponent("ActStateProgress", null);
        View marker = view(a, "ActStateMarker");
        // touch() does not idle, so the starting state can be read before the looper moves on.
        ActUi.touch(view(a, "ActStateProgress"));
        assertEquals("the bar fills from empty", 0f, bar.getProgressView().getScaleX(), 0f);
        assertEquals("the count starts at the total", "10.0", text(a, "ActStateCounter"));
        ActUi.idle(1000);
        assertEquals(1f, bar.getProgressView().getScaleX(), 0f);
        // After 1000 ms the bar is full at scale 1 and the counter has come down from 10.0 to 6.0.
        assertEquals("and counts down to what remains, 10 - 4", "6.0", text(a, "ActStateCounter"));
        // The track is the parent's width less the marker's own, so 4 of 10 puts the marker at 0.4
        // of it; a 300 px track gives 120 px.
        float track = ((View) marker.getParent()).getWidth() - marker.getWidth();
        assertEquals("the marker moves to 4 of 10 along its track", 0.4f * track, marker.getX(), 1f);
        // Guards against a zero-width layout, where both sides of the previous check would be 0.
        assertTrue(marker.getX() > 0);
    }

    @Test
    public void commandsOnAMissingElementFail() throws Exception {
        CcmdActivity a = ActUi.open("ActGoState");
        // Each command's own status records the failure, so Show and TogglePasswordMask are
        // checked separately.
        ActUi.run(a, "ActState", "{\"cmd\":\"Show\",\"target\":\"NoSuchElement\"}");
        assertEquals("failed", StatusStore.instance.get().getStatus("Show"));
        ActUi.run(a, "ActState", "{\"cmd\":\"TogglePasswordMask\",\"target\":\"NoSuchElement\"}");
        assertEquals("failed", StatusStore.instance.get().getStatus("TogglePasswordMask"));
    }
}
