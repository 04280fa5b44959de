// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.internal.http.util;

import java.util.Date;

public final class CaseConstants {

    private CaseConstants() {
    }

    /** The last-read date of a case never read: before every feed post. */
    public static final Date NO_DATE = new Date(0);
}
