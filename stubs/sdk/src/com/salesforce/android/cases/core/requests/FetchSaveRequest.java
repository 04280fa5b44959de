// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.requests;

/**
 * Base of the case requests: a fetch-save request of the service-common layer.
 */
public abstract class FetchSaveRequest extends com.salesforce.android.service.common.fetchsave.requests.FetchSaveRequest {

    protected FetchSaveRequest(FetchSaveRequestBuilder<?> builder) {
        super(builder);
    }
}
