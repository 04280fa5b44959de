// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core;

import com.salesforce.android.service.common.http.AuthenticatedUser;

/**
 * What the case SDK talks to: the community's URL (the base of every REST path), the create-case
 * quick action, the case list view's name, and the signed-in user (none: only creating a case).
 */
public class CaseConfiguration {

    private final String communityUrl;
    private final String createCaseActionName;
    private final String caseListName;
    private final AuthenticatedUser authenticatedUser;

    CaseConfiguration(Builder builder) {
        communityUrl = builder.communityUrl;
        createCaseActionName = builder.createCaseActionName;
        caseListName = builder.caseListName;
        authenticatedUser = builder.authenticatedUser;
    }

    public String getCommunityUrl() {
        return communityUrl;
    }

    public String getCreateCaseActionName() {
        return createCaseActionName;
    }

    public String getCaseListName() {
        return caseListName;
    }

    public AuthenticatedUser getAuthenticatedUser() {
        return authenticatedUser;
    }

    public static class Builder {
        private final String communityUrl;
        private final String createCaseActionName;
        private String caseListName;
        private AuthenticatedUser authenticatedUser;

        public Builder(String communityUrl, String createCaseActionName) {
            this.communityUrl = communityUrl;
            this.createCaseActionName = createCaseActionName;
        }

        public Builder caseListName(String caseListName) {
            this.caseListName = caseListName;
            return this;
        }

        public Builder authenticatedUser(AuthenticatedUser authenticatedUser) {
            this.authenticatedUser = authenticatedUser;
            return this;
        }

        public CaseConfiguration build() {
            if (communityUrl == null || createCaseActionName == null) {
                throw new IllegalStateException("A community URL and a create-case action name are required");
            }
            return new CaseConfiguration(this);
        }
    }
}
