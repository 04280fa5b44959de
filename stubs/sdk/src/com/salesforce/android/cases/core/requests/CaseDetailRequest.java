// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.requests;

public class CaseDetailRequest extends FetchSaveRequest {

    private final String caseId;

    CaseDetailRequest(CaseDetailRequestBuilder builder) {
        super(builder);
        this.caseId = builder.caseId;
    }

    public String getCaseId() {
        return caseId;
    }

    public static class CaseDetailRequestBuilder
            extends com.salesforce.android.service.common.fetchsave.requests.FetchSaveRequest.FetchSaveRequestBuilder<CaseDetailRequestBuilder> {
        private final String caseId;

        public CaseDetailRequestBuilder(String caseId) {
            this.caseId = caseId;
        }

        @Override
        protected CaseDetailRequestBuilder getThis() {
            return this;
        }

        public CaseDetailRequest build() {
            return new CaseDetailRequest(this);
        }
    }
}
