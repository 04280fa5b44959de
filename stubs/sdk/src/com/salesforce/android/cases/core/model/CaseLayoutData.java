// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.model;

import java.util.Collections;
import java.util.List;

/**
 * The create-case quick action's form: its label and fields, in order.
 */
public class CaseLayoutData {
    private String name;
    private String label;
    private List<CaseField> fields;

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public List<CaseField> getFields() {
        return fields == null ? Collections.<CaseField>emptyList() : fields;
    }
}
