// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.internal.local;

import com.salesforce.android.cases.core.model.CaseDetailRecord;
import com.salesforce.android.cases.core.model.CaseFeed;
import com.salesforce.android.cases.core.model.CaseLayoutData;
import com.salesforce.android.cases.core.model.CaseListRecord;
import com.salesforce.android.cases.core.model.Community;
import com.salesforce.android.cases.core.model.DefaultValues;
import com.salesforce.android.cases.core.model.ListViewDescribe;
import com.salesforce.android.cases.core.requests.CaseDetailRequest;
import com.salesforce.android.cases.core.requests.CaseFeedRequest;
import com.salesforce.android.cases.core.requests.CaseListRequest;
import com.salesforce.android.cases.core.requests.CommunitiesListRequest;
import com.salesforce.android.cases.core.requests.CommunityIdRequest;
import com.salesforce.android.cases.core.requests.CreateCaseQuickActionRequest;
import com.salesforce.android.cases.core.requests.DefaultValuesRequest;
import com.salesforce.android.cases.core.requests.ListViewDescribeRequest;
import com.salesforce.android.cases.core.requests.ListViewRequest;
import com.salesforce.android.service.common.utilities.control.Async;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The device-side store of the case SDK. A read completes without a result when nothing is
 * stored.
 */
public interface LocalRepository {

    void clearCache();

    Async<CaseDetailRecord> getCaseDetail(CaseDetailRequest request);

    Async<CaseFeed> getCaseFeed(CaseFeedRequest request);

    Async<Map<String, Boolean>> getCaseHiddenStatus();

    Async<Map<String, Date>> getCaseLastReadDates();

    Async<CaseLayoutData> getCaseLayoutData(CreateCaseQuickActionRequest request);

    Async<List<CaseListRecord>> getCaseList(CaseListRequest request);

    Async<List<Community>> getCommunities();

    Async<String> getCommunityId(CommunityIdRequest request);

    Async<DefaultValues> getDefaultValues(DefaultValuesRequest request);

    Async<ListViewDescribe> getListViewDescribe(ListViewDescribeRequest request);

    Async<String> getListViewId(ListViewRequest request);

    Async<String> getListViewLabel(ListViewRequest request);

    Async<Void> setCaseDetail(CaseDetailRequest request, CaseDetailRecord caseDetail);

    Async<Void> setCaseFeed(CaseFeedRequest request, CaseFeed caseFeed);

    Async<Void> setCaseHidden(String caseId, boolean isHidden);

    Async<Void> setCaseLastReadDate(String caseId, Date lastReadDate);

    Async<Void> setCaseLayoutData(CreateCaseQuickActionRequest request, CaseLayoutData caseCreateViewData);

    Async<Void> setCaseList(CaseListRequest request, List<CaseListRecord> cases);

    Async<Void> setCommunities(CommunitiesListRequest request, List<Community> communities);

    Async<Void> setDefaultValues(DefaultValuesRequest request, DefaultValues defaultValues);

    Async<Void> setListViewDescribe(ListViewDescribeRequest request, ListViewDescribe listViewDescribe);

    Async<Void> storeCommunityId(CommunityIdRequest request, String communityId);

    Async<Void> storeListViewId(ListViewRequest request, String listViewId);

    Async<Void> storeListViewLabel(ListViewRequest request, String listViewLabel);
}
