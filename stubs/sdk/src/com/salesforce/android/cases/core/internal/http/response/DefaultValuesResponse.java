// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.internal.http.response;

import com.salesforce.android.cases.core.model.DefaultValues;

import java.util.Map;

/**
 * The default-values body; DefaultValuesResponseAdapter collects its fields.
 */
public class DefaultValuesResponse extends DefaultValues {

    public void setFields(Map<String, String> fields) {
        this.fields = fields;
    }
}
