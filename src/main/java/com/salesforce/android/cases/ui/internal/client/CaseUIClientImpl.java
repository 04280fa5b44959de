package com.salesforce.android.cases.ui.internal.client;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.salesforce.android.cases.core.CaseClient;
import com.salesforce.android.cases.core.model.CaseListRecord;
import com.salesforce.android.cases.core.model.ListViewDescribe;
import com.salesforce.android.cases.core.requests.CaseListRequest;
import com.salesforce.android.cases.core.requests.ListViewDescribeRequest;
import com.salesforce.android.cases.core.requests.ListViewRequest;
import com.salesforce.android.cases.ui.CaseUIClient;
import com.salesforce.android.cases.ui.CaseUIConfiguration;
import com.salesforce.android.cases.ui.internal.features.casefeed.CaseFeedActivity;
import com.salesforce.android.cases.ui.internal.features.casefeed.CaseFeedPresenterProvider;
import com.salesforce.android.cases.ui.internal.features.caselist.CaseListActivity;
import com.salesforce.android.cases.ui.internal.features.caselist.CaseListPresenterProvider;
import com.salesforce.android.cases.ui.internal.features.publisher.CasePublisherActivity;
import com.salesforce.android.cases.ui.internal.features.publisher.CasePublisherPresenterProvider;
import com.salesforce.android.cases.ui.internal.features.shared.CasesSdkActivity;
import com.salesforce.android.cases.ui.internal.features.shared.UpdatedCaseNotifier;
import com.salesforce.android.cases.ui.internal.features.shared.manager.PresenterManager;
import com.salesforce.android.cases.ui.internal.logging.LiveAgentCasesLogger;
import com.salesforce.android.service.common.analytics.ServiceAnalytics;
import com.salesforce.android.service.common.http.AuthenticatedUser;
import com.salesforce.android.service.common.utilities.activity.ActivityTracker;
import com.salesforce.android.service.common.utilities.control.Async;
import com.salesforce.android.service.common.utilities.control.BasicAsync;
import com.salesforce.android.service.common.utilities.functional.Function;

import java.util.List;

/**
 * The {@link CaseUIClient} object provides access to the Cases SDK {@link PresenterManager}.
 * The {@link PresenterManager} provides access to individual presenters in the SDK.
 *
 * This also acts as an entry point to launching UI activities from within your application.
 */
public class CaseUIClientImpl implements CaseUIClient {

    private final PresenterManager presenterManager;
    private final CaseClient coreClient;
    private final Context context;
    private final ActivityTracker mActivityTracker;
    private final CaseUIConfiguration configuration;

    private CaseUIClientImpl(Context context, CaseUIConfiguration configuration, CaseClient coreClient, PresenterManager presenterManager) {
        this.context = context;
        this.configuration = configuration;
        this.coreClient = coreClient;
        this.presenterManager = presenterManager;

        mActivityTracker = new ActivityTracker();

        if (context instanceof Application) {
            final LiveAgentCasesLogger liveAgentCasesLogger = new LiveAgentCasesLogger.Builder()
                    .with(context.getApplicationContext())
                    .build();

            ServiceAnalytics.addListener(liveAgentCasesLogger);

            mActivityTracker.register(context.getApplicationContext());

            mActivityTracker.onStart(new ActivityTracker.OnStartListener() {
                @Override
                public void onActivityStart(Activity activity) {
                    if (activity instanceof CasesSdkActivity) {
                        liveAgentCasesLogger.start();
                    }
                }
            });

            mActivityTracker.onStop(new ActivityTracker.OnStopListener() {
                @Override
                public void onActivityStop(Activity activity) {
                    // Stop logging once no SDK activity is in the foreground
                    if (!(mActivityTracker.getForegroundActivity() instanceof CasesSdkActivity)) {
                        liveAgentCasesLogger.stop();
                    }
                }
            });
        }
    }

    /**
     * Creates a {@link CaseUIClientImpl} with default presenters
     *
     * @param context an Android context
     * @param configuration a {@link CaseUIConfiguration}
     * @param coreClient a reference to the {@link CaseClient}
     * @return a new {@link CaseUIClientImpl}
     */
    public static CaseUIClientImpl create(Context context, CaseUIConfiguration configuration, CaseClient coreClient) {
        return new CaseUIClientImpl(context, configuration, coreClient, PresenterManager.create(
                new CasePublisherPresenterProvider(),
                new CaseListPresenterProvider(),
                new CaseFeedPresenterProvider()
        ));
    }


    /**
     * Creates a {@link CaseUIClientImpl} specifying its {@link PresenterManager}
     *
     * @param context an Android context
     * @param configuration a {@link CaseUIConfiguration}
     * @param coreClient a reference to the {@link CaseClient}
     * @param presenterManager a reference to the {@link PresenterManager}
     * @return a new {@link CaseUIClientImpl}
     */
    public static CaseUIClientImpl create(Context context, CaseUIConfiguration configuration, CaseClient coreClient, PresenterManager presenterManager) {
        return new CaseUIClientImpl(context, configuration, coreClient, presenterManager);
    }

    @Override
    public void close() {
        mActivityTracker.unregister();
    }

    @Override
    public void launch(Context updateContext) {
        if (getAuthenticatedUser() != null) {
            launchCaseList(updateContext);
        } else {
            launchCasePublisher(updateContext);
        }
    }

    @Override
    public void launchCaseFeed(Context updateContext, String caseId) {
        CaseFeedActivity.start(updateContext, caseId);
    }

    @Override
    public void launchCaseList(Context updateContext) {
        CaseListActivity.start(updateContext);
    }

    @Override
    public void launchCasePublisher(Context updateContext) {
        CasePublisherActivity.start(updateContext);
    }

    // Configuration Accessors
    public AuthenticatedUser getAuthenticatedUser() {
        return configuration.getCoreConfiguration().getAuthenticatedUser();
    }

    @Override
    public String getCommunityUrl() {
        return configuration.getCoreConfiguration().getCommunityUrl();
    }

    @Override
    public String getCaseListName() {
        return configuration.getCoreConfiguration().getCaseListName();
    }

    @Override
    public String getCreateCaseActionName() {
        return configuration.getCoreConfiguration().getCreateCaseActionName();
    }

    /**
     * Get the total number of unread cases
     *
     * @return {@link Async} so you can react asynchronously to the count values.
     */
    @Override
    public Async<Integer> getTotalUnreadCases() {
        if (getAuthenticatedUser() == null) {
            return BasicAsync.<Integer>immediate(0);
        } else {
            return coreClient
                    .getListViewId(ListViewRequest.create(getCaseListName()))
                    .chain(new GetListViewDescribeFunction());
        }
    }

    @Override
    public void notifyCaseUpdated(String caseId) {
        UpdatedCaseNotifier.notify(context, caseId);
    }

    @Override
    public CaseClient getCoreClient() {
        return coreClient;
    }

    public PresenterManager getPresenterManager() {
        return presenterManager;
    }

    private class GetListViewDescribeFunction implements Function<String, Async<? extends Integer>> {
        @Override
        public Async<? extends Integer> apply(String input) {
            return coreClient.getListViewDescribe(ListViewDescribeRequest.create(input))
                .chain(new GetCaseListFunction());
        }
    }

    private class GetCaseListFunction implements Function<ListViewDescribe, Async<? extends Integer>> {
        @Override
        public Async<? extends Integer> apply(ListViewDescribe input) {
            return coreClient.getCaseList(CaseListRequest.create(input.getFilterCondition())).map(new GetUnreadCountFunction());
        }
    }

    private class GetUnreadCountFunction implements Function<List<CaseListRecord>, Integer> {
        @Override
        public Integer apply(List<CaseListRecord> input) {
            int numUnread = 0;
            for (CaseListRecord caseListRecord : input) {
                if (caseListRecord.isUnread()) {
                    numUnread++;
                }
            }
            return numUnread;
        }
    }
}
