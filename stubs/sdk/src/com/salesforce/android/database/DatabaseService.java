// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import com.salesforce.android.service.common.utilities.control.Async;
import com.salesforce.android.service.common.utilities.control.BasicAsync;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One SQLite database per user. Jobs run one at a time on a background thread; their outcome is
 * delivered on the main thread.
 */
public class DatabaseService {

    interface Task<T> {
        T run(SQLiteDatabase db);
    }

    private final Context context;
    private final String databaseName;
    private final DatabaseHelper helper;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SQLiteOpenHelper openHelper;

    DatabaseService(Builder builder) {
        context = builder.context.getApplicationContext();
        helper = builder.databaseHelper;
        String user = builder.userId == null ? "anonymous"
                : UUID.nameUUIDFromBytes(builder.userId.getBytes(StandardCharsets.UTF_8)).toString();
        databaseName = helper.getDatabaseName() + "-" + user + ".db";
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Deletes the database of this service's user; it is made again on the next job. */
    public void clearCacheForCurrentUser() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                closeDatabase();
                context.deleteDatabase(databaseName);
            }
        });
    }

    <T> Async<T> submit(final Task<T> task) {
        final BasicAsync<T> async = new BasicAsync<>();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = task.run(getDatabase());
                    deliver(async, result, null);
                } catch (RuntimeException e) {
                    deliver(async, null, e);
                }
            }
        });
        return async;
    }

    private <T> void deliver(final BasicAsync<T> async, final T result, final Throwable error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    async.setError(error);
                    return;
                }
                if (result != null) {
                    async.setResult(result);
                }
                async.complete();
            }
        });
    }

    private synchronized SQLiteDatabase getDatabase() {
        if (openHelper == null) {
            openHelper = new SQLiteOpenHelper(context, databaseName, null, helper.getVersion()) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    helper.onCreate(db);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    helper.onUpgrade(db, oldVersion, newVersion);
                }
            };
        }
        return openHelper.getWritableDatabase();
    }

    private synchronized void closeDatabase() {
        if (openHelper != null) {
            openHelper.close();
            openHelper = null;
        }
    }

    public static class Builder {
        Context context;
        String userId;
        DatabaseHelper databaseHelper;

        public Builder with(Context context) {
            this.context = context;
            return this;
        }

        public Builder forUser(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder databaseHelper(DatabaseHelper databaseHelper) {
            this.databaseHelper = databaseHelper;
            return this;
        }

        public DatabaseService build() {
            if (context == null || databaseHelper == null) {
                throw new IllegalStateException("A context and a database helper are required");
            }
            return new DatabaseService(this);
        }
    }
}
