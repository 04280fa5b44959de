/*
 * Loads the layout data for creating a case through a named quick action. It reads and writes a
 * cached copy in the local repository, keyed by the CreateCaseQuickActionRequest, and fetches from
 * the remote repository. The inherited fetch/save flow chooses the path and builds the offline
 * error from the message below.
 */
package com.salesforce.android.cases.core.internal.operations;

import com.salesforce.android.cases.core.internal.local.LocalRepository;
import com.salesforce.android.cases.core.internal.remote.RemoteRepository;
import com.salesforce.android.cases.core.model.CaseLayoutData;
import com.salesforce.android.cases.core.requests.CreateCaseQuickActionRequest;
import com.salesforce.android.service.common.utilities.control.Async;

class GetCreateCaseLayoutDataOp extends CaseFetchSaveOperation<CreateCaseQuickActionRequest, CaseLayoutData> {
    public GetCreateCaseLayoutDataOp(CreateCaseQuickActionRequest request, LocalRepository localRepository, RemoteRepository remoteRepository) {
        super(request, localRepository, remoteRepository);
    }

    @Override
    protected Async<CaseLayoutData> fetchFromLocalRepository(LocalRepository localRepository, CreateCaseQuickActionRequest request) {
        return localRepository.getCaseLayoutData(request);
    }

    @Override
    protected Async<CaseLayoutData> fetchFromRemoteRepository(RemoteRepository remoteRepository, CreateCaseQuickActionRequest request) {
        // The remote call is getCreateCaseLayoutData, while the local read and write use
        // getCaseLayoutData and setCaseLayoutData, all taking the same request.
        return remoteRepository.getCreateCaseLayoutData(request);
    }

    @Override
    protected Async<Void> storeInLocalRepository(LocalRepository localRepository, CreateCaseQuickActionRequest request, CaseLayoutData caseLayoutData) {
        // Reached via writeToDb, which returns an error Async instead of calling this when no
        // local repository was given.
        return localRepository.setCaseLayoutData(request, caseLayoutData);
    }

    @Override
    protected String getOfflineExceptionMessage() {
        return "Cannot Get Case Layout Data, Offline";
    }
}
