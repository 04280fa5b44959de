// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.internal.local;

import android.database.sqlite.SQLiteDatabase;

import com.salesforce.android.cases.core.model.CaseLayoutData;
import com.salesforce.android.cases.core.model.DefaultValues;
import com.salesforce.android.cases.core.requests.CreateCaseQuickActionRequest;
import com.salesforce.android.cases.core.requests.DefaultValuesRequest;
import com.salesforce.android.database.DatabaseReadOperation;
import com.salesforce.android.database.DatabaseWriteOperation;

/**
 * Database operations on the create-case form and its default values, by quick action name.
 */
final class CaseLayoutOperation {

    private CaseLayoutOperation() {
    }

    static class ReadCaseLayout implements DatabaseReadOperation<CaseLayoutData> {
        private final CreateCaseQuickActionRequest request;

        ReadCaseLayout(CreateCaseQuickActionRequest request) {
            this.request = request;
        }

        @Override
        public CaseLayoutData read(SQLiteDatabase db) {
            return CacheEntries.read(db, CacheEntries.KIND_CASE_LAYOUT, request.getQuickActionName(), CaseLayoutData.class);
        }
    }

    static class WriteCaseLayout implements DatabaseWriteOperation {
        private final CreateCaseQuickActionRequest request;
        private final CaseLayoutData layoutData;

        WriteCaseLayout(CreateCaseQuickActionRequest request, CaseLayoutData layoutData) {
            this.request = request;
            this.layoutData = layoutData;
        }

        @Override
        public void write(SQLiteDatabase db) {
            CacheEntries.write(db, CacheEntries.KIND_CASE_LAYOUT, request.getQuickActionName(), layoutData);
        }
    }

    static class ReadCaseLayoutDefaultValues implements DatabaseReadOperation<DefaultValues> {
        private final DefaultValuesRequest request;

        ReadCaseLayoutDefaultValues(DefaultValuesRequest request) {
            this.request = request;
        }

        @Override
        public DefaultValues read(SQLiteDatabase db) {
            return CacheEntries.read(db, CacheEntries.KIND_DEFAULT_VALUES, request.getQuickActionName(), DefaultValues.class);
        }
    }

    static class WriteCaseLayoutDefaultValues implements DatabaseWriteOperation {
        private final DefaultValuesRequest request;
        private final DefaultValues defaultValues;

        WriteCaseLayoutDefaultValues(DefaultValuesRequest request, DefaultValues defaultValues) {
            this.request = request;
            this.defaultValues = defaultValues;
        }

        @Override
        public void write(SQLiteDatabase db) {
            CacheEntries.write(db, CacheEntries.KIND_DEFAULT_VALUES, request.getQuickActionName(), defaultValues);
        }
    }
}
