// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.service.common.utilities.control;

import com.salesforce.android.service.common.utilities.functional.Function;

/**
 * The result of an operation that finishes later. It may deliver several results (a cached one,
 * then a fresh one) before it completes, or end with an error.
 */
public interface Async<T> {

    Async<T> onResult(ResultHandler<? super T> handler);

    Async<T> onError(ErrorHandler handler);

    Async<T> onComplete(CompleteHandler handler);

    /** Adds a handler that hears results, the error and completion alike. */
    Async<T> addHandler(Handler<? super T> handler);

    /** Each result is handed to the function; the results of the Async it returns are passed on. */
    <R> Async<R> chain(Function<? super T, ? extends Async<? extends R>> function);

    /** Each result is passed on through the function. */
    <R> Async<R> map(Function<? super T, ? extends R> function);

    boolean isComplete();

    interface ResultHandler<T> {
        void handleResult(Async<?> operation, T result);
    }

    interface ErrorHandler {
        void handleError(Async<?> operation, Throwable throwable);
    }

    interface CompleteHandler {
        void handleComplete(Async<?> operation);
    }

    interface Handler<T> extends ResultHandler<T>, ErrorHandler, CompleteHandler {
    }
}
