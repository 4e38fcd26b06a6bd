/*
 * Keeps key-value data in memory as one sorted map per column family, held in an outer map keyed
 * by the family name bytes, with all maps ordered by Bytes::compareTo. initialize must run first:
 * it creates the default family and the configured ones, then marks the store running, and every
 * data call checks that flag. Reads take the shared read lock, while put, delete, writeBatch, cas
 * and reset take the exclusive write lock, so a batch is applied without other locked calls
 * interleaving. scan takes no lock and returns a MemIter over a live view of one family's map.
 * shutdown only clears the running flag and leaves the data in place.
 */
package io.proton.core.kv.mem;

import io.proton.common.conf.Conf;
import io.proton.common.util.Bytes;
import io.proton.core.kv.Batch;
import io.proton.core.kv.Delete;
import io.proton.core.kv.DeleteRange;
import io.proton.core.kv.KVException;
import io.proton.core.kv.KVIter;
import io.proton.core.kv.KVStore;
import io.proton.core.kv.KVStoreOpts;
import io.proton.core.kv.KeyValue;
import io.proton.core.kv.Op;
import io.proton.core.kv.Put;
import io.proton.core.kv.Scan;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * In memory key value store, thread-safe.
 *
 */
public class MemKVStore implements KVStore {

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * The comparator makes lookups match byte arrays by content, because byte[] equality is by
     * identity.
     */
    private final ConcurrentNavigableMap<byte[], ConcurrentNavigableMap<byte[], byte[]>> dataMap = new ConcurrentSkipListMap<>(Bytes::compareTo);
    private final AtomicBoolean isRunning = new AtomicBoolean(false);

    @Override
    public void initialize(KVStoreOpts opts, Conf conf) {
        // The default family always comes first. computeIfAbsent means a duplicate name, or a
        // configured name equal to the default, keeps the existing map instead of replacing it, so
        // calling initialize again keeps the stored data.
        List<String> cfNames = Lists.newArrayList(Bytes.toString(DEFAULT_CF));
        cfNames.addAll(opts.columnFamilies());
        for (String cf : cfNames) {
            dataMap.computeIfAbsent(Bytes.toBytes(cf), key -> new ConcurrentSkipListMap<>(Bytes::compareTo));
        }
        isRunning.set(true);
    }

    @Override
    public byte[] get(byte[] cf, byte[] k) throws KVException {
        checkState();
        lock.readLock().lock();
        try {
            return cfMap(cf).get(k);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public List<byte[]> multiGet(List<byte[]> cfs, List<byte[]> keys) throws KVException {
        checkState();
        // The lists are paired by index, and the result follows the order of keys, with null for
        // each key that is absent.
        Preconditions.checkArgument(cfs.size() == keys.size(), "For each key there must be a ColumnFamilyHandle.");
        lock.readLock().lock();
        try {
            List<byte[]> ret = new ArrayList<>();
            for (int i = 0; i < keys.size(); i++) {
                ret.add(cfMap(cfs.get(i)).get(keys.get(i)));
            }
            return ret;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * An unknown family fails here with IllegalStateException, before any data is touched.
     */
    private ConcurrentNavigableMap<byte[], byte[]> cfMap(byte[] cf) {
        ConcurrentNavigableMap<byte[], byte[]> map = dataMap.get(cf);
        Preconditions.checkState(map != null, "ColumnFamilyHandle %s is invalid.", Bytes.toReadable(cf));
        return map;
    }

    @Override
    public void put(byte[] cf, byte[] k, byte[] v) throws KVException {
        checkState();
        lock.writeLock().lock();
        try {
            cfMap(cf).put(k, v);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void writeBatch(Batch batch) {
        checkState();
        lock.writeLock().lock();
        try {
            for (Op op : batch.ops()) {
                if (op instanceof Put) {
                    Put put = (Put) op;
                    cfMap(put.cf()).put(put.key(), put.val());
                } else if (op instanceof Delete) {
                    Delete del = (Delete) op;
                    cfMap(del.cf()).remove(del.key());
                } else if (op instanceof DeleteRange) {
                    DeleteRange range = (DeleteRange) op;
                    // Removes keys in [start, end): the tail view includes start and the head view
                    // excludes end, and clearing the view removes from the backing map. For
                    // example, with keys a, b and c, start a and end c remove a and b.
                    cfMap(range.cf()).tailMap(range.start(), true).headMap(range.end(), false).clear();
                } else {
                    // Ops earlier in the batch are already applied when this throws, because each
                    // op changes the map directly.
                    throw new UnsupportedOperationException("Unknown operation: " + op);
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void delete(byte[] cf, byte[] k) throws KVException {
        checkState();
        lock.writeLock().lock();
        try {
            cfMap(cf).remove(k);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public KVIter scan(byte[] cf, Scan scan) throws KVException {
        Preconditions.checkNotNull(scan, "scan cannot be null");
        checkState();
        boolean noopStart = scan.isStartEmpty();
        boolean noopStop = scan.isStopEmpty();
        // For a reversed scan the descending view flips the bounds, so start is the higher key.
        // For example, start c and stop a, both inclusive, yield c, b, a. No lock is held, so the
        // iterator is weakly consistent with concurrent writes.
        ConcurrentNavigableMap<byte[], byte[]> cfMap = scan.reversed() ? cfMap(cf).descendingMap() : cfMap(cf);
        Iterator<Map.Entry<byte[], byte[]>> iterator;
        if (noopStart && noopStop) {
            iterator = cfMap.entrySet().iterator();
        } else if (noopStart) { // stop not empty
            iterator = cfMap.headMap(scan.stop(), scan.includeStop()).entrySet().iterator();
        } else if (noopStop) { // start not empty
            iterator = cfMap.tailMap(scan.start(), scan.includeStart()).entrySet().iterator();
        } else {
            iterator = cfMap.subMap(scan.start(), scan.includeStart(), scan.stop(), scan.includeStop()).entrySet().iterator();
        }
        return new MemIter(iterator);
    }

    @Override
    public boolean cas(byte[] cf, byte[] k, byte[] expected, byte[] updated) throws KVException {
        checkState();
        lock.writeLock().lock();
        try {
            byte[] old = cfMap(cf).get(k);
            // A null expected value means the key must be absent, and a null updated value means
            // delete the key or leave it absent. For example, cas(k, null, v) inserts v only when
            // k is missing.
            if (expected == null) {
                if (old != null) {
                    return false;
                }
                if (updated != null) {
                    cfMap(cf).put(k, updated);
                }
                return true;
            } else if (old == null || !Bytes.equals(old, expected)) {
                return false;
            } else {
                if (updated == null) {
                    cfMap(cf).remove(k);
                } else {
                    cfMap(cf).put(k, updated);
                }
                return true;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void reset() {
        checkState();
        lock.writeLock().lock();
        try {
            // Empties every family but keeps the families registered.
            dataMap.values().forEach(Map::clear);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void shutdown() throws KVException {
        // After this, every call that runs checkState fails, but the maps keep their contents.
        isRunning.compareAndSet(true, false);
    }

    private void checkState() {
        // A stopped or uninitialised store is reported as IllegalArgumentException.
        Preconditions.checkArgument(isRunning.get(), "KV store is not available");
    }

    /**
     * Wraps a map entry iterator and has no resources of its own to release.
     */
    private static class MemIter implements KVIter {
        private final Iterator<Map.Entry<byte[], byte[]>> iter;

        private MemIter(Iterator<Map.Entry<byte[], byte[]>> iter) {
            this.iter = iter;
        }

        @Override
        public boolean hasNext() {
            return iter.hasNext();
        }

        @Override
        public KeyValue next() {
            // Running past the end is reported as IllegalStateException, matching the RocksDB
            // iterator.
            try {
                Map.Entry<byte[], byte[]> cur = iter.next();
                return KeyValue.of(cur.getKey(), cur.getValue());
            } catch (NoSuchElementException e) {
                throw new IllegalStateException("No more elements");
            }
        }

        @Override
        public void close() {
            //noop
        }
    }
}
