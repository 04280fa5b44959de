// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.ui.internal.features.publisher;

import android.content.Context;

import com.salesforce.android.cases.core.CaseClient;
import com.salesforce.android.cases.core.model.CaseField;
import com.salesforce.android.cases.core.model.CaseLayoutData;
import com.salesforce.android.cases.core.model.CreateCaseRecord;
import com.salesforce.android.cases.core.model.DefaultValues;
import com.salesforce.android.cases.core.requests.CreateCaseQuickActionRequest;
import com.salesforce.android.cases.core.requests.CreateCaseRecordRequest;
import com.salesforce.android.cases.core.requests.DefaultValuesRequest;
import com.salesforce.android.cases.ui.CaseUIClient;
import com.salesforce.android.cases.ui.internal.features.publisher.viewmodel.CaseFieldViewModel;
import com.salesforce.android.cases.ui.internal.features.shared.UpdatedCaseNotifier;
import com.salesforce.android.service.common.analytics.ServiceAnalytics;
import com.salesforce.android.service.common.fetchsave.exceptions.OfflineException;
import com.salesforce.android.service.common.utilities.control.Async;
import com.salesforce.android.service.common.utilities.functional.Function;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the create-case form from the quick action's layout and default values; the send button
 * shows once every required field has a value; sending creates the case and tells the case list.
 */
class CasePublisherPresenter implements CasePublisherContract.Presenter, CaseFieldViewModel.OnValueChangedListener {

    static final String EVENT_CASE_CREATED = "cases.publisher.case_created";

    private final CaseUIClient uiClient;
    private final CaseClient client;
    private final Context applicationContext;
    private final List<CaseFieldViewModel> fields = new ArrayList<>();
    private final Map<CaseFieldViewModel, String> initialValues = new HashMap<>();
    private CasePublisherContract.View view = new NulledCasePublisherView();
    private Listener listener;
    private boolean caseCreated;

    CasePublisherPresenter(CaseUIClient uiClient, Context applicationContext) {
        this.uiClient = uiClient;
        this.client = uiClient.getCoreClient();
        this.applicationContext = applicationContext;
    }

    @Override
    public void start(CasePublisherContract.View view) {
        this.view = view;
        view.setPresenter(this);
        if (caseCreated) {
            view.showCaseCreatedView();
            return;
        }
        load();
    }

    @Override
    public void stop() {
        view = new NulledCasePublisherView();
    }

    private void load() {
        view.showLoadingIndicator();
        view.hideCaseLayout();
        view.hideSendButton();
        final String actionName = uiClient.getCreateCaseActionName();
        client.getCreateCaseLayoutData(new CreateCaseQuickActionRequest.CreateCaseQuickActionRequestBuilder(actionName).build())
                .chain(new Function<CaseLayoutData, Async<Map.Entry<CaseLayoutData, DefaultValues>>>() {
                    @Override
                    public Async<Map.Entry<CaseLayoutData, DefaultValues>> apply(final CaseLayoutData layout) {
                        return client.getDefaultValues(new DefaultValuesRequest.DefaultValuesRequestBuilder(actionName).build())
                                .map(new Function<DefaultValues, Map.Entry<CaseLayoutData, DefaultValues>>() {
                                    @Override
                                    public Map.Entry<CaseLayoutData, DefaultValues> apply(DefaultValues defaults) {
                                        return new AbstractMap.SimpleImmutableEntry<>(layout, defaults);
                                    }
                                });
                    }
                })
                .onResult(new Async.ResultHandler<Map.Entry<CaseLayoutData, DefaultValues>>() {
                    @Override
                    public void handleResult(Async<?> operation, Map.Entry<CaseLayoutData, DefaultValues> form) {
                        showForm(form.getKey(), form.getValue());
                    }
                })
                .onError(new Async.ErrorHandler() {
                    @Override
                    public void handleError(Async<?> operation, Throwable throwable) {
                        view.hideLoadingIndicator();
                        if (throwable instanceof OfflineException) {
                            view.showNetworkError();
                        } else {
                            view.showGenericError();
                        }
                    }
                });
    }

    private void showForm(CaseLayoutData layout, DefaultValues defaults) {
        fields.clear();
        initialValues.clear();
        for (CaseField field : layout.getFields()) {
            CaseFieldViewModel viewModel = field.isPicklist() ? view.addPickListView(field) : view.addTextInputView(field);
            if (viewModel == null) {
                continue;
            }
            viewModel.setValue(defaults.getFields().get(field.getName()));
            initialValues.put(viewModel, viewModel.getValue());
            viewModel.addOnValueChangedListener(this);
            fields.add(viewModel);
        }
        view.hideLoadingIndicator();
        view.showCaseLayout();
        updateSendButton();
    }

    @Override
    public void onValueChanged(CaseFieldViewModel viewModel) {
        updateSendButton();
    }

    private void updateSendButton() {
        for (CaseFieldViewModel field : fields) {
            if (!field.isSatisfied()) {
                view.hideSendButton();
                return;
            }
        }
        view.showSendButton();
    }

    @Override
    public void sendButtonClicked() {
        Map<String, String> values = new LinkedHashMap<>();
        for (CaseFieldViewModel field : fields) {
            if (!field.isSatisfied()) {
                return;
            }
            if (!field.getValue().isEmpty()) {
                values.put(field.getField().getName(), field.getValue());
            }
        }
        view.dismissCaseCreateErrorSnackbar();
        view.showCreatingCaseProgressDialog();
        client.createCase(CreateCaseRecordRequest.create(uiClient.getCreateCaseActionName(), new CreateCaseRecord(values)))
                .onResult(new Async.ResultHandler<String>() {
                    @Override
                    public void handleResult(Async<?> operation, String caseId) {
                        caseCreated = true;
                        view.hideSendingCaseProgressDialog();
                        view.showCaseCreatedView();
                        UpdatedCaseNotifier.notify(applicationContext, caseId);
                        ServiceAnalytics.emit(EVENT_CASE_CREATED, Collections.<String, Object>singletonMap("caseId", caseId));
                    }
                })
                .onError(new Async.ErrorHandler() {
                    @Override
                    public void handleError(Async<?> operation, Throwable throwable) {
                        view.hideSendingCaseProgressDialog();
                        view.showCaseCreateErrorSnackbar();
                    }
                });
    }

    /** Leaving after changing a value asks first. */
    @Override
    public void handleBack() {
        if (!caseCreated) {
            for (CaseFieldViewModel field : fields) {
                if (!field.getValue().equals(initialValues.get(field))) {
                    view.showDiscardDialog();
                    return;
                }
            }
        }
        exit();
    }

    @Override
    public void discardConfirmed() {
        exit();
    }

    @Override
    public void caseCreatedDoneClicked() {
        exit();
    }

    private void exit() {
        if (listener != null) {
            listener.exit();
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
        view = new NulledCasePublisherView();
    }
}
