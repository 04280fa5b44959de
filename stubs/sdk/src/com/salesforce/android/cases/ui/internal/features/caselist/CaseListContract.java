// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.ui.internal.features.caselist;

import android.content.Context;

import com.salesforce.android.cases.ui.internal.features.caselist.viewmodel.CaseListItemViewModel;
import com.salesforce.android.cases.ui.internal.features.caselist.viewmodel.CaseListViewModel;
import com.salesforce.android.cases.ui.internal.features.shared.BasePresenter;

/**
 * The case list screen: the user's cases, opening one, hiding one by a swipe, creating a case.
 */
public interface CaseListContract {

    interface View {
        /** The screen's (activity) context, to open other screens from. */
        Context getContext();

        void hideCreateCaseButton();

        void hideEmptyView();

        void hideLoadingIndicator();

        void hideRefreshingIndicator();

        void insertListItem(CaseListItemViewModel item, int index);

        boolean isCaseListEmpty();

        void removeListItem(CaseListItemViewModel item);

        void setPresenter(Presenter presenter);

        void setTitle(String title);

        void showCaseList(CaseListViewModel viewModel);

        void showCreateCaseButton();

        void showEmptyView();

        void showGenericErrorSnackbar();

        void showGenericErrorView();

        void showListItemRemovedSnackbar(CaseListItemViewModel removedItem);

        void showLoadingIndicator();

        void showNetworkErrorSnackbar();

        void showNetworkErrorView();

        void showRefreshSnackbar();

        void showRefreshingIndicator();

        void updateListItem(CaseListItemViewModel item);
    }

    interface Presenter extends BasePresenter {

        interface Listener {
            void exit();
        }

        /** Attaches the view; the presenter hands itself to it at once and loads the list. */
        void start(View view);

        void caseListItemClicked(CaseListItemViewModel item);

        void caseListItemSwiped(CaseListItemViewModel item);

        void caseListItemRemovedSnackbarUndoClicked(CaseListItemViewModel item);

        void createCaseButtonClicked();

        void genericErrorSnackbarRetryClicked();

        void networkErrorSnackbarRetryClicked();

        void refresh();

        void handleBack();

        void setListener(Listener listener);

        void clearListener();
    }
}
