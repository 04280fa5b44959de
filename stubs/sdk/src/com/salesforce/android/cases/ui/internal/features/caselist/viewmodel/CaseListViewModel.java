// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.ui.internal.features.caselist.viewmodel;

import java.util.List;

/**
 * The rows of the case list, newest first.
 */
public class CaseListViewModel {
    private final List<CaseListItemViewModel> items;

    public CaseListViewModel(List<CaseListItemViewModel> items) {
        this.items = items;
    }

    public List<CaseListItemViewModel> getItems() {
        return items;
    }
}
