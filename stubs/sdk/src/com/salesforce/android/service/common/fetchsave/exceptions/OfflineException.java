// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.service.common.fetchsave.exceptions;

/**
 * The device has no network and no cached answer could stand in.
 */
public class OfflineException extends Exception {
    public OfflineException(String message) {
        super(message);
    }
}
