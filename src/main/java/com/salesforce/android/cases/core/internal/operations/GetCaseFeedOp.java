/*
 * Loads the feed of a case for a CaseFeedRequest. The local repository serves and stores the
 * cached feed keyed by the request, and the remote repository fetches it. The inherited fetch/save
 * logic chooses between them and turns the message below into its offline error.
 */
package com.salesforce.android.cases.core.internal.operations;

import com.salesforce.android.cases.core.internal.local.LocalRepository;
import com.salesforce.android.cases.core.internal.remote.RemoteRepository;
import com.salesforce.android.cases.core.model.CaseFeed;
import com.salesforce.android.cases.core.requests.CaseFeedRequest;
import com.salesforce.android.service.common.utilities.control.Async;

public class GetCaseFeedOp extends CaseFetchSaveOperation<CaseFeedRequest, CaseFeed> {
    public GetCaseFeedOp(CaseFeedRequest request, LocalRepository localRepository, RemoteRepository remoteRepository) {
        super(request, localRepository, remoteRepository);
    }

    @Override
    protected Async<CaseFeed> fetchFromLocalRepository(LocalRepository localRepository, CaseFeedRequest request) {
        return localRepository.getCaseFeed(request);
    }

    @Override
    protected Async<CaseFeed> fetchFromRemoteRepository(RemoteRepository remoteRepository, CaseFeedRequest request) {
        return remoteRepository.getCaseFeed(request);
    }

    @Override
    protected Async<Void> storeInLocalRepository(LocalRepository localRepository, CaseFeedRequest request, CaseFeed feed) {
        // Called via writeToDb, which yields an IllegalStateException error Async rather than
        // calling this when the operation has no local repository.
        return localRepository.setCaseFeed(request, feed);
    }

    @Override
    protected String getOfflineExceptionMessage() {
        return "Cannot Get Case Feed, Offline";
    }
}
