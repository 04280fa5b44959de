// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.requests;

/**
 * Builder of a request that neither reads nor writes the local cache.
 */
public abstract class NoCacheRequestBuilder<B extends NoCacheRequestBuilder<B>>
        extends com.salesforce.android.service.common.fetchsave.requests.FetchSaveRequest.FetchSaveRequestBuilder<B> {

    protected NoCacheRequestBuilder() {
        cacheResults(false);
        returnCachedResults(false);
        returnIntermediateResults(false);
    }
}
