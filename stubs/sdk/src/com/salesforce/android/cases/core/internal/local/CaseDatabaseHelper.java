// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.internal.local;

import android.database.sqlite.SQLiteDatabase;

import com.salesforce.android.database.DatabaseHelper;

/**
 * The case cache schema: JSON copies of server answers by kind and key, the device's own case
 * flags (hidden, last read), and the list views found by name.
 */
class CaseDatabaseHelper extends DatabaseHelper {

    static final String TABLE_CACHE = "cache_entry";
    static final String COLUMN_KIND = "kind";
    static final String COLUMN_KEY = "entry_key";
    static final String COLUMN_JSON = "json";

    static final String TABLE_CASE_STATUS = "case_status";
    static final String COLUMN_CASE_ID = "case_id";
    static final String COLUMN_HIDDEN = "hidden";
    static final String COLUMN_LAST_READ = "last_read_date";

    static final String TABLE_LIST_VIEW = "list_view";
    static final String COLUMN_LIST_NAME = "list_name";
    static final String COLUMN_LIST_VIEW_ID = "list_view_id";
    static final String COLUMN_LABEL = "label";

    @Override
    public String getDatabaseName() {
        return "sf_cases";
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CACHE + " (" + COLUMN_KIND + " TEXT NOT NULL, " + COLUMN_KEY
                + " TEXT NOT NULL, " + COLUMN_JSON + " TEXT NOT NULL, PRIMARY KEY (" + COLUMN_KIND + ", "
                + COLUMN_KEY + "))");
        db.execSQL("CREATE TABLE " + TABLE_CASE_STATUS + " (" + COLUMN_CASE_ID + " TEXT PRIMARY KEY, "
                + COLUMN_HIDDEN + " INTEGER, " + COLUMN_LAST_READ + " INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_LIST_VIEW + " (" + COLUMN_LIST_NAME + " TEXT PRIMARY KEY, "
                + COLUMN_LIST_VIEW_ID + " TEXT, " + COLUMN_LABEL + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CACHE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CASE_STATUS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LIST_VIEW);
        onCreate(db);
    }
}
