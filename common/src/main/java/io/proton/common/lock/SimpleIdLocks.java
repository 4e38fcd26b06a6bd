package io.proton.common.lock;

import java.io.Closeable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * One reentrant read/write lock per id, created on first use and dropped once no thread holds or
 * waits for it. Different ids never share a lock, so a thread may hold locks on some ids while it
 * waits for another.
 */
public class SimpleIdLocks<K> implements IdLocks<K>, Closeable {
    private final ConcurrentMap<K, Entry> locks;

    public SimpleIdLocks() {
        this.locks = new ConcurrentHashMap<>();
    }

    /**
     * maxIdLocks is the number of ids expected to be locked at once; it sizes the table and does
     * not bound it.
     */
    public SimpleIdLocks(int maxIdLocks) {
        this.locks = new ConcurrentHashMap<>(maxIdLocks);
    }

    @Override
    public IdLock readLock(K id) {
        return lock(id, false);
    }

    @Override
    public IdLock writeLock(K id) {
        return lock(id, true);
    }

    private IdLock lock(K id, boolean write) {
        // The reference is counted before waiting, so the entry stays in the table while any thread
        // holds or waits for it.
        Entry entry = locks.compute(id, (k, e) -> {
            Entry r = e == null ? new Entry() : e;
            r.refs++;
            return r;
        });
        Lock lock = write ? entry.lock.writeLock() : entry.lock.readLock();
        lock.lock();
        AtomicBoolean closed = new AtomicBoolean(false);
        return () -> {
            if (closed.compareAndSet(false, true)) {
                lock.unlock();
                release(id, entry);
            }
        };
    }

    private void release(K id, Entry entry) {
        locks.computeIfPresent(id, (k, e) -> e != entry || --e.refs > 0 ? e : null);
    }

    @Override
    public void close() {
        locks.clear();
    }

    private static final class Entry {
        private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        // Changed only inside the map's compute functions, which run one at a time per key.
        private int refs;
    }
}
