// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.ui.internal.features.publisher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.salesforce.android.cases.ui.internal.features.shared.BaseActivityDelegate;
import com.salesforce.android.cases.ui.internal.features.shared.CasesSdkActivity;
import com.salesforce.android.cases.ui.internal.utils.ViewUtils;

/**
 * The create-case screen.
 */
public class CasePublisherActivity extends AppCompatActivity implements CasesSdkActivity {

    private final Delegate delegate = new Delegate(this);
    private CasePublisherView view;

    public static void start(Context context) {
        Intent intent = new Intent(context, CasePublisherActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new CasePublisherView(this);
        view.setFragmentManager(getSupportFragmentManager());
        setContentView(view);
        ViewUtils.setStatusBarColor(this);
        delegate.onCreate(savedInstanceState);
    }

    CasePublisherContract.View getView() {
        return view;
    }

    /** Back goes through the presenter, which may ask before discarding the form. */
    @Override
    public void onBackPressed() {
        if (delegate.onBackPressed()) {
            return;
        }
        super.onBackPressed();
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

    static class Delegate extends BaseActivityDelegate<CasePublisherActivity, CasePublisherContract.Presenter>
            implements CasePublisherContract.Presenter.Listener {

        private final CasePublisherActivity activity;
        private CasePublisherContract.Presenter presenter;

        Delegate(CasePublisherActivity activity) {
            super(activity, CasePublisherContract.Presenter.class);
            this.activity = activity;
        }

        @Override
        public void exit() {
            activity.finish();
        }

        @Override
        public boolean onBackPressed() {
            if (presenter == null) {
                return false;
            }
            presenter.handleBack();
            return true;
        }

        @Override
        public void onDestroy() {
            if (presenter != null) {
                presenter.stop();
                presenter.clearListener();
            }
        }

        @Override
        protected void onPresenterCreated(CasePublisherContract.Presenter presenter) {
            this.presenter = presenter;
            presenter.setListener(this);
            presenter.start(activity.getView());
        }
    }
}
