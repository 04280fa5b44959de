/*
 * Describes a request for a case's feed that is tied to a quick action name and a community URL;
 * the three values are fixed in the builder's constructor, and build() hands the builder to the
 * package-private constructor, which passes it to the parent first and then copies the three
 * strings.
 */
package com.salesforce.android.cases.core.requests;

public class CompleteCaseFeedRequest extends FetchSaveRequest {

    private final String caseId;
    private final String quickActionName;
    private final String communityUrl;

    CompleteCaseFeedRequest(CompleteCaseFeedRequestBuilder builder) {
        super(builder);
        this.caseId = builder.caseId;
        this.quickActionName = builder.quickActionName;
        this.communityUrl = builder.communityUrl;
    }

    public static class CompleteCaseFeedRequestBuilder
            extends com.salesforce.android.service.common.fetchsave.requests.FetchSaveRequest.FetchSaveRequestBuilder<CompleteCaseFeedRequestBuilder> {

        private final String caseId;
        private final String quickActionName;
        private final String communityUrl;

        public CompleteCaseFeedRequestBuilder(String caseId, String quickActionName, String communityUrl) {
            this.caseId = caseId;
            this.quickActionName = quickActionName;
            this.communityUrl = communityUrl;
        }

        /**
         * Gives the generic parent builder the concrete type, so inherited chained setters return
         * this builder and build() stays reachable at the end of the chain.
         */
        @Override
        protected CompleteCaseFeedRequestBuilder getThis() {
            return this;
        }

        public CompleteCaseFeedRequest build() {
            return new CompleteCaseFeedRequest(this);
        }
    }

    public String getCaseId() {
        return caseId;
    }

    public String getCommunityUrl() {
        return communityUrl;
    }

    public String getQuickActionName() {
        return quickActionName;
    }
}
