// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.service.common.fetchsave.internal.operations;

import com.salesforce.android.service.common.fetchsave.exceptions.OfflineException;
import com.salesforce.android.service.common.fetchsave.internal.http.HttpService;
import com.salesforce.android.service.common.fetchsave.requests.FetchSaveRequest;
import com.salesforce.android.service.common.utilities.control.Async;
import com.salesforce.android.service.common.utilities.control.BasicAsync;

/**
 * Fetches a value from the network, saves it in the local database, and falls back on the
 * database as the request allows:
 * - returnIntermediateResults: a cached value is delivered first, then the network's;
 * - returnCachedResults: offline, the cached value answers (else an OfflineException);
 * - cacheResults: the network's value is written to the database.
 */
public abstract class FetchSaveOp<S extends FetchSaveRequest, T> {

    private final S request;
    private final BasicAsync<T> returnValue = new BasicAsync<>();
    private boolean cachedResultDelivered;

    protected FetchSaveOp(S request) {
        this.request = request;
    }

    protected abstract HttpService getHttpService();

    protected abstract Async<T> fetchFromDb(S request);

    protected abstract Async<T> fetchFromHttp(S request);

    protected abstract Async<Void> writeToDb(S request, T result);

    protected abstract OfflineException getOfflineException();

    public Async<T> getReturnValue() {
        return returnValue;
    }

    public FetchSaveOp<S, T> start() {
        boolean online = getHttpService() == null || getHttpService().isNetworkAvailable();
        if (request.returnCachedResults() && (request.returnIntermediateResults() || !online)) {
            fetchCached(online);
        } else if (online) {
            fetchRemote();
        } else {
            returnValue.setError(getOfflineException());
        }
        return this;
    }

    private void fetchCached(final boolean online) {
        fetchFromDb(request)
                .onResult(new Async.ResultHandler<T>() {
                    @Override
                    public void handleResult(Async<?> operation, T result) {
                        if (result != null) {
                            cachedResultDelivered = true;
                            returnValue.setResult(result);
                        }
                    }
                })
                .onComplete(new Async.CompleteHandler() {
                    @Override
                    public void handleComplete(Async<?> operation) {
                        if (online) {
                            fetchRemote();
                        } else if (cachedResultDelivered) {
                            returnValue.complete();
                        } else {
                            returnValue.setError(getOfflineException());
                        }
                    }
                });
    }

    private void fetchRemote() {
        fetchFromHttp(request)
                .onResult(new Async.ResultHandler<T>() {
                    @Override
                    public void handleResult(Async<?> operation, T result) {
                        if (request.cacheResults() && result != null) {
                            writeToDb(request, result);
                        }
                        returnValue.setResult(result);
                    }
                })
                .onError(new Async.ErrorHandler() {
                    @Override
                    public void handleError(Async<?> operation, Throwable throwable) {
                        returnValue.setError(throwable);
                    }
                })
                .onComplete(new Async.CompleteHandler() {
                    @Override
                    public void handleComplete(Async<?> operation) {
                        returnValue.complete();
                    }
                });
    }
}
