// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.service.common.analytics;

import java.util.Map;

public interface ServiceAnalyticsListener {
    void onServiceAnalyticsEvent(String eventName, Map<String, Object> data);
}
