// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.ui.internal.features.caselist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.salesforce.android.cases.ui.internal.features.shared.BaseActivityDelegate;
import com.salesforce.android.cases.ui.internal.features.shared.CasesSdkActivity;
import com.salesforce.android.cases.ui.internal.utils.ViewUtils;

/**
 * The case list screen.
 */
public class CaseListActivity extends AppCompatActivity implements CasesSdkActivity {

    private final Delegate delegate = new Delegate(this);
    private CaseListView view;

    public static void start(Context context) {
        Intent intent = new Intent(context, CaseListActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new CaseListView(this);
        setContentView(view);
        ViewUtils.setStatusBarColor(this);
        delegate.onCreate(savedInstanceState);
    }

    CaseListContract.View getView() {
        return view;
    }

    @Override
    public void finish() {
        super.finish();
        delegate.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        delegate.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        delegate.onSaveInstanceState(outState);
    }

    static class Delegate extends BaseActivityDelegate<CaseListActivity, CaseListContract.Presenter>
            implements CaseListContract.Presenter.Listener {

        private final CaseListActivity activity;
        private CaseListContract.Presenter presenter;

        Delegate(CaseListActivity activity) {
            super(activity, CaseListContract.Presenter.class);
            this.activity = activity;
        }

        @Override
        public void exit() {
            activity.finish();
        }

        @Override
        public void onDestroy() {
            if (presenter != null) {
                presenter.clearListener();
            }
        }

        @Override
        protected void onPresenterCreated(CaseListContract.Presenter presenter) {
            this.presenter = presenter;
            presenter.setListener(this);
            presenter.start(activity.getView());
        }
    }
}
