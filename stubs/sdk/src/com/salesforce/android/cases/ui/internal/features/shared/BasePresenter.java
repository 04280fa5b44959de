// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.ui.internal.features.shared;

/**
 * A presenter kept by the PresenterManager while its screen is open.
 */
public interface BasePresenter {
    /** Its screen finished: let go of listeners and views. */
    void destroy();
}
