// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.internal.operations.resulthandlers;

import com.salesforce.android.cases.core.internal.local.LocalRepository;
import com.salesforce.android.cases.core.internal.model.CompleteCaseFeedModel;
import com.salesforce.android.cases.core.internal.operations.MultipartOperation;
import com.salesforce.android.cases.core.internal.operations.OperationFactory;
import com.salesforce.android.cases.core.internal.remote.RemoteRepository;
import com.salesforce.android.cases.core.model.CaseFeed;
import com.salesforce.android.cases.core.model.Community;
import com.salesforce.android.cases.core.requests.CaseFeedRequest;
import com.salesforce.android.cases.core.requests.CompleteCaseFeedRequest;
import com.salesforce.android.service.common.utilities.control.Async;

import java.util.List;

/**
 * Finds the id of the community whose site URL is the request's, then fetches the case's feed in
 * that community and puts it into the model.
 */
public class GetCommunitiesResultsHandler implements Async.Handler<List<Community>> {

    private final MultipartOperation<?> operation;
    private final CompleteCaseFeedRequest request;
    private final CompleteCaseFeedModel model;
    private final OperationFactory operationFactory;
    private final LocalRepository localRepository;
    private final RemoteRepository remoteRepository;
    private String communityId;

    public GetCommunitiesResultsHandler(MultipartOperation<?> operation, CompleteCaseFeedRequest request,
                                        CompleteCaseFeedModel model, OperationFactory operationFactory,
                                        LocalRepository localRepository, RemoteRepository remoteRepository) {
        this.operation = operation;
        this.request = request;
        this.model = model;
        this.operationFactory = operationFactory;
        this.localRepository = localRepository;
        this.remoteRepository = remoteRepository;
    }

    @Override
    public void handleResult(Async<?> async, List<Community> communities) {
        String foundId = null;
        for (Community community : communities) {
            if (request.getCommunityUrl().equals(community.getSiteUrl())) {
                foundId = community.getId();
                break;
            }
        }
        if (foundId == null) {
            operation.onError(new IllegalStateException("No community has the site URL " + request.getCommunityUrl()));
            return;
        }
        // A cached list and then a fresh one name the same community: its feed is fetched once.
        if (foundId.equals(communityId)) {
            return;
        }
        communityId = foundId;
        final String feedCommunityId = foundId;
        Async<CaseFeed> caseFeed = operationFactory.getCaseFeed(
                new CaseFeedRequest.CaseFeedRequestBuilder(feedCommunityId, request.getCaseId())
                        .cacheResults(request.cacheResults())
                        .returnCachedResults(request.returnCachedResults())
                        .returnIntermediateResults(request.returnIntermediateResults())
                        .build(),
                localRepository, remoteRepository).start().getReturnValue();
        caseFeed.addHandler(new ModelResultHandler<CaseFeed>(operation, model) {
            @Override
            void fill(CompleteCaseFeedModel model, CaseFeed result) {
                model.setCaseFeed(feedCommunityId, result);
            }
        });
        operation.addAsync(caseFeed);
    }

    @Override
    public void handleError(Async<?> async, Throwable throwable) {
        operation.onError(throwable);
    }

    @Override
    public void handleComplete(Async<?> async) {
    }
}
