/*
 * Mutable record of one data server as the meta server sees it: a fixed id, plus endpoint, cache
 * statistics, state and last heartbeat time, which heartbeats and expiry checks update.
 * updateHeartbeat refreshes all of the mutable fields and marks the server OK, while markExpired
 * and markServerStale downgrade it. Equality and hashing use only the id, so entries for the same
 * server match across updates.
 */
package io.proton.core.meta.server;

import io.proton.cache.CacheStat;
import io.proton.common.util.Endpoint;
import io.proton.core.entity.BlockLocation;
import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.util.Objects;

public class DataServerInfo
{
    private final long id;
    private Endpoint endpoint;
    private CacheStat cacheStat;
    private DataServerState state;
    private long lastTickTimeMills;

    public DataServerInfo(StorageID storageID, CacheStat cacheStat, DataServerState state)
    {
        // Stamps the current time as the last tick.
        this(storageID.id(), storageID.endpoint(), cacheStat, state, System.currentTimeMillis());
    }

    public DataServerInfo(StorageID storageID, CacheStat cacheStat, DataServerState state, long lastTickTimeMills)
    {
        this(storageID.id(), storageID.endpoint(), cacheStat, state, lastTickTimeMills);
    }

    private DataServerInfo(long id, Endpoint endpoint, CacheStat cacheStat, DataServerState state, long lastTickTimeMills)
    {
        this.id = id;
        this.endpoint = endpoint;
        this.cacheStat = cacheStat;
        this.state = state;
        this.lastTickTimeMills = lastTickTimeMills;
    }

    public BlockLocation toBlockLocation()
    {
        return new BlockLocation(id, endpoint.host(), endpoint.port());
    }

    public long id()
    {
        return id;
    }

    public Endpoint endpoint()
    {
        return endpoint;
    }

    public CacheStat cacheStat()
    {
        return cacheStat;
    }

    public DataServerState state()
    {
        return state;
    }

    public boolean isExpired()
    {
        return state == DataServerState.EXPIRED;
    }

    public long lastTickTimeMills()
    {
        return lastTickTimeMills;
    }

    /**
     * Changes only the state; endpoint, stats and tick time are kept.
     */
    public DataServerInfo markExpired()
    {
        this.state = DataServerState.EXPIRED;
        return this;
    }

    /**
     * Clears the endpoint to UNKNOWN and resets the state to NEW, keeping the id, stats and last
     * tick time.
     */
    public DataServerInfo markServerStale()
    {
        this.endpoint = Endpoint.UNKNOWN;
        this.state = DataServerState.NEW;
        return this;
    }

    public DataServerInfo updateHeartbeat(StorageID storage, CacheStat newStat)
    {
        // Fails with IllegalStateException if the heartbeat comes from a different id.
        Preconditions.checkState(storage.id() == id);
        this.endpoint = storage.endpoint();
        // Identity check: while the stats are still the UNKNOWN instance, that instance is
        // replaced by newStat rather than having reset called on it. Later heartbeats reset the
        // existing stats object in place.
        if (this.cacheStat == CacheStat.UNKNOWN) {
            // first hb
            this.cacheStat = newStat;
        } else {
            this.cacheStat.reset(newStat);
        }
        this.state = DataServerState.OK;
        this.lastTickTimeMills = System.currentTimeMillis();
        return this;
    }

    public DataServerInfo copy()
    {
        // Copies the cache stats, so later heartbeats on this object do not change the copy's
        // stats.
        return new DataServerInfo(id, endpoint, cacheStat.copy(), state, lastTickTimeMills);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DataServerInfo)) {
            return false;
        }
        DataServerInfo that = (DataServerInfo) o;
        // Compares only ids: two infos for server 7 with different states or endpoints are equal.
        return this.id == that.id();
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(id);
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("endpoint", endpoint)
                .add("cacheStat", cacheStat)
                .add("state", state)
                .add("lastTickTimeMills", lastTickTimeMills)
                .toString();
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private StorageID storageID;
        private CacheStat cacheStat;
        private DataServerState dataServerState;
        private long lastTickTimeMills;

        public Builder storageID(StorageID storageID)
        {
            this.storageID = storageID;
            return this;
        }

        public Builder cacheStat(CacheStat cacheStat)
        {
            this.cacheStat = cacheStat;
            return this;
        }

        public Builder dataServerState(DataServerState dataServerState)
        {
            this.dataServerState = dataServerState;
            return this;
        }

        public Builder lastTickTimeMills(long lastTickTimeMills)
        {
            this.lastTickTimeMills = lastTickTimeMills;
            return this;
        }

        /**
         * Unlike DataServerInfo.copy, this keeps the same cacheStat instance, so an object built
         * from it shares stats with dsInfo.
         */
        public Builder copy(DataServerInfo dsInfo)
        {
            this.storageID = StorageID.of(dsInfo.id(), dsInfo.endpoint);
            this.cacheStat = dsInfo.cacheStat();
            this.dataServerState = dsInfo.state();
            this.lastTickTimeMills = dsInfo.lastTickTimeMills();
            return this;
        }

        public DataServerInfo build()
        {
            // If lastTickTimeMills was never set it stays 0 rather than the current time.
            return new DataServerInfo(storageID, cacheStat, dataServerState, lastTickTimeMills);
        }
    }
}
