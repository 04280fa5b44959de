// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.model;

/**
 * The description of a list view: the condition its cases meet.
 */
public class ListViewDescribe {
    private String id;
    private String filterCondition;

    public String getId() {
        return id;
    }

    public String getFilterCondition() {
        return filterCondition;
    }
}
