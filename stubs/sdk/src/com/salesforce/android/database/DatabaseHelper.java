// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * The schema of a DatabaseService's database: its base name, version, creation and upgrade.
 */
public abstract class DatabaseHelper {

    public abstract String getDatabaseName();

    public abstract int getVersion();

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
