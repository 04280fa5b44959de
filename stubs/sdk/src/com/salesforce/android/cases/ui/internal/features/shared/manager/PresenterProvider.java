// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.ui.internal.features.shared.manager;

import android.content.Context;

import com.salesforce.android.cases.ui.CaseUIClient;
import com.salesforce.android.cases.ui.internal.features.shared.BasePresenter;

/**
 * Makes the presenter of one screen, named by its contract's Presenter type.
 */
public interface PresenterProvider<P extends BasePresenter> {

    Class<? super P> getPresenterType();

    P create(CaseUIClient client, Context applicationContext);
}
