// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.internal.local;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

/**
 * Reads and writes the JSON copies in the cache table.
 */
final class CacheEntries {

    static final String KIND_CASE_DETAIL = "case_detail";
    static final String KIND_CASE_FEED = "case_feed";
    static final String KIND_CASE_LIST = "case_list";
    static final String KIND_CASE_LAYOUT = "case_layout";
    static final String KIND_DEFAULT_VALUES = "default_values";
    static final String KIND_COMMUNITIES = "communities";
    static final String KIND_LIST_VIEW_DESCRIBE = "list_view_describe";
    /** Key of the kinds stored once, not per request. */
    static final String SINGLE = "";

    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

    private CacheEntries() {
    }

    static <T> T read(SQLiteDatabase db, String kind, String key, Type type) {
        if (key == null) {
            return null;
        }
        Cursor cursor = db.query(CaseDatabaseHelper.TABLE_CACHE, new String[]{CaseDatabaseHelper.COLUMN_JSON},
                CaseDatabaseHelper.COLUMN_KIND + " = ? AND " + CaseDatabaseHelper.COLUMN_KEY + " = ?",
                new String[]{kind, key}, null, null, null);
        try {
            return cursor.moveToFirst() ? GSON.<T>fromJson(cursor.getString(0), type) : null;
        } finally {
            cursor.close();
        }
    }

    static void write(SQLiteDatabase db, String kind, String key, Object value) {
        if (key == null || value == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(CaseDatabaseHelper.COLUMN_KIND, kind);
        values.put(CaseDatabaseHelper.COLUMN_KEY, key);
        values.put(CaseDatabaseHelper.COLUMN_JSON, GSON.toJson(value));
        db.insertWithOnConflict(CaseDatabaseHelper.TABLE_CACHE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
