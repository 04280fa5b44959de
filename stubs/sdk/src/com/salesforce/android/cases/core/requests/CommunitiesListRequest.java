// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.requests;

public class CommunitiesListRequest extends FetchSaveRequest {

    CommunitiesListRequest(CommunitiesListRequestBuilder builder) {
        super(builder);
    }

    public static class CommunitiesListRequestBuilder
            extends com.salesforce.android.service.common.fetchsave.requests.FetchSaveRequest.FetchSaveRequestBuilder<CommunitiesListRequestBuilder> {

        @Override
        protected CommunitiesListRequestBuilder getThis() {
            return this;
        }

        public CommunitiesListRequest build() {
            return new CommunitiesListRequest(this);
        }
    }
}
