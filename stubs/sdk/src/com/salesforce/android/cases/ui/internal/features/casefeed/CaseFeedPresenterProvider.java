// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.ui.internal.features.casefeed;

import android.content.Context;

import com.salesforce.android.cases.ui.CaseUIClient;
import com.salesforce.android.cases.ui.internal.features.shared.manager.PresenterProvider;

public class CaseFeedPresenterProvider implements PresenterProvider<CaseFeedPresenter> {

    @Override
    public Class<CaseFeedContract.Presenter> getPresenterType() {
        return CaseFeedContract.Presenter.class;
    }

    @Override
    public CaseFeedPresenter create(CaseUIClient client, Context applicationContext) {
        return new CaseFeedPresenter(client);
    }
}
