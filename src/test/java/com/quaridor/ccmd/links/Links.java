package com.quaridor.ccmd.links;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quaridor.ccmd.AppStart;
import com.quaridor.ccmd.StartTest;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Helpers of this area's tests: bounded waits, the shown texts, the backend stand-in's state. */
final class Links {
    private Links() {
    }

    /** Runs the app until the condition holds (at most 30 s); fails showing what is on screen. */
    static void waitFor(View root, String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AppStart.settle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError(what + "; on screen: " + StartTest.texts(root));
    }

    /** The shown text of the named component, or "" when none shows. */
    static String text(View root, String name) {
        android.widget.TextView shown = AppStart.shownText(root, name);
        return shown == null ? "" : shown.getText().toString();
    }

    static JsonObject get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/" + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
