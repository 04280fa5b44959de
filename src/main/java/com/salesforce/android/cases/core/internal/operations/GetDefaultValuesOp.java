/*
 * Loads the default field values described by a DefaultValuesRequest. It tries the local cache and
 * the remote repository under the inherited fetch/save flow and writes values back to the local
 * cache keyed by the same request.
 */
package com.salesforce.android.cases.core.internal.operations;

import com.salesforce.android.cases.core.internal.local.LocalRepository;
import com.salesforce.android.cases.core.internal.remote.RemoteRepository;
import com.salesforce.android.cases.core.model.DefaultValues;
import com.salesforce.android.cases.core.requests.DefaultValuesRequest;
import com.salesforce.android.service.common.utilities.control.Async;

public class GetDefaultValuesOp extends CaseFetchSaveOperation<DefaultValuesRequest, DefaultValues> {

    public GetDefaultValuesOp(DefaultValuesRequest request, LocalRepository localRepository, RemoteRepository remoteRepository) {
        super(request, localRepository, remoteRepository);
    }

    @Override
    protected Async<DefaultValues> fetchFromLocalRepository(LocalRepository localRepository, DefaultValuesRequest request) {
        return localRepository.getDefaultValues(request);
    }

    @Override
    protected Async<DefaultValues> fetchFromRemoteRepository(RemoteRepository remoteRepository, DefaultValuesRequest request) {
        return remoteRepository.getDefaultValues(request);
    }

    @Override
    protected Async<Void> storeInLocalRepository(LocalRepository localRepository, DefaultValuesRequest request, DefaultValues defaultValues) {
        // Reached through writeToDb, which returns an error Async instead of calling this when the
        // operation was built without a local repository.
        return localRepository.setDefaultValues(request, defaultValues);
    }

    @Override
    protected String getOfflineExceptionMessage() {
        // This text becomes the message of the OfflineException that getOfflineException builds in
        // CaseFetchSaveOperation.
        return "Cannot Get Default Values, Offline";
    }

}
