// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

/**
 * A row of the case list (a query record). The unread and hidden flags are worked out on the
 * device and are not stored with the record.
 */
public class CaseListRecord {
    @SerializedName("Id")
    private String id;
    @SerializedName("CaseNumber")
    private String caseNumber;
    @SerializedName("Subject")
    private String subject;
    @SerializedName("Status")
    private String status;
    @SerializedName("LastModifiedDate")
    private Date lastModifiedDate;
    @SerializedName("Feeds")
    private FeedRecords feeds;

    private transient boolean unread;
    private transient boolean hidden;

    public String getId() {
        return id;
    }

    public String getCaseNumber() {
        return caseNumber;
    }

    public String getSubject() {
        return subject;
    }

    public String getStatus() {
        return status;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    /** The newest feed post, or null when the case has none. */
    public CaseListFeedRecord getLatestFeedRecord() {
        return feeds == null || feeds.records == null || feeds.records.isEmpty() ? null : feeds.records.get(0);
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    static class FeedRecords {
        List<CaseListFeedRecord> records;
    }
}
