// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.service.common.fetchsave.requests;

/**
 * A request of a fetch-save operation, with its caching choices:
 * cacheResults - store what the network returns;
 * returnCachedResults - the cache may answer when the device is offline;
 * returnIntermediateResults - a cached answer is delivered first, then the network's.
 */
public abstract class FetchSaveRequest {

    private final boolean cacheResults;
    private final boolean returnCachedResults;
    private final boolean returnIntermediateResults;

    protected FetchSaveRequest(FetchSaveRequestBuilder<?> builder) {
        cacheResults = builder.cacheResults;
        returnCachedResults = builder.returnCachedResults;
        returnIntermediateResults = builder.returnIntermediateResults;
    }

    public boolean cacheResults() {
        return cacheResults;
    }

    public boolean returnCachedResults() {
        return returnCachedResults;
    }

    public boolean returnIntermediateResults() {
        return returnIntermediateResults;
    }

    public abstract static class FetchSaveRequestBuilder<B extends FetchSaveRequestBuilder<B>> {
        boolean cacheResults = true;
        boolean returnCachedResults = true;
        boolean returnIntermediateResults = false;

        protected abstract B getThis();

        public B cacheResults(boolean cacheResults) {
            this.cacheResults = cacheResults;
            return getThis();
        }

        public B returnCachedResults(boolean returnCachedResults) {
            this.returnCachedResults = returnCachedResults;
            return getThis();
        }

        public B returnIntermediateResults(boolean returnIntermediateResults) {
            this.returnIntermediateResults = returnIntermediateResults;
            return getThis();
        }
    }
}
