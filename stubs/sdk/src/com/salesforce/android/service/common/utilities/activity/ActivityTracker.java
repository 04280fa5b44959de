// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.service.common.utilities.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Follows the application's activities and reports when one starts or stops.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    public interface OnStartListener {
        void onActivityStart(Activity activity);
    }

    public interface OnStopListener {
        void onActivityStop(Activity activity);
    }

    private Application application;
    private WeakReference<Activity> foregroundActivity = new WeakReference<>(null);
    private OnStartListener onStartListener;
    private OnStopListener onStopListener;

    public void register(Context context) {
        unregister();
        application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(this);
    }

    public void unregister() {
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(this);
            application = null;
        }
    }

    public ActivityTracker onStart(OnStartListener listener) {
        onStartListener = listener;
        return this;
    }

    public ActivityTracker onStop(OnStopListener listener) {
        onStopListener = listener;
        return this;
    }

    /** The activity started last and not stopped since, or null. */
    public Activity getForegroundActivity() {
        return foregroundActivity.get();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        foregroundActivity = new WeakReference<>(activity);
        if (onStartListener != null) {
            onStartListener.onActivityStart(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (foregroundActivity.get() == activity) {
            foregroundActivity = new WeakReference<>(null);
        }
        if (onStopListener != null) {
            onStopListener.onActivityStop(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
