package com.salesforce.android.cases.core.internal.operations;

import com.salesforce.android.cases.core.internal.local.LocalRepository;
import com.salesforce.android.cases.core.internal.remote.RemoteRepository;
import com.salesforce.android.service.common.fetchsave.exceptions.OfflineException;
import com.salesforce.android.service.common.fetchsave.internal.http.HttpService;
import com.salesforce.android.service.common.fetchsave.internal.operations.FetchSaveOp;
import com.salesforce.android.service.common.fetchsave.requests.FetchSaveRequest;
import com.salesforce.android.service.common.utilities.control.Async;
import com.salesforce.android.service.common.utilities.control.BasicAsync;

/**
 * <class>CaseFetchSaveOperation</class> wraps the <class>FetchSaveOp</class> to implement the common pattern we have
 * for operations using FetchSaveOp. A caller passes the following:
 * A request object
 * A <class>LocalRepository</class>
 * A <class>RemoteRepository</class>
 * A subclass then implements the methods to actually load or save data to the appropriate repository.
 *
 * @param <S> the FetchSaveRequest for the operation
 * @param <T> the return type of the operation
 */
abstract class CaseFetchSaveOperation<S extends FetchSaveRequest, T> extends FetchSaveOp<S, T> {
    final LocalRepository mLocalRepository;
    private final RemoteRepository mRemoteRepository;

    public CaseFetchSaveOperation(S request, LocalRepository localRepository, RemoteRepository remoteRepository) {
        super(request);

        mLocalRepository = localRepository;
        mRemoteRepository = remoteRepository;
    }

    @Override
    protected HttpService getHttpService() {
        return mRemoteRepository;
    }

    @Override
    protected Async<T> fetchFromDb(S request) {
        if (mLocalRepository == null) {
            return BasicAsync.error(new IllegalStateException(
                    "Operations that support caching must provide a LocalRepository."));
        }
        return fetchFromLocalRepository(mLocalRepository, request);
    }

    @Override
    protected Async<T> fetchFromHttp(S request) {
        return fetchFromRemoteRepository(mRemoteRepository, request);
    }

    @Override
    protected Async<Void> writeToDb(S request, T result) {
        if (mLocalRepository == null) {
            return BasicAsync.error(new IllegalStateException(
                    "Operations that support caching must provide a LocalRepository."));
        }
        return storeInLocalRepository(mLocalRepository, request, result);
    }

    @Override
    protected OfflineException getOfflineException() {
        return new OfflineException(getOfflineExceptionMessage());
    }

    /**
     * Override this method to fetch data from the given LocalRepository.
     *
     * @param localRepository The LocalRepository to fetch data from.
     * @param request         The request to load data for.
     * @return An Async of type T.
     */
    protected Async<T> fetchFromLocalRepository(LocalRepository localRepository, S request) {
        return BasicAsync.immediate();
    }

    /**
     * Override this method to fetch data from the given RemoteRepository.
     *
     * @param remoteRepository The RemoteRepository to fetch data from.
     * @param request          The request to load data for.
     * @return An Async of type T.
     */
    protected abstract Async<T> fetchFromRemoteRepository(RemoteRepository remoteRepository, S request);

    /**
     * Override this method to store data in the given LocalRepository.
     *
     * @param localRepository The LocalRepository to store data in.
     * @param request         The request to store data for.
     * @param data            The data to store.
     * @return An Async of Void.
     */
    protected Async<Void> storeInLocalRepository(LocalRepository localRepository, S request, T data) {
        return BasicAsync.immediate();
    }

    /**
     * Override this method to provide a String describing why the offline exception was thrown.
     * @return The offline exception message.
     */
    protected abstract String getOfflineExceptionMessage();
}
