// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.requests;

public class CreateCaseQuickActionRequest extends FetchSaveRequest {

    private final String quickActionName;

    CreateCaseQuickActionRequest(CreateCaseQuickActionRequestBuilder builder) {
        super(builder);
        this.quickActionName = builder.quickActionName;
    }

    public String getQuickActionName() {
        return quickActionName;
    }

    public static class CreateCaseQuickActionRequestBuilder
            extends com.salesforce.android.service.common.fetchsave.requests.FetchSaveRequest.FetchSaveRequestBuilder<CreateCaseQuickActionRequestBuilder> {
        private final String quickActionName;

        public CreateCaseQuickActionRequestBuilder(String quickActionName) {
            this.quickActionName = quickActionName;
        }

        @Override
        protected CreateCaseQuickActionRequestBuilder getThis() {
            return this;
        }

        public CreateCaseQuickActionRequest build() {
            return new CreateCaseQuickActionRequest(this);
        }
    }
}
