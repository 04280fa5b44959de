package com.quaridor.ccmd.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quaridor.ccmd.AppStart;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Steps the support tests share: signing in, tapping, waiting, following started screens. */
final class Support {
    static final String PROGRAM = "http://127.0.0.1:8080/prod/program";

    private Support() {
    }

    /** Starts the app and signs the seeded member in; the host shows HomeRewards. */
    static Activity signedInHome() throws Exception {
        return AppStart.login();
    }

    /** Taps the view with this tag (a content component's name). */
    static void tap(Activity a, String tag) throws Exception {
        View root = a.getWindow().getDecorView();
        waitFor(() -> root.findViewWithTag(tag) != null && root.findViewWithTag(tag).isShown());
        root.findViewWithTag(tag).performClick();
        idle();
    }

    static void idle() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        AppStart.settle();
    }

    /** Runs the main looper and the app's jobs until the condition holds (at most 10 s). */
    static void waitFor(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time; served " + AppStart.backend().requests);
            }
            idle();
            Thread.sleep(20);
        }
    }

    /** Waits for the app to start an activity of this type (other starts pass by) and creates it. */
    static <T extends Activity> T started(Class<T> type) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null && next[0].getComponent().getClassName().equals(type.getName());
        });
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** The first TextView (or its parent row) under root showing this text, or null. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static boolean shows(Activity a, String text) {
        return withText(a.getWindow().getDecorView(), text) != null;
    }

    /** A GET of the backend stand-in (its state, as any client of it would read it). */
    static JsonObject get(String url, String bearer) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (bearer != null) {
            c.setRequestProperty("Authorization", "Bearer " + bearer);
        }
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
