// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.model;

/**
 * Everything the case feed screen shows: the case, its feed, and the form that describes its
 * fields.
 */
public class CompleteCaseFeed {
    private final String communityId;
    private final CaseDetailRecord caseDetail;
    private final CaseFeed caseFeed;
    private final CaseLayoutData caseLayoutData;
    private final DefaultValues defaultValues;

    public CompleteCaseFeed(String communityId, CaseDetailRecord caseDetail, CaseFeed caseFeed,
                            CaseLayoutData caseLayoutData, DefaultValues defaultValues) {
        this.communityId = communityId;
        this.caseDetail = caseDetail;
        this.caseFeed = caseFeed;
        this.caseLayoutData = caseLayoutData;
        this.defaultValues = defaultValues;
    }

    public String getCommunityId() {
        return communityId;
    }

    public CaseDetailRecord getCaseDetail() {
        return caseDetail;
    }

    public CaseFeed getCaseFeed() {
        return caseFeed;
    }

    public CaseLayoutData getCaseLayoutData() {
        return caseLayoutData;
    }

    public DefaultValues getDefaultValues() {
        return defaultValues;
    }
}
