// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.requests;

public class CaseListRequest extends FetchSaveRequest {

    private final String filterCondition;

    CaseListRequest(CaseListRequestBuilder builder) {
        super(builder);
        this.filterCondition = builder.filterCondition;
    }

    public static CaseListRequest create(String filterCondition) {
        return new CaseListRequestBuilder(filterCondition).build();
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public static class CaseListRequestBuilder
            extends com.salesforce.android.service.common.fetchsave.requests.FetchSaveRequest.FetchSaveRequestBuilder<CaseListRequestBuilder> {
        private final String filterCondition;

        public CaseListRequestBuilder(String filterCondition) {
            this.filterCondition = filterCondition;
        }

        @Override
        protected CaseListRequestBuilder getThis() {
            return this;
        }

        public CaseListRequest build() {
            return new CaseListRequest(this);
        }
    }
}
