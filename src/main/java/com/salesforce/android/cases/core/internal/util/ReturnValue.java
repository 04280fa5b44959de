/*
 * Lets internal code finish a BasicAsync directly: each override passes its argument to the
 * parent's method and then returns this same object, so calls can be chained.
 */
package com.salesforce.android.cases.core.internal.util;

import com.salesforce.android.service.common.utilities.control.BasicAsync;

/**
 * Exposing messaging on Async for internal usage.
 */
public class ReturnValue<T> extends BasicAsync<T> {

    @Override
    public BasicAsync<T> complete() {
        super.complete();
        return this;
    }

    @Override
    public BasicAsync<T> setError(Throwable throwable) {
        super.setError(throwable);
        return this;
    }

    @Override
    public BasicAsync<T> setResult(T value) {
        super.setResult(value);
        return this;
    }

}
