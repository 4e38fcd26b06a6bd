/*
 * Remembers, for each URI, when it was last synced as a single entry and when its children were
 * last synced. shouldSync compares those times with an interval, and updateSyncStatus stamps the
 * current time for one SyncType. The cache holds at most maxSize entries, and an evicted or
 * never-seen URI is treated as due for sync.
 */
package io.proton.core.meta.syncer;

import io.proton.common.entity.MetaURI;
import io.proton.shaded.com.github.benmanes.caffeine.cache.Cache;
import io.proton.shaded.com.github.benmanes.caffeine.cache.Caffeine;
import io.proton.shaded.com.google.common.base.Preconditions;

public class SyncPathCache {
    /**
     * Marks a sync type that has no recorded time yet on an entry that exists because the other
     * type was recorded.
     */
    private static final long UN_SYNCED = -1;

    private final Cache<MetaURI, SyncStatus> cache;

    public SyncPathCache(long maxSize) {
        this.cache = Caffeine.newBuilder().maximumSize(maxSize).build();
    }

    public void updateSyncStatus(MetaURI uri, SyncType type) {
        Preconditions.checkNotNull(type, "SyncType cannot be null.");
        long syncTimeMs = System.currentTimeMillis();
        // compute creates or updates the entry atomically per key, so concurrent SINGLE and
        // CHILDREN updates for one URI do not drop each other. The timestamp is taken before the
        // call.
        this.cache.asMap().compute(uri, (key, syncStatus) -> {
            if (syncStatus == null) {
                syncStatus = new SyncStatus();
            }
            switch (type) {
                case SINGLE:
                    syncStatus.setLastSyncSingleMs(syncTimeMs);
                    break;
                case CHILDREN:
                    syncStatus.setLastSyncChildrenMs(syncTimeMs);
                    break;
                default:
                    throw new RuntimeException(String.format("Unknown sync type: %s", type));
            }
            return syncStatus;
        });
    }

    public boolean shouldSync(MetaURI uri, long interval, SyncType type) {
        // interval < 0 means never sync
        if (interval < 0) {
            return false;
        }
        // interval == 0 means always sync.
        if (interval == 0) {
            return true;
        }
        SyncStatus syncStatus = this.cache.getIfPresent(uri);
        if (syncStatus == null) {
            return true;
        }
        long lastSyncMs = getLastSyncMs(type, syncStatus);
        // Example with interval 5000, last sync at 10,000 and now 14,999: the gap is 4,999, so the
        // result is false. At 15,000 the gap reaches 5000 and the result is true.
        return lastSyncMs == UN_SYNCED || System.currentTimeMillis() - lastSyncMs >= interval;
    }

    private static long getLastSyncMs(SyncType type, SyncStatus syncStatus) {
        Preconditions.checkNotNull(type, "SyncType cannot be null.");
        switch (type) {
            case SINGLE:
                return syncStatus.lastSyncSingleMs();
            case CHILDREN:
                return syncStatus.lastSyncChildrenMs();
            default:
                throw new RuntimeException(String.format("Unknown sync type: %s", type));
        }
    }

    private static class SyncStatus {
        /**
         * volatile so that callers reading through getIfPresent, outside compute, see the latest
         * stamp.
         */
        private volatile long lastSyncSingleMs;
        private volatile long lastSyncChildrenMs;

        SyncStatus() {
            this.lastSyncSingleMs = UN_SYNCED;
            this.lastSyncChildrenMs = UN_SYNCED;
        }

        public void setLastSyncChildrenMs(long syncMs) {
            this.lastSyncChildrenMs = syncMs;
        }

        public void setLastSyncSingleMs(long syncMs) {
            this.lastSyncSingleMs = syncMs;
        }

        public long lastSyncSingleMs() {
            return lastSyncSingleMs;
        }

        public long lastSyncChildrenMs() {
            return lastSyncChildrenMs;
        }
    }
}
