// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.ui.internal.features.publisher;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.snackbar.Snackbar;
import com.salesforce.android.cases.R;
import com.salesforce.android.cases.core.model.CaseField;
import com.salesforce.android.cases.ui.internal.features.publisher.viewmodel.CaseFieldViewModel;
import com.salesforce.android.cases.ui.internal.features.publisher.viewmodel.CasePickListViewModel;
import com.salesforce.android.cases.ui.internal.features.publisher.viewmodel.CaseTextInputViewModel;
import com.salesforce.android.cases.ui.internal.utils.ViewUtils;
import com.salesforce.android.service.common.ui.internal.text.SalesforceTextWatcher;
import com.salesforce.android.service.common.ui.views.SalesforceProgressSpinner;
import com.salesforce.android.service.common.ui.views.SalesforceTitleTextToolbar;

import java.util.ArrayList;
import java.util.List;

/**
 * The create-case form: a label and an input per field, a send button, and the loading, error and
 * created states.
 */
public class CasePublisherView extends CoordinatorLayout implements CasePublisherContract.View {

    CasePublisherContract.Presenter presenter;
    final SalesforceTitleTextToolbar toolbar;
    final ScrollView caseLayout;
    final LinearLayout fieldContainer;
    final Button sendButton;
    final SalesforceProgressSpinner progressSpinner;
    final TextView genericErrorView;
    final TextView networkErrorView;
    final LinearLayout caseCreatedView;
    AlertDialog progressDialog;
    Snackbar errorSnackbar;

    public CasePublisherView(Context context) {
        super(context);
        setBackgroundColor(0xFFFFFFFF);
        int padding = getResources().getDimensionPixelSize(R.dimen.cases_publisher_padding);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        toolbar = new SalesforceTitleTextToolbar(context);
        toolbar.setTitleText(getResources().getString(R.string.cases_publisher_title_text));
        toolbar.setNavigationIcon(VectorDrawableCompat.create(getResources(), R.drawable.cases_ic_clear, null));
        toolbar.setNavigationContentDescription(R.string.cases_close_button_text);
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null) {
                    presenter.handleBack();
                }
            }
        });
        column.addView(toolbar);

        caseLayout = new ScrollView(context);
        fieldContainer = new LinearLayout(context);
        fieldContainer.setOrientation(LinearLayout.VERTICAL);
        fieldContainer.setPadding(padding, padding, padding, padding);
        caseLayout.addView(fieldContainer);
        column.addView(caseLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        sendButton = new Button(context);
        sendButton.setText(R.string.cases_publisher_send_button_text);
        sendButton.setVisibility(GONE);
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.hideKeyboard(CasePublisherView.this);
                if (presenter != null) {
                    presenter.sendButtonClicked();
                }
            }
        });
        column.addView(sendButton);

        caseCreatedView = new LinearLayout(context);
        caseCreatedView.setOrientation(LinearLayout.VERTICAL);
        caseCreatedView.setGravity(Gravity.CENTER);
        caseCreatedView.setVisibility(GONE);
        TextView createdText = new TextView(context);
        createdText.setText(R.string.cases_case_created_text);
        Button doneButton = new Button(context);
        doneButton.setText(R.string.cases_done_button_text);
        doneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null) {
                    presenter.caseCreatedDoneClicked();
                }
            }
        });
        caseCreatedView.addView(createdText);
        caseCreatedView.addView(doneButton);
        addView(caseCreatedView, centered());

        progressSpinner = new SalesforceProgressSpinner(context);
        progressSpinner.setVisibility(GONE);
        addView(progressSpinner, centered());

        genericErrorView = errorText(context, R.string.cases_generic_error_title_text);
        networkErrorView = errorText(context, R.string.cases_network_error_title_text);
    }

    private LayoutParams centered() {
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        return params;
    }

    private TextView errorText(Context context, int text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setVisibility(GONE);
        addView(view, centered());
        return view;
    }

    @Override
    public void setPresenter(CasePublisherContract.Presenter presenter) {
        this.presenter = presenter;
    }

    /** The dialogs here are plain AlertDialogs, which need no fragment manager. */
    @Override
    public void setFragmentManager(FragmentManager manager) {
    }

    @Override
    public void showLoadingIndicator() {
        ViewUtils.fadeIn(progressSpinner);
    }

    @Override
    public void hideLoadingIndicator() {
        ViewUtils.fadeOut(progressSpinner);
    }

    @Override
    public void hideCaseLayout() {
        caseLayout.setVisibility(GONE);
    }

    @Override
    public void showCaseLayout() {
        ViewUtils.fadeIn(caseLayout);
    }

    @Override
    public void showSendButton() {
        sendButton.setVisibility(VISIBLE);
    }

    @Override
    public void hideSendButton() {
        sendButton.setVisibility(GONE);
    }

    private TextView addLabel(CaseField field) {
        TextView label = new TextView(getContext());
        label.setText(field.isRequired() ? field.getLabel() + " *" : field.getLabel());
        fieldContainer.addView(label);
        return label;
    }

    @Override
    public CaseTextInputViewModel addTextInputView(CaseField field) {
        addLabel(field);
        final CaseTextInputViewModel viewModel = new CaseTextInputViewModel(field);
        final EditText input = new EditText(getContext());
        if ("textarea".equals(field.getType())) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.setMinLines(3);
        } else {
            input.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        SalesforceTextWatcher watcher = new SalesforceTextWatcher();
        watcher.setOnAfterTextChangedListener(new SalesforceTextWatcher.OnAfterTextChangedListener() {
            @Override
            public void onAfterTextChanged(Editable editable) {
                viewModel.setValue(editable.toString());
            }
        });
        input.addTextChangedListener(watcher);
        viewModel.addOnValueChangedListener(new CaseFieldViewModel.OnValueChangedListener() {
            @Override
            public void onValueChanged(CaseFieldViewModel changed) {
                if (!changed.getValue().equals(input.getText().toString())) {
                    input.setText(changed.getValue());
                }
            }
        });
        fieldContainer.addView(input);
        return viewModel;
    }

    @Override
    public CasePickListViewModel addPickListView(CaseField field) {
        addLabel(field);
        final CasePickListViewModel viewModel = new CasePickListViewModel(field);
        final List<String> values = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // The first entry stands for no value.
        values.add("");
        labels.add("");
        for (CaseField.PicklistValue value : field.getPicklistValues()) {
            values.add(value.getValue());
            labels.add(value.getLabel());
        }
        final Spinner spinner = new Spinner(getContext());
        spinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, labels));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                viewModel.setValue(values.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                viewModel.setValue("");
            }
        });
        viewModel.addOnValueChangedListener(new CaseFieldViewModel.OnValueChangedListener() {
            @Override
            public void onValueChanged(CaseFieldViewModel changed) {
                int position = values.indexOf(changed.getValue());
                if (position >= 0 && position != spinner.getSelectedItemPosition()) {
                    spinner.setSelection(position);
                }
            }
        });
        fieldContainer.addView(spinner);
        return viewModel;
    }

    @Override
    public void showCreatingCaseProgressDialog() {
        progressDialog = new AlertDialog.Builder(getContext())
                .setMessage(R.string.cases_creating_case_text)
                .setCancelable(false)
                .show();
    }

    @Override
    public void hideSendingCaseProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void showCaseCreateErrorSnackbar() {
        errorSnackbar = Snackbar.make(this, R.string.cases_create_case_error_snackbar_text, Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(ContextCompat.getColor(getContext(), R.color.cases_error_snackbar_action_text_color))
                .setAction(R.string.cases_snackbar_retry_action_text, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        errorSnackbar = null;
                        if (presenter != null) {
                            presenter.sendButtonClicked();
                        }
                    }
                });
        ViewUtils.styleSnackbar(errorSnackbar,
                ContextCompat.getColor(getContext(), R.color.cases_error_snackbar_background_color),
                ContextCompat.getColor(getContext(), R.color.cases_error_snackbar_text_color));
        errorSnackbar.show();
    }

    @Override
    public void dismissCaseCreateErrorSnackbar() {
        if (errorSnackbar != null) {
            errorSnackbar.dismiss();
            errorSnackbar = null;
        }
    }

    @Override
    public void showDiscardDialog() {
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.cases_discard_case_text)
                .setPositiveButton(R.string.cases_discard_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (presenter != null) {
                            presenter.discardConfirmed();
                        }
                    }
                })
                .setNegativeButton(R.string.cases_keep_editing_button_text, null)
                .show();
    }

    @Override
    public void showCaseCreatedView() {
        caseLayout.setVisibility(GONE);
        sendButton.setVisibility(GONE);
        ViewUtils.fadeIn(caseCreatedView);
    }

    @Override
    public void showGenericError() {
        ViewUtils.fadeIn(genericErrorView);
    }

    @Override
    public void showNetworkError() {
        ViewUtils.fadeIn(networkErrorView);
    }
}
