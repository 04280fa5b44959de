// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.ui.internal.features.shared;

import android.app.Activity;
import android.os.Bundle;

import com.salesforce.android.cases.ui.CaseUI;
import com.salesforce.android.cases.ui.CaseUIClient;
import com.salesforce.android.cases.ui.internal.client.CaseUIClientImpl;
import com.salesforce.android.cases.ui.internal.features.shared.manager.PresenterManager;
import com.salesforce.android.service.common.utilities.control.Async;

/**
 * Ties a screen's presenter to its activity: gets it from the UI client's PresenterManager on
 * create (at once, since the client exists while the SDK's screens are open) and lets it go when
 * the activity finishes. Without a configured CaseUI the activity closes.
 */
public abstract class BaseActivityDelegate<A extends Activity, P> {

    private final A activity;
    private final Class<P> presenterType;
    private PresenterManager presenterManager;

    protected BaseActivityDelegate(A activity, Class<P> presenterType) {
        this.activity = activity;
        this.presenterType = presenterType;
    }

    public void onCreate(Bundle savedInstanceState) {
        CaseUI.with(activity).uiClient()
                .onResult(new Async.ResultHandler<CaseUIClient>() {
                    @Override
                    public void handleResult(Async<?> operation, CaseUIClient client) {
                        presenterManager = ((CaseUIClientImpl) client).getPresenterManager();
                        onPresenterCreated(presenterManager.getPresenter(presenterType, client, activity));
                    }
                })
                .onError(new Async.ErrorHandler() {
                    @Override
                    public void handleError(Async<?> operation, Throwable throwable) {
                        activity.finish();
                    }
                });
    }

    /** The presenter is kept by the PresenterManager, so there is no state to save. */
    public void onSaveInstanceState(Bundle outState) {
    }

    /** The activity is finishing: its presenter is let go. */
    public void finish() {
        if (presenterManager != null) {
            presenterManager.release(presenterType);
            presenterManager = null;
        }
    }

    public void onDestroy() {
    }

    /** True when the back press was handled here. */
    public boolean onBackPressed() {
        return false;
    }

    protected abstract void onPresenterCreated(P presenter);
}
