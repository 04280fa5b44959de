// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.service.common.ui.internal.text;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that reports only the after-text-changed event to its listener.
 */
public class SalesforceTextWatcher implements TextWatcher {

    public interface OnAfterTextChangedListener {
        void onAfterTextChanged(Editable editable);
    }

    private OnAfterTextChangedListener onAfterTextChangedListener;

    public void setOnAfterTextChangedListener(OnAfterTextChangedListener listener) {
        onAfterTextChangedListener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (onAfterTextChangedListener != null) {
            onAfterTextChangedListener.onAfterTextChanged(s);
        }
    }
}
