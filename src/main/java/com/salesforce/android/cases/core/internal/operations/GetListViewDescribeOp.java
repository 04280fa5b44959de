/*
 * Loads the description of a list view for a ListViewDescribeRequest. The local repository reads
 * and stores a cached copy keyed by that request, and the remote repository fetches it. The
 * inherited fetch/save flow picks the source and writes remote results back.
 */
package com.salesforce.android.cases.core.internal.operations;

import com.salesforce.android.cases.core.internal.local.LocalRepository;
import com.salesforce.android.cases.core.internal.remote.RemoteRepository;
import com.salesforce.android.cases.core.model.ListViewDescribe;
import com.salesforce.android.cases.core.requests.ListViewDescribeRequest;
import com.salesforce.android.service.common.utilities.control.Async;

public class GetListViewDescribeOp extends CaseFetchSaveOperation<ListViewDescribeRequest, ListViewDescribe> {

    public GetListViewDescribeOp(ListViewDescribeRequest request, LocalRepository localRepository, RemoteRepository remoteRepository) {
        super(request, localRepository, remoteRepository);
    }

    @Override
    protected Async<ListViewDescribe> fetchFromLocalRepository(LocalRepository localRepository, ListViewDescribeRequest request) {
        // Reached through fetchFromDb, which returns an error Async instead of calling this when
        // no local repository exists, so the parameter is non-null.
        return localRepository.getListViewDescribe(request);
    }

    @Override
    protected Async<ListViewDescribe> fetchFromRemoteRepository(RemoteRepository remoteRepository, ListViewDescribeRequest request) {
        return remoteRepository.getListViewDescribe(request);
    }

    @Override
    protected Async<Void> storeInLocalRepository(LocalRepository localRepository, ListViewDescribeRequest request, ListViewDescribe listViewDescribe) {
        return localRepository.setListViewDescribe(request, listViewDescribe);
    }

    @Override
    protected String getOfflineExceptionMessage() {
        // Used by getOfflineException in CaseFetchSaveOperation as the OfflineException message
        // for this operation.
        return "Cannot Get List View Description, Offline";
    }
}
