package io.proton.core.meta.server;

import io.proton.cache.CacheStat;
import io.proton.common.object.exceptions.SessionTimeoutException;
import io.proton.common.util.Endpoint;
import io.proton.core.meta.assign.DataServerView;
import io.proton.core.meta.store.StorageStore;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The registered data servers, keyed by storage id. Ids are persisted through the StorageStore, so
 * servers known from an earlier run may resume beating with their ids. A server idle longer than
 * maxExpiredTimeout is marked EXPIRED; one idle longer than maxSessionTimeout is dropped and must
 * register again.
 */
public class DataServerGroup implements DataServerView {
    private static final Logger LOG = LoggerFactory.getLogger(DataServerGroup.class);

    private final long maxExpiredTimeout;
    private final long maxSessionTimeout;
    private final StorageStore store;
    private final Map<Long, DataServerInfo> servers = new ConcurrentHashMap<>();

    public DataServerGroup(long maxExpiredTimeout, long maxSessionTimeout, StorageStore store) {
        this.maxExpiredTimeout = maxExpiredTimeout;
        this.maxSessionTimeout = maxSessionTimeout;
        this.store = store;
        for (StorageID sid : store.list()) {
            servers.put(sid.id(), new DataServerInfo(sid, CacheStat.UNKNOWN, DataServerState.NEW));
        }
    }

    public long registerDataServer(Endpoint endpoint) {
        StorageID sid = store.create(endpoint);
        servers.put(sid.id(), new DataServerInfo(sid, CacheStat.UNKNOWN, DataServerState.NEW));
        LOG.info("Registered data server {}.", sid);
        return sid.id();
    }

    /**
     * An id this group does not hold (never registered, or dropped after its session timed out)
     * fails with SessionTimeoutException, which tells the data server to register again.
     */
    public void updateHeartbeat(StorageID storage, CacheStat cacheStat) throws SessionTimeoutException {
        DataServerInfo info = servers.computeIfPresent(storage.id(), (id, ds) -> {
            if (!storage.endpoint().equals(ds.endpoint())) {
                store.update(storage);
            }
            return ds.updateHeartbeat(storage, cacheStat);
        });
        if (info == null) {
            throw new SessionTimeoutException(
                    String.format("Data server %s is not registered or its session timed out.", storage));
        }
    }

    /**
     * Runs on a fixed-rate scheduler, which stops for good after one throw, so nothing escapes.
     */
    public void doExpiration() {
        try {
            long now = System.currentTimeMillis();
            for (Long id : servers.keySet()) {
                servers.computeIfPresent(id, (k, ds) -> {
                    long idle = now - ds.lastTickTimeMills();
                    if (idle > maxSessionTimeout) {
                        LOG.warn("Remove data server {}, no heartbeat for {} ms.", ds, idle);
                        store.remove(k);
                        return null;
                    }
                    if (idle > maxExpiredTimeout && !ds.isExpired()) {
                        LOG.warn("Data server {} expired, no heartbeat for {} ms.", ds, idle);
                        ds.markExpired();
                    }
                    return ds;
                });
            }
        } catch (Throwable e) {
            LOG.error("Failed to expire data servers.", e);
        }
    }

    @Override
    public DataServerInfo find(long id) {
        return servers.get(id);
    }

    @Override
    public Collection<DataServerInfo> servers() {
        return servers.values().stream().map(DataServerInfo::copy).collect(Collectors.toList());
    }
}
