// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.ui.internal.features.publisher;

import androidx.fragment.app.FragmentManager;

import com.salesforce.android.cases.core.model.CaseField;
import com.salesforce.android.cases.ui.internal.features.publisher.viewmodel.CasePickListViewModel;
import com.salesforce.android.cases.ui.internal.features.publisher.viewmodel.CaseTextInputViewModel;
import com.salesforce.android.cases.ui.internal.features.shared.BasePresenter;

/**
 * The create-case screen: a form built from the create-case quick action, filled with its
 * default values, and sent to make a case.
 */
public interface CasePublisherContract {

    interface View {
        void setPresenter(Presenter presenter);

        void setFragmentManager(FragmentManager manager);

        void showLoadingIndicator();

        void hideLoadingIndicator();

        void hideCaseLayout();

        void showCaseLayout();

        void showSendButton();

        void hideSendButton();

        CaseTextInputViewModel addTextInputView(CaseField field);

        CasePickListViewModel addPickListView(CaseField field);

        void showCreatingCaseProgressDialog();

        void hideSendingCaseProgressDialog();

        void showCaseCreateErrorSnackbar();

        void dismissCaseCreateErrorSnackbar();

        void showDiscardDialog();

        void showCaseCreatedView();

        void showGenericError();

        void showNetworkError();
    }

    interface Presenter extends BasePresenter {

        interface Listener {
            void exit();
        }

        /** Attaches the view; the presenter hands itself to it at once and loads the form. */
        void start(View view);

        /** The view is going away; answers arriving later have no effect. */
        void stop();

        void sendButtonClicked();

        void handleBack();

        void discardConfirmed();

        void caseCreatedDoneClicked();

        void setListener(Listener listener);

        void clearListener();
    }
}
