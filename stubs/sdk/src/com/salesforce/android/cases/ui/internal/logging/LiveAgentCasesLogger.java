// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.ui.internal.logging;

import android.content.Context;
import android.util.Log;

import com.salesforce.android.service.common.analytics.ServiceAnalyticsListener;

import java.util.Map;

/**
 * Session log of the case screens: while started (a case screen is in the foreground) it writes
 * the SDK's analytics events to the device log.
 */
public class LiveAgentCasesLogger implements ServiceAnalyticsListener {

    private static final String TAG = "LiveAgentCasesLogger";

    private final String packageName;
    private volatile boolean started;

    LiveAgentCasesLogger(Builder builder) {
        packageName = builder.context.getPackageName();
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    @Override
    public void onServiceAnalyticsEvent(String eventName, Map<String, Object> data) {
        if (started) {
            Log.i(TAG, packageName + " " + eventName + " " + data);
        }
    }

    public static class Builder {
        Context context;

        public Builder with(Context context) {
            this.context = context;
            return this;
        }

        public LiveAgentCasesLogger build() {
            if (context == null) {
                throw new IllegalStateException("A context is required");
            }
            return new LiveAgentCasesLogger(this);
        }
    }
}
