/*
 * Wraps another KVStore and times each data operation against a per-store metric source, passing
 * arguments and results through unchanged. The constructor names a KVStoreSource after the wrapped
 * store's simple class name and registers it with MetricHub, so wrappers around the same store
 * class create sources with the same name. Each timed call opens a DurationContext on the
 * operation's metric only for the span of the delegated call. Try-with-resources closes it whether
 * the call returns or throws. initialize, reset and shutdown are forwarded untimed.
 */
package io.proton.core.kv;

import io.proton.common.conf.Conf;
import io.proton.common.metric.DurationContext;
import io.proton.common.metric.MetricHub;
import io.proton.core.metric.KVStoreSource;

import java.util.List;

public class DelegateKVStore implements KVStore {
    private final KVStore store;
    private final KVStoreSource kvMetric;

    public DelegateKVStore(KVStore store) {
        this.store = store;
        this.kvMetric = new KVStoreSource(store.getClass().getSimpleName());
        MetricHub.addSource(kvMetric);
    }

    @Override
    public void initialize(KVStoreOpts opts, Conf conf) throws KVException {
        store.initialize(opts, conf);
    }

    @Override
    public byte[] get(byte[] cf, byte[] k) throws KVException {
        try (DurationContext ignored = new DurationContext(kvMetric.get())) {
            return store.get(cf, k);
        }
    }

    @Override
    public List<byte[]> multiGet(List<byte[]> cfs, List<byte[]> keys) throws KVException {
        try (DurationContext ignored = new DurationContext(kvMetric.multiGet())) {
            return store.multiGet(cfs, keys);
        }
    }

    @Override
    public void put(byte[] cf, byte[] k, byte[] v) throws KVException {
        try (DurationContext ignored = new DurationContext(kvMetric.put())) {
            store.put(cf, k, v);
        }
    }

    @Override
    public void writeBatch(Batch batch) throws KVException {
        try (DurationContext ignored = new DurationContext(kvMetric.writeBatch())) {
            store.writeBatch(batch);
        }
    }

    @Override
    public void delete(byte[] cf, byte[] k) throws KVException {
        try (DurationContext ignored = new DurationContext(kvMetric.delete())) {
            store.delete(cf, k);
        }
    }

    @Override
    public KVIter scan(byte[] cf, Scan scan) throws KVException {
        // Only creating the iterator is timed; rows are read later through the returned KVIter,
        // outside this context.
        try (DurationContext ignored = new DurationContext(kvMetric.scan())) {
            return store.scan(cf, scan);
        }
    }

    @Override
    public boolean cas(byte[] cf, byte[] k, byte[] expected, byte[] updated) throws KVException {
        try (DurationContext ignored = new DurationContext(kvMetric.cas())) {
            return store.cas(cf, k, expected, updated);
        }
    }

    @Override
    public void reset() throws KVException {
        store.reset();
    }

    @Override
    public void shutdown() throws KVException {
        store.shutdown();
    }
}
