// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * A case's record (sobjects/Case/{id}), with its custom fields (names ending in __c).
 */
public class CaseDetailRecord {
    @SerializedName("Id")
    private String id;
    @SerializedName("CaseNumber")
    private String caseNumber;
    @SerializedName("Subject")
    private String subject;
    @SerializedName("Description")
    private String description;
    @SerializedName("Status")
    private String status;
    @SerializedName("CreatedDate")
    private Date createdDate;
    @SerializedName("LastModifiedDate")
    private Date lastModifiedDate;
    protected Map<String, String> customFields;

    public String getId() {
        return id;
    }

    public String getCaseNumber() {
        return caseNumber;
    }

    public String getSubject() {
        return subject;
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public Map<String, String> getCustomFields() {
        return customFields == null ? Collections.<String, String>emptyMap() : customFields;
    }
}
