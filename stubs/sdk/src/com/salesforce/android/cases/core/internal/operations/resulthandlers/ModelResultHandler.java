// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.internal.operations.resulthandlers;

import com.salesforce.android.cases.core.internal.model.CompleteCaseFeedModel;
import com.salesforce.android.cases.core.internal.operations.MultipartOperation;
import com.salesforce.android.service.common.utilities.control.Async;

/**
 * Puts each result of a sub-operation into the model, then lets the operation check it; an error
 * fails the operation.
 */
abstract class ModelResultHandler<T> implements Async.Handler<T> {

    final MultipartOperation<?> operation;
    final CompleteCaseFeedModel model;

    ModelResultHandler(MultipartOperation<?> operation, CompleteCaseFeedModel model) {
        this.operation = operation;
        this.model = model;
    }

    abstract void fill(CompleteCaseFeedModel model, T result);

    @Override
    public void handleResult(Async<?> async, T result) {
        fill(model, result);
        operation.onModelUpdated();
    }

    @Override
    public void handleError(Async<?> async, Throwable throwable) {
        operation.onError(throwable);
    }

    @Override
    public void handleComplete(Async<?> async) {
    }
}
