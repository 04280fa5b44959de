// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.model;

import java.util.Collections;
import java.util.Map;

/**
 * The quick action's default field values, by field name.
 */
public class DefaultValues {
    protected Map<String, String> fields;

    public Map<String, String> getFields() {
        return fields == null ? Collections.<String, String>emptyMap() : fields;
    }
}
