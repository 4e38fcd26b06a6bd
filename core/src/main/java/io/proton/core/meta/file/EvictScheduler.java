/*
 * Runs one background thread that repeatedly removes key store entries last accessed before now
 * minus expireInterval. Each round walks every namespace, holding that namespace's read lock while
 * its expired keys are listed. Each key is then re-checked under its per-URI read and write locks,
 * so a key accessed since the listing survives. close clears the running flag and shuts the pool,
 * and the loop exits when it next checks the flag.
 */
package io.proton.core.meta.file;

import io.proton.common.entity.MetaURI;
import io.proton.common.lock.IdLock;
import io.proton.common.lock.IdLocks;
import io.proton.common.lock.LockMode;
import io.proton.common.util.CloseableIterator;
import io.proton.common.util.ThreadPools;
import io.proton.common.util.TimeUtils;
import io.proton.core.entity.Namespace;
import io.proton.core.error.MetaException;
import io.proton.core.meta.server.NamespaceGroup;
import io.proton.core.meta.store.Context;
import io.proton.core.meta.store.KeyInfo;
import io.proton.core.meta.store.KeyStore;
import io.proton.core.meta.util.FileUtil;
import io.proton.shaded.com.google.common.annotations.VisibleForTesting;

import java.io.Closeable;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvictScheduler implements Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(EvictScheduler.class);

    private final IdLocks<MetaURI> uriLocks;
    private final NamespaceGroup nsGroup;
    private final KeyStore keyStore;

    private final ExecutorService executor;
    private final AtomicBoolean running = new AtomicBoolean(true);

    public EvictScheduler(IdLocks<MetaURI> uriLocks, NamespaceGroup nsGroup, KeyStore keyStore,
                          long expireInterval, long scheduleInterval) {
        this.uriLocks = uriLocks;
        this.nsGroup = nsGroup;
        this.keyStore = keyStore;

        // A single worker means rounds never overlap.
        this.executor = ThreadPools.newWorkerPool("KeyEvictScheduler", 1);
        executor.submit(() -> {
            while (running.get()) {
                // Example: with now = 1,000,000 ms and expireInterval = 600,000, keys last
                // accessed before 400,000 are candidates this round.
                long expireTime = System.currentTimeMillis() - expireInterval;
                LOG.info("Start a new round of key eviction, expired time={}/{}",
                        TimeUtils.convertToReadable(expireTime), expireTime);
                doEviction(expireTime);
                LOG.info("Finish key eviction. The next round will start at {}.",
                        TimeUtils.convertToReadable(System.currentTimeMillis() + scheduleInterval));
                try {
                    // The sleep starts when a round ends, so rounds begin scheduleInterval plus
                    // the round's own duration apart.
                    Thread.sleep(scheduleInterval);
                } catch (InterruptedException e) {
                    // An interrupt only logs; the loop re-reads running, so only close ends the
                    // thread.
                    LOG.warn("Unexpected interrupted while waiting for next round key eviction to be scheduled.");
                }
            }
        });
    }

    @VisibleForTesting
    void doEviction(long expireTime) {
        int totalCount = 0;
        int evictCount = 0;

        // The per-namespace iterator's close is what drops its namespace read lock, so the whole
        // scan has to be closed once it is done.
        try (CloseableIterator<NSAndKey> nsAndKeyIter = fetchExpiredKeys(expireTime)) {
            while (nsAndKeyIter.hasNext()) {
                NSAndKey nk = nsAndKeyIter.next();
                Namespace ns = nk.namespace();
                String key = nk.key();
                totalCount++;

                if (performEvict(ns, key, expireTime)) {
                    evictCount++;
                }
            }
        }

        LOG.info("Total scanned {} keys, evicted {} keys.", totalCount, evictCount);
    }

    @VisibleForTesting
    CloseableIterator<NSAndKey> fetchExpiredKeys(long expireTime) {
        CloseableIterator<Namespace> nsIter = CloseableIterator.withClose(nsGroup.namespaces().iterator());

        Function<Namespace, CloseableIterator<NSAndKey>> nsTransform = namespace -> {
            // The namespace read lock stays held until the iterator returned below is closed, or
            // is released at once if listing fails.
            IdLock nsLock = nsGroup.lock(namespace.uri(), LockMode.READ);

            try {
                CloseableIterator<String> keys =
                        keyStore.listKeysByAccessTime(Context.DEFAULT, namespace.id(), expireTime);
                CloseableIterator<NSAndKey> nsAndKey =
                        CloseableIterator.transform(keys, key -> NSAndKey.of(namespace, key));

                return new CloseableIterator<NSAndKey>() {
                    @Override
                    public void close() {
                        // The key listing is closed before the lock is dropped, so listing
                        // finishes while the namespace is still read-locked.
                        nsAndKey.close();
                        nsLock.close();
                    }

                    @Override
                    public boolean hasNext() {
                        return nsAndKey.hasNext();
                    }

                    @Override
                    public NSAndKey next() {
                        return nsAndKey.next();
                    }
                };
            } catch (MetaException e) {
                // A listing failure skips only this namespace; the empty iterator lets the scan
                // move on to the next one.
                LOG.warn("Failed to evict keys from {}.", namespace);
                nsLock.close();
                return CloseableIterator.empty();
            }
        };

        return CloseableIterator.concat(CloseableIterator.transform(nsIter, nsTransform));
    }

    /**
     * The access time is re-checked under the read lock, and again under the write lock before
     * removal; a key touched since the listing is kept.
     */
    private boolean performEvict(Namespace ns, String key, long expireTime) {
        // Mapping the key to its URI makes eviction contend on the same per-URI locks that file
        // operations use.
        MetaURI keyUri = FileUtil.keyToUri(ns, key);

        try (IdLock ignore = uriLocks.readLock(keyUri)) {
            KeyInfo keyInfo = keyStore.accessKey(Context.DEFAULT, ns.id(), key);
            // Re-check the access time under the lock; only still expired keys are removed.
            if (keyInfo.accessTime() >= expireTime) {
                return false;
            }
        } catch (MetaException e) {
            LOG.warn("Failed to access key info {}.", key, e);
            return false;
        }

        // Another thread may access the key between the read lock's release and this write lock,
        // so the expiry is checked again before removal.
        try (IdLock ignore = uriLocks.writeLock(keyUri)) {
            if (keyStore.accessKey(Context.DEFAULT, ns.id(), key).accessTime() >= expireTime) {
                return false;
            }
            keyStore.remove(Context.DEFAULT, ns.id(), key);
            return true;
        } catch (MetaException e) {
            LOG.warn("Failed to remove expired key, uri={}.", keyUri, e);
            return false;
        }
    }

    @Override
    public void close() {
        // compareAndSet makes repeated close calls harmless. shutdown does not interrupt the
        // worker, so a round in progress finishes first.
        if (running.compareAndSet(true, false)) {
            executor.shutdown();
        }
    }

    @VisibleForTesting
    static class NSAndKey {
        private Namespace namespace;
        private String key;

        static NSAndKey of(Namespace ns, String key) {
            return new NSAndKey(ns, key);
        }

        private NSAndKey(Namespace ns, String key) {
            this.namespace = ns;
            this.key = key;
        }

        Namespace namespace() {
            return namespace;
        }

        String key() {
            return key;
        }

        @Override
        public int hashCode() {
            return Objects.hash(namespace, key);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (!(o instanceof NSAndKey)) {
                return false;
            }

            NSAndKey that = (NSAndKey) o;

            return Objects.equals(namespace, that.namespace) && Objects.equals(key, that.key);
        }
    }
}
