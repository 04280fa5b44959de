// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.ui.internal.features.caselist;

import android.content.Context;

import com.salesforce.android.cases.ui.CaseUIClient;
import com.salesforce.android.cases.ui.internal.features.shared.manager.PresenterProvider;

public class CaseListPresenterProvider implements PresenterProvider<CaseListPresenter> {

    @Override
    public Class<CaseListContract.Presenter> getPresenterType() {
        return CaseListContract.Presenter.class;
    }

    @Override
    public CaseListPresenter create(CaseUIClient client, Context applicationContext) {
        return new CaseListPresenter(client, applicationContext);
    }
}
