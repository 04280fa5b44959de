/*
 * Robolectric shadow for FirebaseAnalytics that replaces logEvent with recording into a static
 * list, which the UI tests clear and then search for entries such as
 * "Tap:UiBasicTexts-uibasic_tap".
 */
package com.quaridor.ccmd.uibasic;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Keeps the events the app logs to Firebase Analytics, as "name:analyticsTag". */
@Implements(FirebaseAnalytics.class)
public class RecordingAnalytics {
    /**
     * Static, so it is shared across instances and tests; tests clear it before the action they
     * check.
     */
    public static final List<String> events = new ArrayList<>();

    @Implementation
    public void logEvent(String name, Bundle params) {
        // Only the analyticsTag param is kept; a bundle without it records "name:null".
        events.add(name + ":" + params.getString("analyticsTag"));
    }
}
