// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.ui.internal.features.publisher.viewmodel;

import com.salesforce.android.cases.core.model.CaseField;

/**
 * A field of the create-case form whose value is picked from its list.
 */
public class CasePickListViewModel extends CaseFieldViewModel {
    public CasePickListViewModel(CaseField field) {
        super(field);
    }
}
