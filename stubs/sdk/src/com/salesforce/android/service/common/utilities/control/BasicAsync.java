// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.service.common.utilities.control;

import com.salesforce.android.service.common.utilities.functional.Function;

import java.util.ArrayList;
import java.util.List;

/**
 * An Async whose outcome is set by its owner. Handlers added after a result, an error or the
 * completion hear the latest of them at once. Handlers run on the thread that sets the outcome.
 */
public class BasicAsync<T> implements Async<T> {

    private final List<ResultHandler<? super T>> resultHandlers = new ArrayList<>();
    private final List<ErrorHandler> errorHandlers = new ArrayList<>();
    private final List<CompleteHandler> completeHandlers = new ArrayList<>();

    private boolean hasResult;
    private T result;
    private Throwable error;
    private boolean complete;

    public static <T> Async<T> error(Throwable throwable) {
        return new BasicAsync<T>().setError(throwable);
    }

    /** An Async that is already complete and delivers no result. */
    public static <T> Async<T> immediate() {
        return new BasicAsync<T>().complete();
    }

    public static <T> Async<T> immediate(T result) {
        return new BasicAsync<T>().setResult(result).complete();
    }

    public BasicAsync<T> setResult(T value) {
        List<ResultHandler<? super T>> handlers;
        synchronized (this) {
            if (complete) {
                return this;
            }
            hasResult = true;
            result = value;
            handlers = new ArrayList<>(resultHandlers);
        }
        for (ResultHandler<? super T> handler : handlers) {
            handler.handleResult(this, value);
        }
        return this;
    }

    /** Ends this Async with an error; it then counts as complete. */
    public BasicAsync<T> setError(Throwable throwable) {
        List<ErrorHandler> handlers;
        synchronized (this) {
            if (complete) {
                return this;
            }
            error = throwable;
            handlers = new ArrayList<>(errorHandlers);
        }
        for (ErrorHandler handler : handlers) {
            handler.handleError(this, throwable);
        }
        return complete();
    }

    public BasicAsync<T> complete() {
        List<CompleteHandler> handlers;
        synchronized (this) {
            if (complete) {
                return this;
            }
            complete = true;
            handlers = new ArrayList<>(completeHandlers);
        }
        for (CompleteHandler handler : handlers) {
            handler.handleComplete(this);
        }
        return this;
    }

    @Override
    public synchronized boolean isComplete() {
        return complete;
    }

    @Override
    public Async<T> onResult(ResultHandler<? super T> handler) {
        boolean deliver;
        T value;
        synchronized (this) {
            resultHandlers.add(handler);
            deliver = hasResult;
            value = result;
        }
        if (deliver) {
            handler.handleResult(this, value);
        }
        return this;
    }

    @Override
    public Async<T> onError(ErrorHandler handler) {
        Throwable current;
        synchronized (this) {
            errorHandlers.add(handler);
            current = error;
        }
        if (current != null) {
            handler.handleError(this, current);
        }
        return this;
    }

    @Override
    public Async<T> onComplete(CompleteHandler handler) {
        boolean done;
        synchronized (this) {
            completeHandlers.add(handler);
            done = complete;
        }
        if (done) {
            handler.handleComplete(this);
        }
        return this;
    }

    @Override
    public Async<T> addHandler(Handler<? super T> handler) {
        onResult(handler);
        onError(handler);
        return onComplete(handler);
    }

    @Override
    public <R> Async<R> chain(final Function<? super T, ? extends Async<? extends R>> function) {
        final BasicAsync<R> chained = new BasicAsync<>();
        final int[] pending = {0};
        final boolean[] sourceDone = {false};
        final CompleteHandler innerDone = new CompleteHandler() {
            @Override
            public void handleComplete(Async<?> operation) {
                boolean finish;
                synchronized (pending) {
                    pending[0]--;
                    finish = pending[0] == 0 && sourceDone[0];
                }
                if (finish) {
                    chained.complete();
                }
            }
        };
        onResult(new ResultHandler<T>() {
            @Override
            public void handleResult(Async<?> operation, T value) {
                Async<? extends R> inner;
                try {
                    inner = function.apply(value);
                } catch (RuntimeException e) {
                    chained.setError(e);
                    return;
                }
                if (inner == null) {
                    return;
                }
                synchronized (pending) {
                    pending[0]++;
                }
                inner.onResult(new ResultHandler<R>() {
                    @Override
                    public void handleResult(Async<?> innerOperation, R innerResult) {
                        chained.setResult(innerResult);
                    }
                });
                inner.onError(new ErrorHandler() {
                    @Override
                    public void handleError(Async<?> innerOperation, Throwable throwable) {
                        chained.setError(throwable);
                    }
                });
                inner.onComplete(innerDone);
            }
        });
        onError(new ErrorHandler() {
            @Override
            public void handleError(Async<?> operation, Throwable throwable) {
                chained.setError(throwable);
            }
        });
        onComplete(new CompleteHandler() {
            @Override
            public void handleComplete(Async<?> operation) {
                boolean finish;
                synchronized (pending) {
                    sourceDone[0] = true;
                    finish = pending[0] == 0;
                }
                if (finish) {
                    chained.complete();
                }
            }
        });
        return chained;
    }

    @Override
    public <R> Async<R> map(final Function<? super T, ? extends R> function) {
        final BasicAsync<R> mapped = new BasicAsync<>();
        onResult(new ResultHandler<T>() {
            @Override
            public void handleResult(Async<?> operation, T value) {
                try {
                    mapped.setResult(function.apply(value));
                } catch (RuntimeException e) {
                    mapped.setError(e);
                }
            }
        });
        onError(new ErrorHandler() {
            @Override
            public void handleError(Async<?> operation, Throwable throwable) {
                mapped.setError(throwable);
            }
        });
        onComplete(new CompleteHandler() {
            @Override
            public void handleComplete(Async<?> operation) {
                mapped.complete();
            }
        });
        return mapped;
    }
}
