// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.model;

/**
 * An Experience Cloud community, as listed by connect/communities.
 */
public class Community {
    private String id;
    private String name;
    private String siteUrl;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSiteUrl() {
        return siteUrl;
    }
}
