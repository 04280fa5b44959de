// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.ui.internal.features.publisher.viewmodel;

import com.salesforce.android.cases.core.model.CaseField;

import java.util.ArrayList;
import java.util.List;

/**
 * The value of one field of the create-case form, shared by its input view and the presenter.
 */
public abstract class CaseFieldViewModel {

    public interface OnValueChangedListener {
        void onValueChanged(CaseFieldViewModel viewModel);
    }

    private final CaseField field;
    private final List<OnValueChangedListener> listeners = new ArrayList<>();
    private String value = "";

    protected CaseFieldViewModel(CaseField field) {
        this.field = field;
    }

    public CaseField getField() {
        return field;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        String newValue = value == null ? "" : value;
        if (newValue.equals(this.value)) {
            return;
        }
        this.value = newValue;
        for (OnValueChangedListener listener : new ArrayList<>(listeners)) {
            listener.onValueChanged(this);
        }
    }

    public void addOnValueChangedListener(OnValueChangedListener listener) {
        listeners.add(listener);
    }

    /** A required field needs a value. */
    public boolean isSatisfied() {
        return !field.isRequired() || !value.trim().isEmpty();
    }
}
