package io.proton.common.lock;

/**
 * A held lock. close() releases it; it must run on the thread that took the lock, and a second
 * close does nothing.
 */
public interface IdLock extends AutoCloseable {
    @Override
    void close();
}
