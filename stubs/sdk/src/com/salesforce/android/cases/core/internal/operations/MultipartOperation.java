// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.internal.operations;

import com.salesforce.android.cases.core.internal.util.ReturnValue;
import com.salesforce.android.service.common.utilities.control.Async;

/**
 * An operation made of several sub-operations that fill one model. Each time the model is
 * complete its result is delivered; the operation completes when every sub-operation has, and
 * fails with the first error of any of them.
 */
public abstract class MultipartOperation<T> {

    private final ReturnValue<T> returnValue = new ReturnValue<>();
    private int pending;
    private boolean started;

    abstract boolean isModelComplete();

    abstract T getResult();

    public abstract void startTasks();

    public MultipartOperation<T> start() {
        startTasks();
        synchronized (this) {
            started = true;
        }
        checkDone();
        return this;
    }

    public Async<T> getReturnValue() {
        return returnValue;
    }

    /** Called by the result handlers after they filled in a part of the model. */
    public void onModelUpdated() {
        if (isModelComplete()) {
            returnValue.setResult(getResult());
        }
    }

    public void onError(Throwable throwable) {
        returnValue.setError(throwable);
    }

    /** Counts a sub-operation: the operation completes only after it has. */
    public void addAsync(Async<?> async) {
        synchronized (this) {
            pending++;
        }
        async.onComplete(new Async.CompleteHandler() {
            @Override
            public void handleComplete(Async<?> operation) {
                synchronized (MultipartOperation.this) {
                    pending--;
                }
                checkDone();
            }
        });
    }

    private void checkDone() {
        synchronized (this) {
            if (!started || pending > 0) {
                return;
            }
        }
        if (!returnValue.isComplete() && !isModelComplete()) {
            returnValue.setError(new IllegalStateException("The operation ended without all of its parts"));
        }
        returnValue.complete();
    }
}
