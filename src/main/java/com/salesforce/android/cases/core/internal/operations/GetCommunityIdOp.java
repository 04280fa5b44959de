/*
 * Resolves the id of the community whose site URL matches the request's community URL. A cached id
 * is read directly from the local repository. The remote path instead downloads the full
 * communities list and searches it, and storeCommunityId saves an id against the request.
 */
package com.salesforce.android.cases.core.internal.operations;

import com.salesforce.android.cases.core.internal.local.LocalRepository;
import com.salesforce.android.cases.core.internal.remote.RemoteRepository;
import com.salesforce.android.cases.core.model.Community;
import com.salesforce.android.cases.core.requests.CommunityIdRequest;
import com.salesforce.android.service.common.utilities.control.Async;
import com.salesforce.android.service.common.utilities.functional.Function;

import java.util.List;

public class GetCommunityIdOp extends CaseFetchSaveOperation<CommunityIdRequest, String> {

    public GetCommunityIdOp(CommunityIdRequest request, LocalRepository localRepository, RemoteRepository remoteRepository) {
        super(request, localRepository, remoteRepository);
    }

    @Override
    protected Async<String> fetchFromLocalRepository(LocalRepository localRepository, CommunityIdRequest request) {
        return localRepository.getCommunityId(request);
    }

    @Override
    protected Async<String> fetchFromRemoteRepository(RemoteRepository remoteRepository, final CommunityIdRequest request) {
        return remoteRepository.getCommunities()
                .map(new Function<List<Community>, String>() {
                    @Override
                    public String apply(List<Community> communities) {
                        // Returns the id of the first community whose site URL equals the
                        // requested URL exactly, character for character. When no community
                        // matches, the result is an empty string rather than an error Async.
                        for (Community community : communities) {
                            if (community.getSiteUrl().equals(request.getCommunityUrl())) {
                                return community.getId();
                            }
                        }
                        return "";
                    }
                });

    }

    @Override
    protected Async<Void> storeInLocalRepository(LocalRepository repository, CommunityIdRequest request, String communityId) {
        return repository.storeCommunityId(request, communityId);
    }

    @Override
    protected String getOfflineExceptionMessage() {
        return "Cannot Get Community Id, Offline";
    }
}
