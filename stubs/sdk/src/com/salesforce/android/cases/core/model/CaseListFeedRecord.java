// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * The latest feed post of a case in the case list.
 */
public class CaseListFeedRecord {
    @SerializedName("Id")
    private String id;
    @SerializedName("LastModifiedDate")
    private Date lastModifiedDate;
    @SerializedName("CreatedById")
    private String createdById;

    public String getId() {
        return id;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public String getCreatedById() {
        return createdById;
    }
}
