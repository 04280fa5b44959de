// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.ui.internal.features.caselist.viewmodel;

import java.util.Date;

/**
 * A row of the case list.
 */
public class CaseListItemViewModel {
    private final String caseId;
    private final String caseNumber;
    private final String subject;
    private final String status;
    private final Date lastModifiedDate;
    private boolean unread;

    public CaseListItemViewModel(String caseId, String caseNumber, String subject, String status,
                                 Date lastModifiedDate, boolean unread) {
        this.caseId = caseId;
        this.caseNumber = caseNumber;
        this.subject = subject;
        this.status = status;
        this.lastModifiedDate = lastModifiedDate;
        this.unread = unread;
    }

    public String getCaseId() {
        return caseId;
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

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }
}
