// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.database;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseWriteOperation {
    void write(SQLiteDatabase db);
}
