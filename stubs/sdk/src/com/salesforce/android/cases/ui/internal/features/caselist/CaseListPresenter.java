// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.ui.internal.features.caselist;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.salesforce.android.cases.core.CaseClient;
import com.salesforce.android.cases.core.model.CaseListRecord;
import com.salesforce.android.cases.core.model.ListView;
import com.salesforce.android.cases.core.model.ListViewDescribe;
import com.salesforce.android.cases.core.requests.CaseListRequest;
import com.salesforce.android.cases.core.requests.ListViewDescribeRequest;
import com.salesforce.android.cases.core.requests.ListViewRequest;
import com.salesforce.android.cases.ui.CaseUIClient;
import com.salesforce.android.cases.ui.internal.features.caselist.viewmodel.CaseListItemViewModel;
import com.salesforce.android.cases.ui.internal.features.caselist.viewmodel.CaseListViewModel;
import com.salesforce.android.cases.ui.internal.features.shared.UpdatedCaseNotifier;
import com.salesforce.android.service.common.analytics.ServiceAnalytics;
import com.salesforce.android.service.common.fetchsave.exceptions.OfflineException;
import com.salesforce.android.service.common.utilities.control.Async;
import com.salesforce.android.service.common.utilities.functional.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads the cases of the configured list view (list view by name, its filter, the cases that
 * meet it), cached first and then fresh; hidden cases are left out. A case updated elsewhere
 * offers a refresh.
 */
class CaseListPresenter implements CaseListContract.Presenter, UpdatedCaseNotifier.Listener {

    static final String EVENT_CASE_LIST_VIEWED = "cases.list.viewed";

    private final CaseUIClient uiClient;
    private final CaseClient client;
    private final Context applicationContext;
    private final BroadcastReceiver updateReceiver;
    private final List<CaseListItemViewModel> items = new ArrayList<>();
    private final List<Integer> removedIndexes = new ArrayList<>();
    private final List<CaseListItemViewModel> removedItems = new ArrayList<>();
    private CaseListContract.View view;
    private Listener listener;

    CaseListPresenter(CaseUIClient uiClient, Context applicationContext) {
        this.uiClient = uiClient;
        this.client = uiClient.getCoreClient();
        this.applicationContext = applicationContext;
        this.updateReceiver = UpdatedCaseNotifier.register(applicationContext, this);
    }

    @Override
    public void start(CaseListContract.View view) {
        this.view = view;
        view.setPresenter(this);
        view.showCreateCaseButton();
        view.showLoadingIndicator();
        load(false);
    }

    private void load(final boolean refresh) {
        ListViewRequest listViewRequest = new ListViewRequest.ListViewRequestBuilder(uiClient.getCaseListName())
                .returnCachedResults(!refresh)
                .build();
        client.getListView(listViewRequest)
                .chain(new Function<ListView, Async<ListViewDescribe>>() {
                    @Override
                    public Async<ListViewDescribe> apply(ListView listView) {
                        view.setTitle(listView.getLabel());
                        return client.getListViewDescribe(new ListViewDescribeRequest.ListViewDescribeRequestBuilder(
                                listView.getId()).returnCachedResults(!refresh).build());
                    }
                })
                .chain(new Function<ListViewDescribe, Async<List<CaseListRecord>>>() {
                    @Override
                    public Async<List<CaseListRecord>> apply(ListViewDescribe describe) {
                        return client.getCaseList(new CaseListRequest.CaseListRequestBuilder(describe.getFilterCondition())
                                .returnCachedResults(!refresh)
                                .returnIntermediateResults(!refresh)
                                .build());
                    }
                })
                .onResult(new Async.ResultHandler<List<CaseListRecord>>() {
                    @Override
                    public void handleResult(Async<?> operation, List<CaseListRecord> records) {
                        show(records);
                    }
                })
                .onError(new Async.ErrorHandler() {
                    @Override
                    public void handleError(Async<?> operation, Throwable throwable) {
                        showError(throwable);
                    }
                })
                .onComplete(new Async.CompleteHandler() {
                    @Override
                    public void handleComplete(Async<?> operation) {
                        view.hideLoadingIndicator();
                        view.hideRefreshingIndicator();
                    }
                });
    }

    private void show(List<CaseListRecord> records) {
        items.clear();
        for (CaseListRecord record : records) {
            if (!record.isHidden()) {
                items.add(new CaseListItemViewModel(record.getId(), record.getCaseNumber(), record.getSubject(),
                        record.getStatus(), record.getLastModifiedDate(), record.isUnread()));
            }
        }
        view.showCaseList(new CaseListViewModel(new ArrayList<>(items)));
        if (items.isEmpty()) {
            view.showEmptyView();
        } else {
            view.hideEmptyView();
        }
        ServiceAnalytics.emit(EVENT_CASE_LIST_VIEWED, Collections.<String, Object>singletonMap("count", items.size()));
    }

    private void showError(Throwable throwable) {
        boolean offline = throwable instanceof OfflineException;
        if (view.isCaseListEmpty()) {
            if (offline) {
                view.showNetworkErrorView();
            } else {
                view.showGenericErrorView();
            }
        } else if (offline) {
            view.showNetworkErrorSnackbar();
        } else {
            view.showGenericErrorSnackbar();
        }
    }

    @Override
    public void caseListItemClicked(CaseListItemViewModel item) {
        client.markCaseRead(item.getCaseId());
        if (item.isUnread()) {
            item.setUnread(false);
            view.updateListItem(item);
        }
        uiClient.launchCaseFeed(view.getContext(), item.getCaseId());
    }

    @Override
    public void caseListItemSwiped(CaseListItemViewModel item) {
        int index = indexOf(item);
        if (index < 0) {
            return;
        }
        items.remove(index);
        removedItems.add(item);
        removedIndexes.add(index);
        client.setCaseHidden(item.getCaseId(), true);
        view.removeListItem(item);
        view.showListItemRemovedSnackbar(item);
        if (items.isEmpty()) {
            view.showEmptyView();
        }
    }

    @Override
    public void caseListItemRemovedSnackbarUndoClicked(CaseListItemViewModel item) {
        int removed = removedItems.indexOf(item);
        if (removed < 0) {
            return;
        }
        int index = Math.min(removedIndexes.remove(removed), items.size());
        removedItems.remove(removed);
        items.add(index, item);
        client.setCaseHidden(item.getCaseId(), false);
        view.hideEmptyView();
        view.insertListItem(item, index);
    }

    private int indexOf(CaseListItemViewModel item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getCaseId().equals(item.getCaseId())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void createCaseButtonClicked() {
        uiClient.launchCasePublisher(view.getContext());
    }

    @Override
    public void genericErrorSnackbarRetryClicked() {
        refresh();
    }

    @Override
    public void networkErrorSnackbarRetryClicked() {
        refresh();
    }

    @Override
    public void refresh() {
        view.showRefreshingIndicator();
        load(true);
    }

    @Override
    public void handleBack() {
        if (listener != null) {
            listener.exit();
        }
    }

    @Override
    public void onCaseUpdated(String caseId) {
        if (view != null) {
            view.showRefreshSnackbar();
        }
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void clearListener() {
        listener = null;
    }

    @Override
    public void destroy() {
        listener = null;
        UpdatedCaseNotifier.unregister(applicationContext, updateReceiver);
    }
}
