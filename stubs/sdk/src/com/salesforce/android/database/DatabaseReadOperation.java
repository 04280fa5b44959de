// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Reads one value; null means nothing is stored.
 */
public interface DatabaseReadOperation<T> {
    T read(SQLiteDatabase db);
}
