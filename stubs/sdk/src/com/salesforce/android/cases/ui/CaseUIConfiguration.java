// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.ui;

import com.salesforce.android.cases.core.CaseConfiguration;

/**
 * The configuration of the case SDK's screens: the core configuration they work with.
 */
public class CaseUIConfiguration {

    private final CaseConfiguration coreConfiguration;

    private CaseUIConfiguration(CaseConfiguration coreConfiguration) {
        this.coreConfiguration = coreConfiguration;
    }

    public static CaseUIConfiguration create(CaseConfiguration coreConfiguration) {
        if (coreConfiguration == null) {
            throw new IllegalArgumentException("A CaseConfiguration is required");
        }
        return new CaseUIConfiguration(coreConfiguration);
    }

    public CaseConfiguration getCoreConfiguration() {
        return coreConfiguration;
    }
}
