/*
 * Carries a community id and a case id for fetching a case feed through the fetch-save request
 * machinery; the nested builder collects both values in its constructor, and build() copies them
 * into a request alongside whatever the parent builder gathered.
 */
package com.salesforce.android.cases.core.requests;

public class CaseFeedRequest extends FetchSaveRequest {

    private final String communityId;
    private final String caseId;

    CaseFeedRequest(CaseFeedRequestBuilder builder) {
        super(builder);
        this.communityId = builder.communityId;
        this.caseId = builder.caseId;
    }

    public static class CaseFeedRequestBuilder
            extends com.salesforce.android.service.common.fetchsave.requests.FetchSaveRequest.FetchSaveRequestBuilder<CaseFeedRequestBuilder> {
        private String communityId;
        private String caseId;

        public CaseFeedRequestBuilder(String communityId, String caseId) {
            this.communityId = communityId;
            this.caseId = caseId;
        }

        public CaseFeedRequest build() {
            return new CaseFeedRequest(this);
        }

        /**
         * Returns the concrete builder type so chained setters inherited from the generic parent
         * builder keep yielding CaseFeedRequestBuilder.
         */
        @Override
        protected CaseFeedRequestBuilder getThis() {
            return this;
        }
    }

    /**
     * The Case we are viewing the feed for.
     */
    public String getCaseId() {
        return caseId;
    }

    /**
     * @return The id of the community.
     */
    public String getCommunityId() {
        return communityId;
    }
}
