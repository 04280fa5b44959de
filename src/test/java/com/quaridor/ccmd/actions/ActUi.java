package com.quaridor.ccmd.actions;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quaridor.ccmd.AppStart;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.UiComponent;

import app.core.ContentManager;
import app.core.JsonData;
import app.data.util.StringUtils;
import app.ui.ActionDispatcher;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Drives the started app for the local-action tests: sign-in, taps, the page on top. */
final class ActUi {
    private ActUi() {
    }

    /** Starts the app, signs the seeded member in and opens the local-actions page named by its button. */
    static CcmdActivity open(String pageButton) throws Exception {
        CcmdActivity activity = (CcmdActivity) AppStart.launch();
        waitFor(() -> view(activity, "EmailAddressInput") != null);
        type(activity, "EmailAddressInput", "member@example.com");
        type(activity, "PasswordInput", "Passw0rd!");
        tap(activity, "LoginButton");
        waitFor(() -> view(activity, "OpenActLocalButton") != null);
        tap(activity, "OpenActLocalButton");
        if (pageButton != null) {
            tap(activity, pageButton);
        }
        return activity;
    }

    /** Drops what a test left in the app's process-wide stores, so the next test starts signed out. */
    static void reset() {
        app.core.DataStore.getInstance().clearCache();
    }

    /** The view tagged with the component's name on the page on top (the shown popup first). */
    static View view(CcmdActivity activity, String name) {
        if (activity.customPopupRoot.getVisibility() == View.VISIBLE) {
            View inPopup = activity.customPopupRoot.findViewWithTag(name);
            if (inPopup != null) {
                return inPopup;
            }
        }
        ViewGroup pages = activity.pageRoot;
        return pages.getChildCount() == 0 ? null : pages.getChildAt(pages.getChildCount() - 1).findViewWithTag(name);
    }

    static String text(CcmdActivity activity, String name) {
        View v = view(activity, name);
        while (v instanceof ViewGroup && !(v instanceof TextView)) {
            v = ((ViewGroup) v).getChildAt(0);
        }
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /** The name of the page on top of the page stack. */
    static String topPage(CcmdActivity activity) {
        ViewGroup pages = activity.pageRoot;
        View page = pages.getChildAt(pages.getChildCount() - 1);
        while (page instanceof ViewGroup && page.getTag() == null) {
            page = ((ViewGroup) page).getChildAt(0);
        }
        return page == null ? null : String.valueOf(page.getTag());
    }

    /** Runs one action from content JSON with the given page as its root, as a button's click would. */
    static void run(CcmdActivity activity, String page, String actionJson) throws Exception {
        UiComponent root = ContentManager.getInstance().getComponent(page, null, activity);
        ActionDispatcher.executeWith(root, new JsonData(actionJson), activity);
        idle(0);
    }

    static String value(String expression) {
        return StringUtils.resolve("|~ " + expression + " ~|");
    }

    static void type(CcmdActivity activity, String name, String value) {
        ((EditText) view(activity, name)).setText(value);
    }

    /** Taps a button (its click runs after half a second), or touches another element, and lets the app settle. */
    static void tap(CcmdActivity activity, String name) throws Exception {
        View v = view(activity, name);
        if (v == null) {
            throw new AssertionError("no view " + name + " on " + topPage(activity));
        }
        if (v instanceof android.widget.Button) {
            v.performClick();
        } else {
            touch(v);
        }
        idle(600);
    }

    /** A finger's tap on an element that takes touches rather than clicks; its actions run at once. */
    static void touch(View v) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static void idle(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppStart.settle();
    }

    /** Runs the app until the condition holds (at most 30 s). */
    static void waitFor(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not reached; requests " + AppStart.backend().requests + " texts "
                        + com.quaridor.ccmd.StartTest.texts(CcmdActivity.instance.getWindow().getDecorView()));
            }
            idle(100);
            Thread.sleep(20);
        }
    }
}
