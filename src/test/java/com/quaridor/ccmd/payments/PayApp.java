package com.quaridor.ccmd.payments;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quaridor.ccmd.AppStart;

import java.time.Duration;
import java.util.concurrent.Callable;

import app.core.DataStore;
import app.core.JsonData;

/** The started app, signed in as the seeded member, and small steps on its pages. */
final class PayApp {
    final Activity activity;

    private PayApp(Activity activity) {
        this.activity = activity;
    }

    /** Launches the app and signs the seeded member in through its Login page. */
    static PayApp signedIn() throws Exception {
        return new PayApp(AppStart.login());
    }

    View find(String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** The view with this text or hint that is drawn last (pages are stacked: the top page's), or null. */
    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (text.contentEquals(t.getText()) || (t.getHint() != null && text.contentEquals(t.getHint()))) {
                return v;
            }
        }
        return null;
    }

    /** Types into the field with this hint, focused first (change actions listen while it has focus). */
    void type(String hint, String text) throws Exception {
        await(() -> find(hint) != null);
        EditText field = (EditText) find(hint);
        assertNotNull("no field " + hint, field);
        field.requestFocus();
        field.setText(text);
        AppStart.settle();
    }

    void click(String text) throws Exception {
        await(() -> find(text) != null);
        View v = find(text);
        assertNotNull("no view " + text, v);
        click(v);
    }

    void click(View v) throws Exception {
        v.performClick();
        // a button's click runs 500 ms later on the main looper
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        AppStart.settle();
    }

    /** Opens a page through the buttons that lead to it. */
    void open(String... buttons) throws Exception {
        for (String b : buttons) {
            await(() -> find(b) != null);
            click(b);
        }
    }

    /** Runs the app (main looper, queued jobs, API calls on their threads) until the condition holds, at most 30 s. */
    void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            assertTrue("timed out; requests " + AppStart.backend().requests + " texts "
                    + com.quaridor.ccmd.StartTest.texts(activity.getWindow().getDecorView()), System.currentTimeMillis() < deadline);
            AppStart.settle();
            Thread.sleep(20);
        }
    }

    static String value(String path) {
        return DataStore.getInstance().getValue(path);
    }

    static JsonData data(String key) {
        return DataStore.getInstance().getData(key);
    }
}
