// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.core.internal.local;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.reflect.TypeToken;
import com.salesforce.android.cases.core.model.Community;
import com.salesforce.android.cases.core.requests.CommunityIdRequest;
import com.salesforce.android.database.DatabaseReadOperation;
import com.salesforce.android.database.DatabaseWriteOperation;

import java.util.List;

/**
 * Database operations on the stored communities list.
 */
final class CommunityOperation {

    private CommunityOperation() {
    }

    static class ReadCommunities implements DatabaseReadOperation<List<Community>> {
        @Override
        public List<Community> read(SQLiteDatabase db) {
            return CacheEntries.read(db, CacheEntries.KIND_COMMUNITIES, CacheEntries.SINGLE,
                    new TypeToken<List<Community>>() { }.getType());
        }
    }

    static class WriteCommunities implements DatabaseWriteOperation {
        private final List<Community> communities;

        WriteCommunities(List<Community> communities) {
            this.communities = communities;
        }

        @Override
        public void write(SQLiteDatabase db) {
            CacheEntries.write(db, CacheEntries.KIND_COMMUNITIES, CacheEntries.SINGLE, communities);
        }
    }

    /** The id of the stored community whose site URL is the request's, or null. */
    static class GetCommunityId implements DatabaseReadOperation<String> {
        private final CommunityIdRequest request;

        GetCommunityId(CommunityIdRequest request) {
            this.request = request;
        }

        @Override
        public String read(SQLiteDatabase db) {
            List<Community> communities = new ReadCommunities().read(db);
            if (communities != null) {
                for (Community community : communities) {
                    if (community.getSiteUrl() != null && community.getSiteUrl().equals(request.getCommunityUrl())) {
                        return community.getId();
                    }
                }
            }
            return null;
        }
    }
}
