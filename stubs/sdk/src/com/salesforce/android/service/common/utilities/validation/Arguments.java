// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.service.common.utilities.validation;

public final class Arguments {

    private Arguments() {
    }

    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new IllegalArgumentException("Argument must not be null");
        }
        return value;
    }
}
