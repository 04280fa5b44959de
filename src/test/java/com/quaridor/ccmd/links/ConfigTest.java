/*
 * Launches the app under Robolectric and checks start-up configuration through DataStore entries
 * and shown labels. It covers the environment's settings stored as configData, a force-update page
 * driven by a Remote Config minimum version, and the launch actions for guest and member. It also
 * covers fetching and pruning externalized code modules, and reuse of the cached project on
 * relaunch. Remote Config defaults are set through defaults, and the @After hook resets them so
 * that a minimum version set by one test does not force an update in the next. RecordingAnalytics
 * is installed as a shadow so the cache test can read which load events fired.
 */
package com.quaridor.ccmd.links;

import static com.quaridor.ccmd.links.Links.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import app.core.DataStore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.quaridor.ccmd.AppStart;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Configuration at the app's start: environment configs, the force-update check. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = com.quaridor.ccmd.uibasic.RecordingAnalytics.class)
public class ConfigTest {
    /** Remote Config's in-app defaults: the values the app reads while offline. */
    private static void defaults(java.util.Map<String, Object> values) throws Exception {
        // The task completes on background work, so the loop keeps the app settling. It polls for
        // up to 1500 rounds of at least 20 ms, about 30 s, and it returns quietly even if the task
        // never completes.
        com.google.android.gms.tasks.Task<Void> set = FirebaseRemoteConfig.getInstance().setDefaultsAsync(values);
        for (int i = 0; i < 1500 && !set.isComplete(); i++) {
            AppStart.settle();
            Thread.sleep(20);
        }
    }

    @After
    public void noMinimumVersion() throws Exception {
        // An empty map replaces whatever defaults a test set, minimum_app_version included.
        defaults(Collections.emptyMap());
    }

    @Test
    public void theEnvironmentsSettingsPageIsStoredAsConfigData() throws Exception {
        Activity a = AppStart.launch();
        View root = a.getWindow().getDecorView();
        waitFor(root, "configData from AppConfiguration.Production.Settings",
                () -> DataStore.getInstance().getData("configData") != null);
        assertEquals("http://127.0.0.1:8080/zipline",
                DataStore.getInstance().getData("configData").getString("zipLineBaseURL"));
        // With no minimum version set, the normal launch shows no ForceUpdate page.
        assertNull(AppStart.shownText(root, "ForceUpdateTitle"));
    }

    @Test
    public void aVersionBelowTheRemoteMinimumOpensForceUpdate() throws Exception {
        // Providers start first so the defaults can be set on Remote Config before the app
        // launches and reads minimum_app_version.
        AppStart.startProviders();
        // A minimum of 99.0 is set so that the running version falls below it.
        defaults(Collections.singletonMap("minimum_app_version", "99.0"));
        Activity a = AppStart.launch();
        View root = a.getWindow().getDecorView();
        waitFor(root, "the ForceUpdate page", () -> AppStart.shownText(root, "ForceUpdateTitle") != null);
        // ForceUpdate replaces the normal start, so the Login page's button must not show.
        assertNull(AppStart.shownText(root, "LoginButton"));
    }

    private static String launchedAs() {
        app.core.JsonData start = DataStore.getInstance().getData("AppStartData");
        // Returns an empty string before AppStartData exists, so the waits can compare without a
        // null check.
        return start == null ? "" : start.getString("launchedAs");
    }

    @Test
    public void theLaunchActionsOfALoggedOutAndALoggedInStartRun() throws Exception {
        View root = AppStart.launch().getWindow().getDecorView();
        waitFor(root, "the logged-out launch actions", () -> "guest".equals(launchedAs()));
        // After sign-in, a fresh launcher start must run the member's launch actions instead of
        // the guest's.
        AppStart.login();
        View home = AppStart.relaunch(new android.content.Intent(android.content.Intent.ACTION_MAIN)
                .addCategory(android.content.Intent.CATEGORY_LAUNCHER)).getWindow().getDecorView();
        waitFor(home, "the logged-in launch actions", () -> "member".equals(launchedAs()));
    }

    @Test
    public void theExternalizedCodeModulesAreFetchedAndKept() throws Exception {
        View root = AppStart.launch().getWindow().getDecorView();
        waitFor(root, "the module of the ExternalizedCode page", () -> {
            app.core.JsonData module = DataStore.getInstance().getData("LinksOffersModule");
            return module != null && "points".equals(module.getString("offerSortKey"));
        });
        // ExternalCodeData maps each module name to the URL it was fetched from.
        assertEquals("http://127.0.0.1:8080/prod/content/modules/offers-rules.json",
                DataStore.getInstance().getData("ExternalCodeData").getString("LinksOffersModule"));
    }

    @Test
    public void modulesNoLongerListedAreDroppedWhileTheListedOneIsKept() throws Exception {
        // Seeds the preferences, before launch, with 300 module entries under ExternalCodeData
        // that the content does not list.
        app.core.JsonData earlier = new app.core.JsonData();
        for (int i = 0; i < 300; i++) {
            earlier.putString("EarlierModule" + i, "http://127.0.0.1:8080/prod/content/modules/earlier-" + i + ".json");
        }
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putString("ExternalCodeData", earlier.toString()).commit();
        View root = AppStart.launch().getWindow().getDecorView();
        // Passes only once ExternalCodeData has shrunk to exactly one entry and the listed
        // module's data is loaded.
        waitFor(root, "only the listed module kept", () -> {
            app.core.JsonData kept = DataStore.getInstance().getData("ExternalCodeData");
            return kept != null && kept.size() == 1 && DataStore.getInstance().getData("LinksOffersModule") != null;
        });
        assertEquals("http://127.0.0.1:8080/prod/content/modules/offers-rules.json",
                DataStore.getInstance().getData("ExternalCodeData").getString("LinksOffersModule"));
    }

    @Test
    public void anUnchangedProjectIsTakenFromThePreferencesCache() throws Exception {
        AppStart.launch();
        // Events from the first launch are cleared so that only the relaunch's loads are checked.
        com.quaridor.ccmd.uibasic.RecordingAnalytics.events.clear();
        View root = AppStart.relaunch(new android.content.Intent(android.content.Intent.ACTION_MAIN)
                .addCategory(android.content.Intent.CATEGORY_LAUNCHER)).getWindow().getDecorView();
        waitFor(root, "the Login page", () -> AppStart.shownText(root, "LoginButton") != null);
        java.util.List<String> events = com.quaridor.ccmd.uibasic.RecordingAnalytics.events;
        // The relaunch must load the project from the cached JSON and never fall back to the
        // default JSON.
        org.junit.Assert.assertTrue(events.toString(), events.contains("load_local_cached_JSON:null"));
        org.junit.Assert.assertFalse(events.toString(), events.contains("load_local_default_JSON:null"));
    }
}
