// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.service.common.analytics;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the SDK's analytics events to the registered listeners.
 */
public final class ServiceAnalytics {

    private static final CopyOnWriteArrayList<ServiceAnalyticsListener> LISTENERS = new CopyOnWriteArrayList<>();

    private ServiceAnalytics() {
    }

    public static void addListener(ServiceAnalyticsListener listener) {
        LISTENERS.addIfAbsent(listener);
    }

    public static void emit(String eventName, Map<String, Object> data) {
        for (ServiceAnalyticsListener listener : LISTENERS) {
            listener.onServiceAnalyticsEvent(eventName, data);
        }
    }
}
