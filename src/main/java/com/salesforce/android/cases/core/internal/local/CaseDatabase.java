/*
 * Serves the local repository from a DatabaseService. Each getter wraps one operation object in a
 * DatabaseReadJob, and each setter wraps one in a DatabaseWriteJob. The job is submitted to the
 * service, and the returned Async carries the read value, or only completion for writes. The
 * Builder must be given a context, and it builds a user-scoped service with CaseDatabaseHelper
 * unless a service was injected. storeCommunityId writes nothing, and the getCaseList, setCaseList
 * and setCommunities requests are not passed on to their operations.
 */
package com.salesforce.android.cases.core.internal.local;

import android.content.Context;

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
import com.salesforce.android.database.DatabaseReadJob;
import com.salesforce.android.database.DatabaseService;
import com.salesforce.android.database.DatabaseWriteJob;
import com.salesforce.android.service.common.http.AuthenticatedUser;
import com.salesforce.android.service.common.utilities.control.Async;
import com.salesforce.android.service.common.utilities.control.BasicAsync;
import com.salesforce.android.service.common.utilities.validation.Arguments;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class CaseDatabase implements LocalRepository {

    /**
     * This is the only state the class holds, and every job is submitted to it, so all reads,
     * writes and clearCache go through the same service.
     */
    private final DatabaseService databaseService;

    /**
     * Collects the inputs for build. The fields are package-private, and databaseService has no
     * public setter, so only code in this package can inject a ready-made service.
     */
    public static class Builder {
        Context context;
        AuthenticatedUser authUser;
        DatabaseService databaseService;

        public Builder with(Context context) {
            this.context = context;
            return this;
        }

        public Builder forUser(AuthenticatedUser authUser) {
            this.authUser = authUser;
            return this;
        }

        Builder databaseService(DatabaseService databaseService) {
            this.databaseService = databaseService;
            return this;
        }

        public CaseDatabase build() {
            // The context is checked first and on every build, even when an injected service means
            // the context would otherwise go unused.
            Arguments.checkNotNull(context);
            // A builder without forUser passes a null user id on to DatabaseService.
            String userId = null == authUser ? null : authUser.getUserId();
            // An injected service is used as it is, so the context and user given to this builder
            // do not shape it.
            if (null == databaseService) {
                databaseService = DatabaseService.builder()
                        .with(context)
                        .forUser(userId)
                        .databaseHelper(new CaseDatabaseHelper())
                        .build();
            }

            // The constructor keeps only the service, so the context and user matter only while
            // the service is being built here.
            return new CaseDatabase(this);
        }
    }

    private CaseDatabase(Builder builder) {
        this.databaseService = builder.databaseService;
    }

    @Override
    public void clearCache() {
        // Clears data for whichever user the service was bound to when it was built, not for a
        // user chosen at call time.
        this.databaseService.clearCacheForCurrentUser();
    }

    @Override
    public Async<CaseDetailRecord> getCaseDetail(CaseDetailRequest request) {
        // builder(Class) fixes the job's result type, so the Async delivers whatever
        // CaseDetailRecord the ReadCaseDetail operation produces for this request.
        return DatabaseReadJob.builder(CaseDetailRecord.class)
                .addOperation(new CaseOperation.ReadCaseDetail(request))
                .submit(databaseService);
    }

    @Override
    public Async<CaseFeed> getCaseFeed(CaseFeedRequest request) {
        return DatabaseReadJob.builder(CaseFeed.class)
                .addOperation(new CaseOperation.ReadCaseFeed(request))
                .submit(databaseService);
    }

    @Override
    public Async<Map<String, Boolean>> getCaseHiddenStatus() {
        // The diamond Builder has no class argument, so its result type is inferred from the
        // method's return type, here Map<String, Boolean>.
        return new DatabaseReadJob.Builder<>()
                .addOperation(new CaseOperation.ReadCaseHiddenStatus())
                .submit(databaseService);
    }

    @Override
    public Async<Map<String, Date>> getCaseLastReadDates() {
        return new DatabaseReadJob.Builder<>()
                .addOperation(new CaseOperation.ReadCaseLastReadDates())
                .submit(databaseService);
    }

    @Override
    public Async<CaseLayoutData> getCaseLayoutData(CreateCaseQuickActionRequest request) {
        return DatabaseReadJob.builder(CaseLayoutData.class)
                .addOperation(new CaseLayoutOperation.ReadCaseLayout(request))
                .submit(databaseService);
    }

    @Override
    public Async<List<CaseListRecord>> getCaseList(CaseListRequest request) {
        // The request is not handed to ReadCaseList, so every CaseListRequest reads back the same
        // stored list whatever its parameters.
        return new DatabaseReadJob.Builder<>()
                .addOperation(new CaseOperation.ReadCaseList())
                .submit(databaseService);
    }

    @Override
    public Async<List<Community>> getCommunities() {
        return new DatabaseReadJob.Builder<>()
                .addOperation(new CommunityOperation.ReadCommunities())
                .submit(databaseService);
    }

    @Override
    public Async<String> getCommunityId(CommunityIdRequest request) {
        // The id read here comes from whatever GetCommunityId finds in storage, since
        // storeCommunityId below saves nothing.
        return DatabaseReadJob.builder(String.class)
                .addOperation(new CommunityOperation.GetCommunityId(request))
                .submit(databaseService);
    }

    @Override
    public Async<DefaultValues> getDefaultValues(DefaultValuesRequest request) {
        return DatabaseReadJob.builder(DefaultValues.class)
                .addOperation(new CaseLayoutOperation.ReadCaseLayoutDefaultValues(request))
                .submit(databaseService);
    }

    @Override
    public Async<ListViewDescribe> getListViewDescribe(ListViewDescribeRequest request) {
        return DatabaseReadJob.builder(ListViewDescribe.class)
                .addOperation(new ListViewOperation.ReadListViewDescribe(request))
                .submit(databaseService);
    }

    @Override
    public Async<String> getListViewId(ListViewRequest request) {
        return DatabaseReadJob.builder(String.class)
                .addOperation(new ListViewOperation.ReadListViewId(request))
                .submit(databaseService);
    }

    @Override
    public Async<String> getListViewLabel(ListViewRequest request) {
        return DatabaseReadJob.builder(String.class)
                .addOperation(new ListViewOperation.ReadListViewLabel(request))
                .submit(databaseService);
    }

    @Override
    public Async<Void> setCaseDetail(CaseDetailRequest request, CaseDetailRecord caseDetail) {
        // Write jobs return Async<Void>, so callers learn only that the operation finished or
        // failed, never a value.
        return new DatabaseWriteJob.Builder()
                .addOperation(new CaseOperation.WriteCaseDetail(request, caseDetail))
                .submit(databaseService);
    }

    @Override
    public Async<Void> setCaseFeed(CaseFeedRequest request, CaseFeed caseFeed) {
        return new DatabaseWriteJob.Builder()
                .addOperation(new CaseOperation.WriteCaseFeed(request, caseFeed))
                .submit(databaseService);
    }

    @Override
    public Async<Void> setCaseHidden(String caseId, boolean isHidden) {
        // The hidden flag is keyed by case id alone, and getCaseHiddenStatus reads all such flags
        // back as one map.
        return new DatabaseWriteJob.Builder()
                .addOperation(new CaseOperation.WriteCaseHiddenStatus(caseId, isHidden))
                .submit(databaseService);
    }

    @Override
    public Async<Void> setCaseLastReadDate(String caseId, Date lastReadDate) {
        // Like the hidden flag, the last read date is stored per case id, and getCaseLastReadDates
        // returns every stored date as one map.
        return new DatabaseWriteJob.Builder()
                .addOperation(new CaseOperation.WriteCaseLastReadDate(caseId, lastReadDate))
                .submit(databaseService);
    }

    @Override
    public Async<Void> setCaseLayoutData(CreateCaseQuickActionRequest request, CaseLayoutData caseCreateViewData) {
        return new DatabaseWriteJob.Builder()
                .addOperation(new CaseLayoutOperation.WriteCaseLayout(request, caseCreateViewData))
                .submit(databaseService);
    }

    @Override
    public Async<Void> setCaseList(CaseListRequest request, List<CaseListRecord> cases) {
        // Only the cases are passed on, matching getCaseList, which also reads without the
        // request.
        return new DatabaseWriteJob.Builder()
                .addOperation(new CaseOperation.WriteCaseList(cases))
                .submit(databaseService);
    }

    @Override
    public Async<Void> setCommunities(CommunitiesListRequest request, List<Community> communities) {
        // As with the case list, the request is dropped, and getCommunities reads the stored list
        // back without any request.
        return new DatabaseWriteJob.Builder()
                .addOperation(new CommunityOperation.WriteCommunities(communities))
                .submit(databaseService);
    }

    @Override
    public Async<Void> setDefaultValues(DefaultValuesRequest request, DefaultValues defaultValues) {
        return new DatabaseWriteJob.Builder()
                .addOperation(new CaseLayoutOperation.WriteCaseLayoutDefaultValues(request, defaultValues))
                .submit(databaseService);
    }

    @Override
    public Async<Void> setListViewDescribe(ListViewDescribeRequest request, ListViewDescribe listViewDescribe) {
        return new DatabaseWriteJob.Builder()
                .addOperation(new ListViewOperation.WriteListViewDescribe(request, listViewDescribe))
                .submit(databaseService);
    }

    /**
     * An already completed Async is returned, so callers chaining on it carry on at once, though
     * no value has been kept for getCommunityId to read.
     */
    @Override
    public Async<Void> storeCommunityId(CommunityIdRequest request, String communityId) {
        // The community id is not stored in the database
        return BasicAsync.immediate();
    }

    @Override
    public Async<Void> storeListViewId(ListViewRequest request, String listViewId) {
        // The id is stored under this request, and getListViewId reads it back through
        // ListViewOperation.ReadListViewId with a request of the same kind.
        return new DatabaseWriteJob.Builder()
                .addOperation(new ListViewOperation.WriteListViewId(request, listViewId))
                .submit(databaseService);
    }

    @Override
    public Async<Void> storeListViewLabel(ListViewRequest request, String listViewLabel) {
        // Stored the same way as the list view id, and read back by getListViewLabel.
        return new DatabaseWriteJob.Builder()
                .addOperation(new ListViewOperation.WriteListViewLabel(request, listViewLabel))
                .submit(databaseService);
    }
}
