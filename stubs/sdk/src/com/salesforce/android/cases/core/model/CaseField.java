// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.model;

import java.util.Collections;
import java.util.List;

/**
 * A field of the create-case form. Fields of type "picklist" offer their values.
 */
public class CaseField {
    public static final String TYPE_PICKLIST = "picklist";

    private String name;
    private String label;
    private String type;
    private boolean required;
    private List<PicklistValue> picklistValues;

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isPicklist() {
        return TYPE_PICKLIST.equals(type);
    }

    public List<PicklistValue> getPicklistValues() {
        return picklistValues == null ? Collections.<PicklistValue>emptyList() : picklistValues;
    }

    public static class PicklistValue {
        private String label;
        private String value;

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }
    }
}
