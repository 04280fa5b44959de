// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.internal.model;

import com.salesforce.android.cases.core.model.CaseDetailRecord;
import com.salesforce.android.cases.core.model.CaseFeed;
import com.salesforce.android.cases.core.model.CaseLayoutData;
import com.salesforce.android.cases.core.model.CompleteCaseFeed;
import com.salesforce.android.cases.core.model.DefaultValues;

/**
 * Collects the parts of a CompleteCaseFeed as they arrive.
 */
public class CompleteCaseFeedModel {
    private String communityId;
    private CaseDetailRecord caseDetail;
    private CaseFeed caseFeed;
    private CaseLayoutData caseLayoutData;
    private DefaultValues defaultValues;

    public synchronized void setCaseFeed(String communityId, CaseFeed caseFeed) {
        this.communityId = communityId;
        this.caseFeed = caseFeed;
    }

    public synchronized void setCaseDetail(CaseDetailRecord caseDetail) {
        this.caseDetail = caseDetail;
    }

    public synchronized void setCaseLayoutData(CaseLayoutData caseLayoutData) {
        this.caseLayoutData = caseLayoutData;
    }

    public synchronized void setDefaultValues(DefaultValues defaultValues) {
        this.defaultValues = defaultValues;
    }

    public synchronized boolean isComplete() {
        return caseFeed != null && caseDetail != null && caseLayoutData != null && defaultValues != null;
    }

    public synchronized CompleteCaseFeed getResult() {
        return new CompleteCaseFeed(communityId, caseDetail, caseFeed, caseLayoutData, defaultValues);
    }
}
