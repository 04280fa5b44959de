// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.internal.operations;

import com.salesforce.android.cases.core.internal.local.LocalRepository;
import com.salesforce.android.cases.core.internal.remote.RemoteRepository;
import com.salesforce.android.cases.core.model.ListView;
import com.salesforce.android.cases.core.requests.ListViewRequest;
import com.salesforce.android.service.common.utilities.control.Async;
import com.salesforce.android.service.common.utilities.control.BasicAsync;
import com.salesforce.android.service.common.utilities.functional.Function;

/**
 * Finds the case list view of the request's name: its id and label.
 */
public class GetListViewOp extends CaseFetchSaveOperation<ListViewRequest, ListView> {

    public GetListViewOp(ListViewRequest request, LocalRepository localRepository, RemoteRepository remoteRepository) {
        super(request, localRepository, remoteRepository);
    }

    @Override
    protected Async<ListView> fetchFromLocalRepository(final LocalRepository localRepository, final ListViewRequest request) {
        return localRepository.getListViewId(request).chain(new Function<String, Async<ListView>>() {
            @Override
            public Async<ListView> apply(final String listViewId) {
                return localRepository.getListViewLabel(request).chain(new Function<String, Async<ListView>>() {
                    @Override
                    public Async<ListView> apply(String label) {
                        return BasicAsync.immediate(new ListView(listViewId, label, request.getListName()));
                    }
                });
            }
        });
    }

    @Override
    protected Async<ListView> fetchFromRemoteRepository(RemoteRepository remoteRepository, ListViewRequest request) {
        return remoteRepository.getListView(request);
    }

    @Override
    protected Async<Void> storeInLocalRepository(LocalRepository localRepository, ListViewRequest request, ListView listView) {
        localRepository.storeListViewLabel(request, listView.getLabel());
        return localRepository.storeListViewId(request, listView.getId());
    }

    @Override
    protected String getOfflineExceptionMessage() {
        return "Cannot Get List View, Offline";
    }
}
