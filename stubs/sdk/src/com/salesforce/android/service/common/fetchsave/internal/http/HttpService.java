// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.service.common.fetchsave.internal.http;

/**
 * The network side of a fetch-save operation.
 */
public interface HttpService {
    boolean isNetworkAvailable();
}
