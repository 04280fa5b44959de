// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.internal.operations.resulthandlers;

import com.salesforce.android.cases.core.internal.model.CompleteCaseFeedModel;
import com.salesforce.android.cases.core.internal.operations.MultipartOperation;
import com.salesforce.android.cases.core.model.CaseDetailRecord;

public class GetCaseDetailHandler extends ModelResultHandler<CaseDetailRecord> {

    public GetCaseDetailHandler(MultipartOperation<?> operation, CompleteCaseFeedModel model) {
        super(operation, model);
    }

    @Override
    void fill(CompleteCaseFeedModel model, CaseDetailRecord result) {
        model.setCaseDetail(result);
    }
}
