// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.model;

/**
 * A list view of cases, as listed by sobjects/Case/listviews.
 */
public class ListView {
    private String id;
    private String label;
    private String developerName;

    public ListView(String id, String label, String developerName) {
        this.id = id;
        this.label = label;
        this.developerName = developerName;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getDeveloperName() {
        return developerName;
    }
}
