// Stand-in for the marketing-cloud SDK, which no registry serves; written from its callers in the app.
package com.salesforce.marketingcloud;

import android.content.Context;
import android.util.Log;

import com.salesforce.marketingcloud.analytics.AnalyticsManager;
import com.salesforce.marketingcloud.internal.MarketingCloudServer;
import com.salesforce.marketingcloud.messages.inbox.InboxMessageManager;
import com.salesforce.marketingcloud.registration.RegistrationManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's entry point. init() configures it with the server that keeps the contacts' inboxes
 * (the registration is kept on the device, so a contact key set once holds across launches);
 * requestSdk() hands the instance to a listener once init has run (requests made earlier wait
 * for it). Listeners run one at a time, in request order, on the SDK's own worker thread, so they
 * may make the managers' blocking server calls and each request sees what the earlier ones did.
 */
public class MarketingCloudSdk {

    private static final String TAG = "~!MarketingCloudSdk";

    private static final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "MarketingCloudSdk");
        thread.setDaemon(true);
        return thread;
    });
    private static final List<WhenReadyListener> pending = new ArrayList<>();
    private static MarketingCloudSdk instance;

    private final RegistrationManager registrationManager;
    private final InboxMessageManager inboxMessageManager;
    private final AnalyticsManager analyticsManager;

    public interface WhenReadyListener {
        void ready(MarketingCloudSdk sdk);
    }

    private MarketingCloudSdk(Context context, MarketingCloudConfig config) {
        MarketingCloudServer server = new MarketingCloudServer(config.marketingCloudServerUrl());
        registrationManager = new RegistrationManager(
                context.getSharedPreferences("marketingcloud_registration", Context.MODE_PRIVATE));
        inboxMessageManager = new InboxMessageManager(server, registrationManager);
        analyticsManager = new AnalyticsManager(server, registrationManager);
    }

    public static synchronized void init(Context context, MarketingCloudConfig config) {
        instance = new MarketingCloudSdk(context.getApplicationContext(), config);
        for (WhenReadyListener listener : pending) {
            deliver(instance, listener);
        }
        pending.clear();
    }

    public static synchronized void requestSdk(WhenReadyListener listener) {
        if (instance == null) {
            pending.add(listener);
        } else {
            deliver(instance, listener);
        }
    }

    private static void deliver(MarketingCloudSdk sdk, WhenReadyListener listener) {
        worker.execute(() -> {
            // A failing listener must not stop the worker from serving the next requests.
            try {
                listener.ready(sdk);
            } catch (RuntimeException e) {
                Log.e(TAG, "A WhenReadyListener failed", e);
            }
        });
    }

    public RegistrationManager getRegistrationManager() {
        return registrationManager;
    }

    public InboxMessageManager getInboxMessageManager() {
        return inboxMessageManager;
    }

    public AnalyticsManager getAnalyticsManager() {
        return analyticsManager;
    }

    /** The SDK's state for logging: {"RegistrationManager": {"current_registration": {...}}}. */
    public JSONObject getSdkState() {
        try {
            JSONObject registration = new JSONObject();
            registration.put("contactKey", registrationManager.getContactKey());
            JSONObject manager = new JSONObject();
            manager.put("current_registration", registration);
            return new JSONObject().put("RegistrationManager", manager);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
