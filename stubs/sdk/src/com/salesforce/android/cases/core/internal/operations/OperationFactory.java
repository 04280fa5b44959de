// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.internal.operations;

import com.salesforce.android.cases.core.internal.local.LocalRepository;
import com.salesforce.android.cases.core.internal.remote.RemoteRepository;
import com.salesforce.android.cases.core.model.CaseDetailRecord;
import com.salesforce.android.cases.core.model.CaseFeed;
import com.salesforce.android.cases.core.model.CaseLayoutData;
import com.salesforce.android.cases.core.model.CaseListRecord;
import com.salesforce.android.cases.core.model.Community;
import com.salesforce.android.cases.core.model.CompleteCaseFeed;
import com.salesforce.android.cases.core.model.DefaultValues;
import com.salesforce.android.cases.core.model.ListView;
import com.salesforce.android.cases.core.model.ListViewDescribe;
import com.salesforce.android.cases.core.requests.CaseDetailRequest;
import com.salesforce.android.cases.core.requests.CaseFeedRequest;
import com.salesforce.android.cases.core.requests.CaseListRequest;
import com.salesforce.android.cases.core.requests.CommunitiesListRequest;
import com.salesforce.android.cases.core.requests.CompleteCaseFeedRequest;
import com.salesforce.android.cases.core.requests.CreateCaseQuickActionRequest;
import com.salesforce.android.cases.core.requests.DefaultValuesRequest;
import com.salesforce.android.cases.core.requests.ListViewDescribeRequest;
import com.salesforce.android.cases.core.requests.ListViewRequest;
import com.salesforce.android.service.common.fetchsave.internal.operations.FetchSaveOp;
import com.salesforce.android.service.common.http.AuthenticatedUser;

import java.util.List;

/**
 * Makes the case operations (a seam for tests).
 */
public class OperationFactory {

    public FetchSaveOp<CommunitiesListRequest, List<Community>> getCommunityList(
            CommunitiesListRequest request, LocalRepository local, RemoteRepository remote) {
        return new GetCommunitiesListOp(request, local, remote);
    }

    public FetchSaveOp<CaseDetailRequest, CaseDetailRecord> getCaseDetail(
            CaseDetailRequest request, LocalRepository local, RemoteRepository remote) {
        return new GetCaseDetailOp(request, local, remote);
    }

    public FetchSaveOp<DefaultValuesRequest, DefaultValues> getDefaultValues(
            DefaultValuesRequest request, LocalRepository local, RemoteRepository remote) {
        return new GetDefaultValuesOp(request, local, remote);
    }

    public FetchSaveOp<CreateCaseQuickActionRequest, CaseLayoutData> getCreateCaseLayoutData(
            CreateCaseQuickActionRequest request, LocalRepository local, RemoteRepository remote) {
        return new GetCreateCaseLayoutDataOp(request, local, remote);
    }

    public FetchSaveOp<CaseFeedRequest, CaseFeed> getCaseFeed(
            CaseFeedRequest request, LocalRepository local, RemoteRepository remote) {
        return new GetCaseFeedOp(request, local, remote);
    }

    public FetchSaveOp<CaseListRequest, List<CaseListRecord>> getCaseList(
            CaseListRequest request, LocalRepository local, RemoteRepository remote, AuthenticatedUser user) {
        return new GetCaseListOp(request, local, remote, user);
    }

    public FetchSaveOp<ListViewRequest, ListView> getListView(
            ListViewRequest request, LocalRepository local, RemoteRepository remote) {
        return new GetListViewOp(request, local, remote);
    }

    public FetchSaveOp<ListViewDescribeRequest, ListViewDescribe> getListViewDescribe(
            ListViewDescribeRequest request, LocalRepository local, RemoteRepository remote) {
        return new GetListViewDescribeOp(request, local, remote);
    }

    public MultipartOperation<CompleteCaseFeed> getCompleteCaseFeed(
            CompleteCaseFeedRequest request, LocalRepository local, RemoteRepository remote) {
        return new GetCompleteCaseFeedOp(request, local, remote, this);
    }
}
