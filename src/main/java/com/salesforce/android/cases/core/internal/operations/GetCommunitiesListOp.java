/*
 * Loads the list of communities from the remote repository and caches it locally. Unlike the keyed
 * operations, the local read and the remote fetch both ignore the request. Only the store passes
 * the request along with the list.
 */
package com.salesforce.android.cases.core.internal.operations;

import com.salesforce.android.cases.core.internal.local.LocalRepository;
import com.salesforce.android.cases.core.internal.remote.RemoteRepository;
import com.salesforce.android.cases.core.model.Community;
import com.salesforce.android.cases.core.requests.CommunitiesListRequest;
import com.salesforce.android.service.common.utilities.control.Async;

import java.util.List;

public class GetCommunitiesListOp extends CaseFetchSaveOperation<CommunitiesListRequest, List<Community>> {
    public GetCommunitiesListOp(CommunitiesListRequest request, LocalRepository localRepository, RemoteRepository remoteRepository) {
        super(request, localRepository, remoteRepository);
    }

    @Override
    protected Async<List<Community>> fetchFromLocalRepository(LocalRepository localRepository, CommunitiesListRequest request) {
        // getCommunities takes no arguments, so every communities request reads the same cached
        // list regardless of its contents.
        return localRepository.getCommunities();
    }

    @Override
    protected Async<List<Community>> fetchFromRemoteRepository(RemoteRepository remoteRepository, CommunitiesListRequest request) {
        // GetCommunityIdOp makes this same remote call and then searches the result for one URL.
        return remoteRepository.getCommunities();
    }

    @Override
    protected Async<Void> storeInLocalRepository(LocalRepository localRepository, CommunitiesListRequest request, List<Community> communities) {
        return localRepository.setCommunities(request, communities);
    }

    @Override
    protected String getOfflineExceptionMessage() {
        return "Cannot Get Communities List, Offline";
    }
}
