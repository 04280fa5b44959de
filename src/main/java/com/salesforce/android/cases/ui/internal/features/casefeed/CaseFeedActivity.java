package com.salesforce.android.cases.ui.internal.features.casefeed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.salesforce.android.cases.R;
import com.salesforce.android.cases.ui.internal.features.shared.CasesSdkActivity;
import com.salesforce.android.cases.ui.internal.utils.ViewUtils;

/**
 * An Activity wrapped by CaseFeedActivityDelegate
 * <p>
 * The {EXTRA_CASE_ID} is used to set which CaseFeed will be shown
 */
public class CaseFeedActivity extends AppCompatActivity implements CasesSdkActivity {

    public static final String EXTRA_CASE_ID = "EXTRA_CASE_ID";
    /**
     * Built during field initialization with this activity, so the delegate exists before any
     * lifecycle callback reaches it.
     */
    private CaseFeedActivityDelegate delegate = new CaseFeedActivityDelegate(this);

    private CaseFeedContract.View view;

    /**
     * Starts the CaseFeedActivity
     *
     * @param context The context to start the activity from
     * @param caseId  The id of the case to be viewed
     */
    public static void start(Context context, String caseId) {
        final Intent intent = new Intent(context, CaseFeedActivity.class);
        intent.putExtra(EXTRA_CASE_ID, caseId);
        context.startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
        delegate.finish();
    }

    public CaseFeedContract.View getView() {
        return view;
    }

    /**
     * Lets the delegate handle the back click before calling super functionality.
     */
    @Override
    public void onBackPressed() {
        // A true result from the delegate consumes the event and skips the default back handling.
        if (delegate.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_case_feed);

        ViewUtils.setStatusBarColor(this);

        // The layout's case_feed_view must implement CaseFeedContract.View, or this cast throws
        // ClassCastException. It is assigned before delegate.onCreate because the delegate hands
        // getView() to the presenter.
        view = (CaseFeedContract.View) findViewById(R.id.case_feed_view);

        delegate.onCreate(savedInstanceState);

        // Runs after the delegate's onCreate. setCaseId throws IllegalStateException when the view
        // has no presenter yet or the extra is missing.
        view.setCaseId(getIntent().getStringExtra(EXTRA_CASE_ID));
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
}
