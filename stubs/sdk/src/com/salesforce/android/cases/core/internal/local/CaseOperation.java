// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.internal.local;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.reflect.TypeToken;
import com.salesforce.android.cases.core.model.CaseDetailRecord;
import com.salesforce.android.cases.core.model.CaseFeed;
import com.salesforce.android.cases.core.model.CaseListRecord;
import com.salesforce.android.cases.core.requests.CaseDetailRequest;
import com.salesforce.android.cases.core.requests.CaseFeedRequest;
import com.salesforce.android.database.DatabaseReadOperation;
import com.salesforce.android.database.DatabaseWriteOperation;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Database operations on cases: their details, feeds, the case list, and the hidden and last-read
 * flags kept on the device.
 */
final class CaseOperation {

    private CaseOperation() {
    }

    static class ReadCaseDetail implements DatabaseReadOperation<CaseDetailRecord> {
        private final CaseDetailRequest request;

        ReadCaseDetail(CaseDetailRequest request) {
            this.request = request;
        }

        @Override
        public CaseDetailRecord read(SQLiteDatabase db) {
            return CacheEntries.read(db, CacheEntries.KIND_CASE_DETAIL, request.getCaseId(), CaseDetailRecord.class);
        }
    }

    static class WriteCaseDetail implements DatabaseWriteOperation {
        private final CaseDetailRequest request;
        private final CaseDetailRecord caseDetail;

        WriteCaseDetail(CaseDetailRequest request, CaseDetailRecord caseDetail) {
            this.request = request;
            this.caseDetail = caseDetail;
        }

        @Override
        public void write(SQLiteDatabase db) {
            CacheEntries.write(db, CacheEntries.KIND_CASE_DETAIL, request.getCaseId(), caseDetail);
        }
    }

    static class ReadCaseFeed implements DatabaseReadOperation<CaseFeed> {
        private final CaseFeedRequest request;

        ReadCaseFeed(CaseFeedRequest request) {
            this.request = request;
        }

        @Override
        public CaseFeed read(SQLiteDatabase db) {
            return CacheEntries.read(db, CacheEntries.KIND_CASE_FEED, request.getCaseId(), CaseFeed.class);
        }
    }

    static class WriteCaseFeed implements DatabaseWriteOperation {
        private final CaseFeedRequest request;
        private final CaseFeed caseFeed;

        WriteCaseFeed(CaseFeedRequest request, CaseFeed caseFeed) {
            this.request = request;
            this.caseFeed = caseFeed;
        }

        @Override
        public void write(SQLiteDatabase db) {
            CacheEntries.write(db, CacheEntries.KIND_CASE_FEED, request.getCaseId(), caseFeed);
        }
    }

    static class ReadCaseList implements DatabaseReadOperation<List<CaseListRecord>> {
        @Override
        public List<CaseListRecord> read(SQLiteDatabase db) {
            return CacheEntries.read(db, CacheEntries.KIND_CASE_LIST, CacheEntries.SINGLE,
                    new TypeToken<List<CaseListRecord>>() { }.getType());
        }
    }

    static class WriteCaseList implements DatabaseWriteOperation {
        private final List<CaseListRecord> cases;

        WriteCaseList(List<CaseListRecord> cases) {
            this.cases = cases;
        }

        @Override
        public void write(SQLiteDatabase db) {
            CacheEntries.write(db, CacheEntries.KIND_CASE_LIST, CacheEntries.SINGLE, cases);
        }
    }

    static class ReadCaseHiddenStatus implements DatabaseReadOperation<Map<String, Boolean>> {
        @Override
        public Map<String, Boolean> read(SQLiteDatabase db) {
            Map<String, Boolean> hidden = new HashMap<>();
            Cursor cursor = db.query(CaseDatabaseHelper.TABLE_CASE_STATUS,
                    new String[]{CaseDatabaseHelper.COLUMN_CASE_ID, CaseDatabaseHelper.COLUMN_HIDDEN},
                    CaseDatabaseHelper.COLUMN_HIDDEN + " IS NOT NULL", null, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    hidden.put(cursor.getString(0), cursor.getInt(1) != 0);
                }
            } finally {
                cursor.close();
            }
            return hidden;
        }
    }

    static class WriteCaseHiddenStatus implements DatabaseWriteOperation {
        private final String caseId;
        private final boolean hidden;

        WriteCaseHiddenStatus(String caseId, boolean hidden) {
            this.caseId = caseId;
            this.hidden = hidden;
        }

        @Override
        public void write(SQLiteDatabase db) {
            ContentValues values = new ContentValues();
            values.put(CaseDatabaseHelper.COLUMN_HIDDEN, hidden ? 1 : 0);
            upsertStatus(db, caseId, values);
        }
    }

    static class ReadCaseLastReadDates implements DatabaseReadOperation<Map<String, Date>> {
        @Override
        public Map<String, Date> read(SQLiteDatabase db) {
            Map<String, Date> dates = new HashMap<>();
            Cursor cursor = db.query(CaseDatabaseHelper.TABLE_CASE_STATUS,
                    new String[]{CaseDatabaseHelper.COLUMN_CASE_ID, CaseDatabaseHelper.COLUMN_LAST_READ},
                    CaseDatabaseHelper.COLUMN_LAST_READ + " IS NOT NULL", null, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    dates.put(cursor.getString(0), new Date(cursor.getLong(1)));
                }
            } finally {
                cursor.close();
            }
            return dates;
        }
    }

    static class WriteCaseLastReadDate implements DatabaseWriteOperation {
        private final String caseId;
        private final Date lastReadDate;

        WriteCaseLastReadDate(String caseId, Date lastReadDate) {
            this.caseId = caseId;
            this.lastReadDate = lastReadDate;
        }

        @Override
        public void write(SQLiteDatabase db) {
            if (lastReadDate == null) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put(CaseDatabaseHelper.COLUMN_LAST_READ, lastReadDate.getTime());
            upsertStatus(db, caseId, values);
        }
    }

    /** Sets the given columns of a case's status row, making the row when there is none. */
    private static void upsertStatus(SQLiteDatabase db, String caseId, ContentValues values) {
        int updated = db.update(CaseDatabaseHelper.TABLE_CASE_STATUS, values,
                CaseDatabaseHelper.COLUMN_CASE_ID + " = ?", new String[]{caseId});
        if (updated == 0) {
            values.put(CaseDatabaseHelper.COLUMN_CASE_ID, caseId);
            db.insert(CaseDatabaseHelper.TABLE_CASE_STATUS, null, values);
        }
    }
}
