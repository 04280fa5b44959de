// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core;

import com.salesforce.android.cases.core.internal.local.LocalRepository;
import com.salesforce.android.cases.core.internal.operations.OperationFactory;
import com.salesforce.android.cases.core.internal.remote.RemoteRepository;
import com.salesforce.android.cases.core.model.CaseFeedElement;
import com.salesforce.android.cases.core.model.CaseLayoutData;
import com.salesforce.android.cases.core.model.CaseListRecord;
import com.salesforce.android.cases.core.model.CompleteCaseFeed;
import com.salesforce.android.cases.core.model.DefaultValues;
import com.salesforce.android.cases.core.model.ListView;
import com.salesforce.android.cases.core.model.ListViewDescribe;
import com.salesforce.android.cases.core.requests.CaseListRequest;
import com.salesforce.android.cases.core.requests.CompleteCaseFeedRequest;
import com.salesforce.android.cases.core.requests.CreateCaseQuickActionRequest;
import com.salesforce.android.cases.core.requests.CreateCaseRecordRequest;
import com.salesforce.android.cases.core.requests.DefaultValuesRequest;
import com.salesforce.android.cases.core.requests.ListViewDescribeRequest;
import com.salesforce.android.cases.core.requests.ListViewRequest;
import com.salesforce.android.service.common.http.AuthenticatedUser;
import com.salesforce.android.service.common.utilities.control.Async;
import com.salesforce.android.service.common.utilities.functional.Function;

import java.util.Date;
import java.util.List;

/**
 * The case SDK's data operations for one configuration: case list, case feed, comments, creating
 * cases, and the device-side flags (hidden, last read).
 */
public class CaseClient {

    private final CaseConfiguration configuration;
    private final LocalRepository localRepository;
    private final RemoteRepository remoteRepository;
    private final OperationFactory operationFactory;

    CaseClient(CaseConfiguration configuration, LocalRepository localRepository,
               RemoteRepository remoteRepository, OperationFactory operationFactory) {
        this.configuration = configuration;
        this.localRepository = localRepository;
        this.remoteRepository = remoteRepository;
        this.operationFactory = operationFactory;
    }

    public AuthenticatedUser getAuthenticatedUser() {
        return configuration.getAuthenticatedUser();
    }

    public Async<ListView> getListView(ListViewRequest request) {
        return operationFactory.getListView(request, localRepository, remoteRepository).start().getReturnValue();
    }

    public Async<String> getListViewId(ListViewRequest request) {
        return getListView(request).map(new Function<ListView, String>() {
            @Override
            public String apply(ListView listView) {
                return listView.getId();
            }
        });
    }

    public Async<ListViewDescribe> getListViewDescribe(ListViewDescribeRequest request) {
        return operationFactory.getListViewDescribe(request, localRepository, remoteRepository).start().getReturnValue();
    }

    public Async<List<CaseListRecord>> getCaseList(CaseListRequest request) {
        return operationFactory.getCaseList(request, localRepository, remoteRepository, getAuthenticatedUser())
                .start().getReturnValue();
    }

    public Async<CompleteCaseFeed> getCompleteCaseFeed(CompleteCaseFeedRequest request) {
        return operationFactory.getCompleteCaseFeed(request, localRepository, remoteRepository).start().getReturnValue();
    }

    public Async<CaseLayoutData> getCreateCaseLayoutData(CreateCaseQuickActionRequest request) {
        return operationFactory.getCreateCaseLayoutData(request, localRepository, remoteRepository).start().getReturnValue();
    }

    public Async<DefaultValues> getDefaultValues(DefaultValuesRequest request) {
        return operationFactory.getDefaultValues(request, localRepository, remoteRepository).start().getReturnValue();
    }

    public Async<CaseFeedElement> postComment(String communityId, String caseId, String text) {
        return remoteRepository.postComment(communityId, caseId, text);
    }

    public Async<String> createCase(CreateCaseRecordRequest request) {
        return remoteRepository.createCase(request);
    }

    public Async<Void> setCaseHidden(String caseId, boolean hidden) {
        return localRepository.setCaseHidden(caseId, hidden);
    }

    /** Marks the case's feed as read up to now. */
    public Async<Void> markCaseRead(String caseId) {
        return localRepository.setCaseLastReadDate(caseId, new Date());
    }
}
