// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.ui.internal.features.publisher;

import android.content.Context;

import com.salesforce.android.cases.ui.CaseUIClient;
import com.salesforce.android.cases.ui.internal.features.shared.manager.PresenterProvider;

public class CasePublisherPresenterProvider implements PresenterProvider<CasePublisherPresenter> {

    @Override
    public Class<CasePublisherContract.Presenter> getPresenterType() {
        return CasePublisherContract.Presenter.class;
    }

    @Override
    public CasePublisherPresenter create(CaseUIClient client, Context applicationContext) {
        return new CasePublisherPresenter(client, applicationContext);
    }
}
