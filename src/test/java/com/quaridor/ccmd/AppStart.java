package com.quaridor.ccmd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.quaridor.ccmd.ui.SplashActivity;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way Android does, as far as Robolectric leaves that to the test: the
 * manifest's content providers, the launcher activity, the jobs it enqueues and the activities it
 * starts. The backend stand-in runs on this machine meanwhile.
 */
public final class AppStart {
    private static BackendServer backend;

    private AppStart() {
    }

    /** The backend stand-in of this test, started if none runs. */
    public static synchronized BackendServer backend() throws Exception {
        return backend != null ? backend : freshBackend();
    }

    /**
     * A new backend stand-in with its seeded data, on the port the app's settings name. One that
     * runs already (maybe from another Robolectric sandbox of this JVM) is stopped first.
     */
    public static synchronized BackendServer freshBackend() throws Exception {
        Object running = System.getProperties().get("ccmd.backend.stop");
        if (running instanceof Runnable) {
            ((Runnable) running).run();
        }
        backend = new BackendServer(BackendServer.DEFAULT_PORT, Path.of("src/main/assets"));
        backend.start();
        final BackendServer started = backend;
        System.getProperties().put("ccmd.backend.stop", (Runnable) started::stop);
        return backend;
    }

    /**
     * Branch's session singleton outlives the Application of the previous test in this JVM; a new
     * process would start with none. Drops it and lets Branch start again for this Application, as
     * CcmdApplication's DeepLinkHandler.init did.
     */
    private static void freshBranch() throws Exception {
        java.lang.reflect.Field instance = io.branch.referral.Branch.class.getDeclaredField("branchReferral_");
        instance.setAccessible(true);
        Object old = instance.get(null);
        if (old != null) {
            // the dropped session must not answer this launch's activities
            java.lang.reflect.Field observer = io.branch.referral.Branch.class.getDeclaredField("activityLifeCycleObserver");
            observer.setAccessible(true);
            RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(
                    (Application.ActivityLifecycleCallbacks) observer.get(old));
        }
        // drops the instance and its shared request queue and settings, as a new process has none
        Method shutDown = io.branch.referral.Branch.class.getDeclaredMethod("shutDown");
        shutDown.setAccessible(true);
        shutDown.invoke(null);
        // Branch's link service: the backend stand-in's BranchRoutes
        io.branch.referral.Branch.getAutoInstance(RuntimeEnvironment.getApplication())
                .setBranchRemoteInterface(new com.quaridor.ccmd.links.BranchNetwork());
    }

    /**
     * An earlier test's API loads that still wait for the answer its main looper was to deliver
     * (that looper's queue went with the test) would hold the app's worker threads for good, until
     * no load of a later test runs: they are interrupted, as a new process has none of them.
     */
    private static void stopEarlierLoads() throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        for (boolean waiting = true; waiting && System.currentTimeMillis() < deadline; Thread.sleep(20)) {
            waiting = false;
            for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                String stack = java.util.Arrays.toString(t.getValue());
                if (stack.contains("volley.toolbox.RequestFuture.get")) {
                    t.getKey().interrupt();
                    waiting = true;
                } else if (stack.contains("app.core.DataLoadCoroutine")) {
                    // an interrupted load ends (its error stored, its broadcast sent) before the
                    // next launch's state is set up, not in the middle of it
                    waiting = true;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * ImageLoader's Picasso keeps the images an earlier test loaded in its memory cache; a new
     * process starts with none (and asks the backend for them).
     */
    private static void freshImageLoader() throws Exception {
        java.lang.reflect.Field picasso = app.secure.ImageLoader.class.getDeclaredField("picasso");
        picasso.setAccessible(true);
        Object loader = picasso.get(app.secure.ImageLoader.getInstance());
        if (loader != null) {
            java.lang.reflect.Field cache = com.squareup.picasso.Picasso.class.getDeclaredField("cache");
            cache.setAccessible(true);
            ((com.squareup.picasso.Cache) cache.get(loader)).clear();
        }
    }

    /** Creates the content providers the manifest declares (Robolectric doesn't). */
    @SuppressWarnings("unchecked")
    public static void startProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        if (info.providers == null) {
            return;
        }
        for (ProviderInfo provider : info.providers) {
            Class<? extends ContentProvider> type = (Class<? extends ContentProvider>) Class.forName(provider.name);
            Robolectric.buildContentProvider(type).create(provider);
        }
    }

    /** Launches the app from its launcher intent and follows it to the first activity after the splash. */
    public static Activity launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static Activity launch(Intent intent) throws Exception {
        stopEarlierLoads();
        freshBackend();
        return relaunch(intent);
    }

    /** Launches again, as a new process of this app: its stored data and the backend stand-in stay. */
    public static Activity relaunch(Intent intent) throws Exception {
        forgetEarlierListeners();
        forgetStoredData();
        startProviders();
        // the install-time permission a device grants with the app (Branch checks it)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        freshBranch();
        freshImageLoader();
        Activity current = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            runQueuedJobs();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && !next.getComponent().getClassName().equals(SplashActivity.class.getName())) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                current = Robolectric.buildActivity(type, next).setup().get();
                // the first page comes from the backend's content, loaded off the main thread
                while (shownText(current.getWindow().getDecorView(), null) == null
                        && System.currentTimeMillis() < deadline + 30000) {
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                    settle();
                    Thread.sleep(20);
                }
                settle();
                return current;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the app did not leave its splash screen");
    }

    /** A device at this place: location granted, a fresh GPS fix that the platform holds. */
    public static void deviceAt(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);
    }

    /**
     * Launches the app and signs the seeded member (member@example.com / Passw0rd!) in from the
     * Login page; returns once the logged-in home page HomeRewards shows the member's first name.
     */
    public static Activity login() throws Exception {
        Activity activity = launch();
        android.view.View root = activity.getWindow().getDecorView();
        long shown = System.currentTimeMillis() + 30000;
        while (shownText(root, "LoginButton") == null && System.currentTimeMillis() < shown) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            settle();
        }
        ((android.widget.EditText) shownText(root, "EmailAddressInput")).setText("member@example.com");
        ((android.widget.EditText) shownText(root, "PasswordInput")).setText("Passw0rd!");
        shownText(root, "LoginButton").performClick();
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            // the button's click runs after a short delay on the main looper
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            settle();
            android.widget.TextView name = shownText(root, "MemberFirstNameLabel");
            if (name != null && name.getText().length() > 0) {
                return activity;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the member was not signed in to HomeRewards; served: " + backend().requests);
    }

    /**
     * The shown TextView (EditText, Button, a Label's text...) of the component with this name
     * (views are tagged with their component's name) under root, or null. A null name takes the
     * first TextView.
     */
    public static android.widget.TextView shownText(android.view.View root, String name) {
        if (!root.isShown()) {
            return null;
        }
        if (name != null && name.equals(root.getTag())) {
            return shownText(root, null);
        }
        if (name == null && root instanceof android.widget.TextView) {
            return (android.widget.TextView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.TextView found = shownText(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A launch is a new process on a device, but the tests of one JVM share the app's statics: the
     * event listeners an earlier launch left (bound to its activities and content) are dropped,
     * and with its LocalBroadcastManager the receivers of its activities (which would otherwise
     * also take every DATA_LOAD_FINISHED of a later test: status and error popups more than once).
     */
    private static void forgetEarlierListeners() throws Exception {
        java.lang.reflect.Field listeners = app.secure.EventBus.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        java.util.Map<?, ?> map = (java.util.Map<?, ?>) listeners.get(app.secure.EventBus.instance);
        synchronized (map) {
            map.clear();
        }
        java.lang.reflect.Field broadcasts = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /**
     * Likewise DataStore's cache and secure store (tokens, UserData) would still hold an earlier
     * launch's data: tokens the fresh backend doesn't know.
     */
    private static void forgetStoredData() throws Exception {
        java.lang.reflect.Field store = app.core.DataStore.class.getDeclaredField("preferenceStore");
        store.setAccessible(true);
        store.set(app.core.DataStore.getInstance(), null);
        app.core.DataStore.getInstance().clearCache();
        // and the components' cached view state (remembered tab, list cursor, map selection)
        java.lang.reflect.Field views = com.quaridor.ccmd.ui.UiComponent.class.getDeclaredField("cachedDefinitions");
        views.setAccessible(true);
        views.set(null, null);
    }

    /** Runs the main looper and the queued jobs until neither has work left. */
    public static void settle() throws Exception {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!runQueuedJobs()) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                if (!hasQueuedJobs()) {
                    return;
                }
            }
        }
    }

    private static boolean hasQueuedJobs() {
        synchronized (JobHost.queued) {
            return !JobHost.queued.isEmpty();
        }
    }

    /**
     * Runs each queued job's work in its service, on a worker thread as Android does, while the
     * main looper keeps running (the work may wait for answers delivered there).
     */
    private static boolean runQueuedJobs() throws Exception {
        Object[] item;
        synchronized (JobHost.queued) {
            if (JobHost.queued.isEmpty()) {
                return false;
            }
            item = JobHost.queued.remove(0);
        }
        JobInfo job = (JobInfo) item[0];
        Intent work = ((JobWorkItem) item[1]).getIntent();
        @SuppressWarnings("unchecked")
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(job.getService().getClassName());
        Service service = Robolectric.buildService(type).create().get();
        Method onHandleWork = findMethod(type, "onHandleWork");
        onHandleWork.setAccessible(true);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                onHandleWork.invoke(service, work);
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        worker.start();
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (failure.get() != null) {
            throw new AssertionError("job " + type.getSimpleName() + " failed", failure.get());
        }
        return true;
    }

    private static Method findMethod(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 1) {
                    return m;
                }
            }
        }
        throw new IllegalArgumentException(name);
    }
}
