// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.database;

import android.database.sqlite.SQLiteDatabase;

import com.salesforce.android.service.common.utilities.control.Async;

/**
 * Runs one read operation on a DatabaseService. The Async completes without a result when
 * nothing is stored.
 */
public final class DatabaseReadJob {

    private DatabaseReadJob() {
    }

    public static <T> Builder<T> builder(Class<T> resultType) {
        return new Builder<>();
    }

    public static class Builder<T> {
        private DatabaseReadOperation<? extends T> operation;

        /** The builder takes the result type of its operation. */
        @SuppressWarnings("unchecked")
        public <R extends T> Builder<R> addOperation(DatabaseReadOperation<R> operation) {
            Builder<R> builder = (Builder<R>) this;
            builder.operation = operation;
            return builder;
        }

        public Async<T> submit(DatabaseService databaseService) {
            final DatabaseReadOperation<? extends T> readOperation = operation;
            if (readOperation == null) {
                throw new IllegalStateException("A read job needs an operation");
            }
            return databaseService.submit(new DatabaseService.Task<T>() {
                @Override
                public T run(SQLiteDatabase db) {
                    return readOperation.read(db);
                }
            });
        }
    }
}
