// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The field values of a case to create, by field name.
 */
public class CreateCaseRecord {
    private final Map<String, String> fields;

    public CreateCaseRecord(Map<String, String> fields) {
        this.fields = new LinkedHashMap<>(fields);
    }

    public Map<String, String> getFields() {
        return fields;
    }
}
