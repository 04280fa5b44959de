/*
 * Assembles a complete case feed from four loads started one after another without waiting: the
 * community list, the case's detail record, the default values for a quick action, and the
 * create-case layout data for that action. Each load is an operation from the OperationFactory,
 * started at once. Its Async gets a handler that writes into one shared CompleteCaseFeedModel and
 * is registered with the multipart base through addAsync. Completion and the final result are both
 * read from that model, and nothing here orders the four loads.
 */
package com.salesforce.android.cases.core.internal.operations;

import com.salesforce.android.cases.core.internal.local.LocalRepository;
import com.salesforce.android.cases.core.internal.model.CompleteCaseFeedModel;
import com.salesforce.android.cases.core.internal.operations.resulthandlers.CreateCaseQuickActionHandler;
import com.salesforce.android.cases.core.internal.operations.resulthandlers.DefaultValuesHandler;
import com.salesforce.android.cases.core.internal.operations.resulthandlers.GetCaseDetailHandler;
import com.salesforce.android.cases.core.internal.operations.resulthandlers.GetCommunitiesResultsHandler;
import com.salesforce.android.cases.core.internal.remote.RemoteRepository;
import com.salesforce.android.cases.core.model.CaseDetailRecord;
import com.salesforce.android.cases.core.model.CaseLayoutData;
import com.salesforce.android.cases.core.model.Community;
import com.salesforce.android.cases.core.model.CompleteCaseFeed;
import com.salesforce.android.cases.core.model.DefaultValues;
import com.salesforce.android.cases.core.requests.CaseDetailRequest;
import com.salesforce.android.cases.core.requests.CommunitiesListRequest;
import com.salesforce.android.cases.core.requests.CompleteCaseFeedRequest;
import com.salesforce.android.cases.core.requests.CreateCaseQuickActionRequest;
import com.salesforce.android.cases.core.requests.DefaultValuesRequest;
import com.salesforce.android.service.common.utilities.control.Async;

import java.util.List;

public class GetCompleteCaseFeedOp extends MultipartOperation<CompleteCaseFeed> {

    /**
     * Created fresh for each operation and shared by every handler, so all partial results meet
     * here. isModelComplete and getResult only read it.
     */
    private final CompleteCaseFeedModel mResultModel;
    private final LocalRepository mLocalRepository;
    private final RemoteRepository mRemoteRepository;
    private final OperationFactory mOperationFactory;
    private final CompleteCaseFeedRequest mRequest;

    /**
     * Nothing is started here; the sub-operations are created only when startTasks runs.
     */
    public GetCompleteCaseFeedOp(CompleteCaseFeedRequest request, LocalRepository localRepository,
                                 RemoteRepository remoteRepository, OperationFactory operationFactory) {
        mRequest = request;
        mOperationFactory = operationFactory;
        mResultModel = new CompleteCaseFeedModel();
        mLocalRepository = localRepository;
        mRemoteRepository = remoteRepository;
    }

    @Override
    boolean isModelComplete() {
        return mResultModel.isComplete();
    }

    @Override
    public void startTasks() {
        // The three cache flags are read once and copied unchanged into every sub-request, so all
        // four loads follow the caching policy of the complete-feed request.
        boolean cacheResults = mRequest.cacheResults();
        boolean useCachedResults = mRequest.returnCachedResults();
        boolean returnIntermediateResults = mRequest.returnIntermediateResults();

        // The Async comes from starting the operation the factory returns. The handler and
        // addAsync then both attach to that Async.
        Async<List<Community>> getCommunities = mOperationFactory.getCommunityList(
                new CommunitiesListRequest.CommunitiesListRequestBuilder()
                        .cacheResults(cacheResults)
                        .returnCachedResults(useCachedResults)
                        .returnIntermediateResults(returnIntermediateResults)
                        .build(),
                mLocalRepository, mRemoteRepository).start().getReturnValue();
        // Unlike the other three handlers, this one receives the request, the factory and both
        // repositories besides the shared model.
        getCommunities.addHandler(new GetCommunitiesResultsHandler(
                this, mRequest, mResultModel, mOperationFactory, mLocalRepository, mRemoteRepository));
        addAsync(getCommunities);


        // Only this load is keyed by the case id; the default-values and layout loads are keyed by
        // the quick action name.
        Async<CaseDetailRecord> caseDetail = mOperationFactory.getCaseDetail(
                new CaseDetailRequest.CaseDetailRequestBuilder(mRequest.getCaseId())
                        .cacheResults(cacheResults)
                        .returnCachedResults(useCachedResults)
                        .returnIntermediateResults(returnIntermediateResults)
                        .build(),
                mLocalRepository, mRemoteRepository).start().getReturnValue();
        caseDetail.addHandler(new GetCaseDetailHandler(this, mResultModel));
        addAsync(caseDetail);

        Async<DefaultValues> defaultValues = mOperationFactory.getDefaultValues(
                new DefaultValuesRequest.DefaultValuesRequestBuilder(mRequest.getQuickActionName())
                        .cacheResults(cacheResults)
                        .returnCachedResults(useCachedResults)
                        .returnIntermediateResults(returnIntermediateResults)
                        .build(),
                mLocalRepository, mRemoteRepository).start().getReturnValue();
        defaultValues.addHandler(new DefaultValuesHandler(this, mResultModel));
        addAsync(defaultValues);

        Async<CaseLayoutData> caseLayoutData = mOperationFactory.getCreateCaseLayoutData(
                new CreateCaseQuickActionRequest.CreateCaseQuickActionRequestBuilder(mRequest.getQuickActionName())
                        .cacheResults(cacheResults)
                        .returnCachedResults(useCachedResults)
                        .returnIntermediateResults(returnIntermediateResults)
                        .build(),
                mLocalRepository, mRemoteRepository).start().getReturnValue();
        caseLayoutData.addHandler(new CreateCaseQuickActionHandler(this, mResultModel));
        addAsync(caseLayoutData);
    }

    @Override
    CompleteCaseFeed getResult() {
        // Returns whatever the model holds at that moment; readiness is judged separately through
        // isModelComplete.
        return mResultModel.getResult();
    }

}
