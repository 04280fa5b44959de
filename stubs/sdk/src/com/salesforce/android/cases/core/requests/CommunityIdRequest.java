// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.requests;

public class CommunityIdRequest extends FetchSaveRequest {

    private final String communityUrl;

    CommunityIdRequest(CommunityIdRequestBuilder builder) {
        super(builder);
        this.communityUrl = builder.communityUrl;
    }

    public String getCommunityUrl() {
        return communityUrl;
    }

    public static class CommunityIdRequestBuilder
            extends com.salesforce.android.service.common.fetchsave.requests.FetchSaveRequest.FetchSaveRequestBuilder<CommunityIdRequestBuilder> {
        private final String communityUrl;

        public CommunityIdRequestBuilder(String communityUrl) {
            this.communityUrl = communityUrl;
        }

        @Override
        protected CommunityIdRequestBuilder getThis() {
            return this;
        }

        public CommunityIdRequest build() {
            return new CommunityIdRequest(this);
        }
    }
}
