package io.proton.common.lock;

/**
 * A table of read/write locks keyed by id (equals and hashCode). Each call blocks until the lock
 * is taken and returns it held.
 */
public interface IdLocks<K> {

    IdLock readLock(K id);

    IdLock writeLock(K id);

    default IdLock get(K id, LockMode mode) {
        return mode == LockMode.READ ? readLock(id) : writeLock(id);
    }
}
