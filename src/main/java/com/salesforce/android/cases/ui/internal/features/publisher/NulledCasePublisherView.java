/*
 * Implements the case publisher View contract as a no-op: each void method has an empty body and
 * the two methods that add input views return null, so calls on it show nothing and keep no state.
 */
package com.salesforce.android.cases.ui.internal.features.publisher;

import androidx.fragment.app.FragmentManager;

import com.salesforce.android.cases.core.model.CaseField;
import com.salesforce.android.cases.ui.internal.features.publisher.viewmodel.CasePickListViewModel;
import com.salesforce.android.cases.ui.internal.features.publisher.viewmodel.CaseTextInputViewModel;

class NulledCasePublisherView implements CasePublisherContract.View {
    /**
     * The presenter passed in is dropped, so this view never calls back into it.
     */
    @Override
    public void setPresenter(CasePublisherContract.Presenter presenter) {
    }

    @Override
    public void setFragmentManager(FragmentManager manager) {
    }

    @Override
    public void showLoadingIndicator() {
    }

    @Override
    public void hideLoadingIndicator() {
    }

    @Override
    public void hideCaseLayout() {
    }

    @Override
    public void showCaseLayout() {
    }

    @Override
    public void showSendButton() {
    }

    @Override
    public void hideSendButton() {
    }

    @Override
    public CaseTextInputViewModel addTextInputView(CaseField field) {
        // Returns null instead of a text input view model, so any code using the result must
        // handle null.
        return null;
    }

    @Override
    public CasePickListViewModel addPickListView(CaseField field) {
        // As with text input, no pick list view model is created and the caller gets null.
        return null;
    }

    @Override
    public void showCreatingCaseProgressDialog() {

    }

    @Override
    public void hideSendingCaseProgressDialog() {

    }

    /**
     * The error, dialog and navigation calls from here on have no visible effect.
     */
    @Override
    public void showCaseCreateErrorSnackbar() {

    }

    @Override
    public void dismissCaseCreateErrorSnackbar() {

    }

    @Override
    public void showDiscardDialog() {
    }

    @Override
    public void showCaseCreatedView() {
    }

    @Override
    public void showGenericError() {
    }

    @Override
    public void showNetworkError() {
    }
}
