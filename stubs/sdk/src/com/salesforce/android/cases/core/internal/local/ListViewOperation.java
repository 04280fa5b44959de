// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.internal.local;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.salesforce.android.cases.core.model.ListViewDescribe;
import com.salesforce.android.cases.core.requests.ListViewDescribeRequest;
import com.salesforce.android.cases.core.requests.ListViewRequest;
import com.salesforce.android.database.DatabaseReadOperation;
import com.salesforce.android.database.DatabaseWriteOperation;

/**
 * Database operations on list views: the id and label found for a list name, and the description
 * of a list view.
 */
final class ListViewOperation {

    private ListViewOperation() {
    }

    static class ReadListViewDescribe implements DatabaseReadOperation<ListViewDescribe> {
        private final ListViewDescribeRequest request;

        ReadListViewDescribe(ListViewDescribeRequest request) {
            this.request = request;
        }

        @Override
        public ListViewDescribe read(SQLiteDatabase db) {
            return CacheEntries.read(db, CacheEntries.KIND_LIST_VIEW_DESCRIBE, request.getListViewId(), ListViewDescribe.class);
        }
    }

    static class WriteListViewDescribe implements DatabaseWriteOperation {
        private final ListViewDescribeRequest request;
        private final ListViewDescribe describe;

        WriteListViewDescribe(ListViewDescribeRequest request, ListViewDescribe describe) {
            this.request = request;
            this.describe = describe;
        }

        @Override
        public void write(SQLiteDatabase db) {
            CacheEntries.write(db, CacheEntries.KIND_LIST_VIEW_DESCRIBE, request.getListViewId(), describe);
        }
    }

    static class ReadListViewId implements DatabaseReadOperation<String> {
        private final ListViewRequest request;

        ReadListViewId(ListViewRequest request) {
            this.request = request;
        }

        @Override
        public String read(SQLiteDatabase db) {
            return readColumn(db, request.getListName(), CaseDatabaseHelper.COLUMN_LIST_VIEW_ID);
        }
    }

    static class ReadListViewLabel implements DatabaseReadOperation<String> {
        private final ListViewRequest request;

        ReadListViewLabel(ListViewRequest request) {
            this.request = request;
        }

        @Override
        public String read(SQLiteDatabase db) {
            return readColumn(db, request.getListName(), CaseDatabaseHelper.COLUMN_LABEL);
        }
    }

    static class WriteListViewId implements DatabaseWriteOperation {
        private final ListViewRequest request;
        private final String listViewId;

        WriteListViewId(ListViewRequest request, String listViewId) {
            this.request = request;
            this.listViewId = listViewId;
        }

        @Override
        public void write(SQLiteDatabase db) {
            writeColumn(db, request.getListName(), CaseDatabaseHelper.COLUMN_LIST_VIEW_ID, listViewId);
        }
    }

    static class WriteListViewLabel implements DatabaseWriteOperation {
        private final ListViewRequest request;
        private final String label;

        WriteListViewLabel(ListViewRequest request, String label) {
            this.request = request;
            this.label = label;
        }

        @Override
        public void write(SQLiteDatabase db) {
            writeColumn(db, request.getListName(), CaseDatabaseHelper.COLUMN_LABEL, label);
        }
    }

    private static String readColumn(SQLiteDatabase db, String listName, String column) {
        if (listName == null) {
            return null;
        }
        Cursor cursor = db.query(CaseDatabaseHelper.TABLE_LIST_VIEW, new String[]{column},
                CaseDatabaseHelper.COLUMN_LIST_NAME + " = ?", new String[]{listName}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private static void writeColumn(SQLiteDatabase db, String listName, String column, String value) {
        if (listName == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(column, value);
        int updated = db.update(CaseDatabaseHelper.TABLE_LIST_VIEW, values,
                CaseDatabaseHelper.COLUMN_LIST_NAME + " = ?", new String[]{listName});
        if (updated == 0) {
            values.put(CaseDatabaseHelper.COLUMN_LIST_NAME, listName);
            db.insert(CaseDatabaseHelper.TABLE_LIST_VIEW, null, values);
        }
    }
}
