// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.ui;

import android.content.Context;

import com.salesforce.android.cases.core.CaseClient;
import com.salesforce.android.service.common.utilities.control.Async;

/**
 * Opens the case SDK's screens and answers questions about the user's cases.
 */
public interface CaseUIClient {

    void close();

    /** Opens the case list for a signed-in user, else the create-case screen. */
    void launch(Context context);

    void launchCaseFeed(Context context, String caseId);

    void launchCaseList(Context context);

    void launchCasePublisher(Context context);

    String getCommunityUrl();

    String getCaseListName();

    String getCreateCaseActionName();

    Async<Integer> getTotalUnreadCases();

    /** Tells open case screens that the case changed on the server. */
    void notifyCaseUpdated(String caseId);

    CaseClient getCoreClient();
}
