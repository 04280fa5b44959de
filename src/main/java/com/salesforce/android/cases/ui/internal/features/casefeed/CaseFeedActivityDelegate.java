/*
 * Ties the case feed presenter to the activity's lifecycle. When the base delegate hands over the
 * presenter, this class registers itself as the presenter's listener and starts it with the
 * activity's view. Back presses are forwarded to the presenter, and the listener is cleared on
 * destroy. When the presenter asks to exit, the activity is finished.
 */
package com.salesforce.android.cases.ui.internal.features.casefeed;

import com.salesforce.android.cases.ui.internal.features.shared.BaseActivityDelegate;

/**
 * Ties the Presenter to the lifecycle of the CaseFeedActivity.
 */
/* package */ class CaseFeedActivityDelegate
        extends BaseActivityDelegate<CaseFeedActivity, CaseFeedContract.Presenter>
        implements CaseFeedContract.Presenter.Listener {

    private CaseFeedContract.Presenter presenter;
    private CaseFeedActivity activity;

    /* package */ CaseFeedActivityDelegate(CaseFeedActivity activity) {
        super(activity, CaseFeedContract.Presenter.class);
        this.activity = activity;
    }

    @Override
    public void exit() {
        activity.finish();
    }

    @Override
    public boolean onBackPressed() {
        // Let the presenter handle back; the default back handling still runs
        if (presenter != null) {
            presenter.handleBack();
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // The presenter stays null until onPresenterCreated runs, so both this guard and the one
        // in onBackPressed avoid dereferencing it too early.
        if (presenter != null) {
            presenter.clearListener();
        }
    }

    @Override
    protected void onPresenterCreated(CaseFeedContract.Presenter presenter) {
        this.presenter = presenter;
        presenter.setListener(this);
        presenter.start(activity.getView());
    }
}
