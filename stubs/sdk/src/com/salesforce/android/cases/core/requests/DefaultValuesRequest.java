// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.requests;

public class DefaultValuesRequest extends FetchSaveRequest {

    private final String quickActionName;

    DefaultValuesRequest(DefaultValuesRequestBuilder builder) {
        super(builder);
        this.quickActionName = builder.quickActionName;
    }

    public String getQuickActionName() {
        return quickActionName;
    }

    public static class DefaultValuesRequestBuilder
            extends com.salesforce.android.service.common.fetchsave.requests.FetchSaveRequest.FetchSaveRequestBuilder<DefaultValuesRequestBuilder> {
        private final String quickActionName;

        public DefaultValuesRequestBuilder(String quickActionName) {
            this.quickActionName = quickActionName;
        }

        @Override
        protected DefaultValuesRequestBuilder getThis() {
            return this;
        }

        public DefaultValuesRequest build() {
            return new DefaultValuesRequest(this);
        }
    }
}
