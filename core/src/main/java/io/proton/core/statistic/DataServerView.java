/*
 * An immutable snapshot of one data server for cluster info: endpoint, cache stats, state and a
 * millisecond timestamp. It can only be made through Builder, because the constructor is private.
 * The view stores the references it is given, so the same CacheStat object is shared with the
 * caller.
 */
package io.proton.core.statistic;

import io.proton.cache.CacheStat;
import io.proton.common.util.Endpoint;
import io.proton.core.meta.server.DataServerState;

/**
 * One data server as reported by the cluster info RPC.
 */
public class DataServerView {
    private final Endpoint endpoint;
    private final CacheStat cacheStat;
    private final DataServerState dataServerState;
    private final long lastTickTimeMills;

    private DataServerView(Endpoint endpoint, CacheStat cacheStat, DataServerState dataServerState,
                           long lastTickTimeMills) {
        this.endpoint = endpoint;
        this.cacheStat = cacheStat;
        this.dataServerState = dataServerState;
        this.lastTickTimeMills = lastTickTimeMills;
    }

    public Endpoint endpoint() {
        return endpoint;
    }

    public CacheStat cacheStat() {
        return cacheStat;
    }

    public DataServerState dataServerState() {
        return dataServerState;
    }

    public long lastTickTimeMills() {
        return lastTickTimeMills;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The builder is reusable: build copies the current values, so later setter calls don't change
     * views already built.
     */
    public static class Builder {
        private Endpoint endpoint;
        private CacheStat cacheStat;
        private DataServerState dataServerState;
        private long lastTickTimeMills;

        public Builder endpoint(Endpoint endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Builder cacheStat(CacheStat cacheStat) {
            this.cacheStat = cacheStat;
            return this;
        }

        public Builder dataServerState(DataServerState dataServerState) {
            this.dataServerState = dataServerState;
            return this;
        }

        public Builder lastTickTimeMills(long lastTickTimeMills) {
            this.lastTickTimeMills = lastTickTimeMills;
            return this;
        }

        /**
         * No field is checked here; anything left unset stays null, or 0 for lastTickTimeMills.
         */
        public DataServerView build() {
            return new DataServerView(endpoint, cacheStat, dataServerState, lastTickTimeMills);
        }
    }
}
