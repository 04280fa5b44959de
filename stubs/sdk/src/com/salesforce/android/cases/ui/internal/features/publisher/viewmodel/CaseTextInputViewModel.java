// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.ui.internal.features.publisher.viewmodel;

import com.salesforce.android.cases.core.model.CaseField;

/**
 * A free-text field of the create-case form.
 */
public class CaseTextInputViewModel extends CaseFieldViewModel {
    public CaseTextInputViewModel(CaseField field) {
        super(field);
    }
}
