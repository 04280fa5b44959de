/*
 * Loads the detail record of one case for a CaseDetailRequest. It reads and writes the local
 * repository's cached copy keyed by that request and fetches a fresh copy from the remote
 * repository. The inherited fetch/save flow decides which path runs and builds the offline error
 * from the message below.
 */
package com.salesforce.android.cases.core.internal.operations;

import com.salesforce.android.cases.core.internal.local.LocalRepository;
import com.salesforce.android.cases.core.internal.remote.RemoteRepository;
import com.salesforce.android.cases.core.model.CaseDetailRecord;
import com.salesforce.android.cases.core.requests.CaseDetailRequest;
import com.salesforce.android.service.common.utilities.control.Async;

public class GetCaseDetailOp extends CaseFetchSaveOperation<CaseDetailRequest, CaseDetailRecord> {
    public GetCaseDetailOp(CaseDetailRequest request, LocalRepository localRepository, RemoteRepository remoteRepository) {
        super(request, localRepository, remoteRepository);
    }

    @Override
    protected Async<CaseDetailRecord> fetchFromLocalRepository(LocalRepository localRepository, CaseDetailRequest request) {
        // Reached through fetchFromDb, which returns an error Async instead of calling this when
        // no local repository was supplied, so the repository is non-null here.
        return localRepository.getCaseDetail(request);
    }

    @Override
    protected Async<CaseDetailRecord> fetchFromRemoteRepository(RemoteRepository remoteRepository, CaseDetailRequest request) {
        return remoteRepository.getCaseDetail(request);
    }

    @Override
    protected Async<Void> storeInLocalRepository(LocalRepository localRepository, CaseDetailRequest request, CaseDetailRecord casedetail) {
        return localRepository.setCaseDetail(request, casedetail);
    }

    @Override
    protected String getOfflineExceptionMessage() {
        return "Cannot Get Case Detail, Offline";
    }
}
