// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.internal.http.response;

import com.salesforce.android.cases.core.model.CaseDetailRecord;

import java.util.Map;

/**
 * The case detail body; CaseDetailResponseAdapter adds the custom fields.
 */
public class CaseDetailResponse extends CaseDetailRecord {

    public void setCustomFields(Map<String, String> customFields) {
        this.customFields = customFields;
    }
}
