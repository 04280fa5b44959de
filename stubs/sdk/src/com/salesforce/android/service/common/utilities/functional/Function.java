// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.service.common.utilities.functional;

public interface Function<I, O> {
    O apply(I input);
}
