// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.ui.internal.features.shared;

/**
 * Marks the activities of the case SDK.
 */
public interface CasesSdkActivity {
}
