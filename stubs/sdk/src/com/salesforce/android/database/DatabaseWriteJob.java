// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.database;

import android.database.sqlite.SQLiteDatabase;

import com.salesforce.android.service.common.utilities.control.Async;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs write operations on a DatabaseService in one transaction.
 */
public final class DatabaseWriteJob {

    private DatabaseWriteJob() {
    }

    public static class Builder {
        private final List<DatabaseWriteOperation> operations = new ArrayList<>();

        public Builder addOperation(DatabaseWriteOperation operation) {
            operations.add(operation);
            return this;
        }

        public Async<Void> submit(DatabaseService databaseService) {
            final List<DatabaseWriteOperation> writes = new ArrayList<>(operations);
            return databaseService.submit(new DatabaseService.Task<Void>() {
                @Override
                public Void run(SQLiteDatabase db) {
                    db.beginTransaction();
                    try {
                        for (DatabaseWriteOperation operation : writes) {
                            operation.write(db);
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    return null;
                }
            });
        }
    }
}
