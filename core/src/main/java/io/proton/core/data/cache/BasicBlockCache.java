/*
 * Keeps an in-memory map from block id to cached entry and records hits, misses, bytes and entry
 * counts in a CacheStat built by the subclass. initialize stores the conf, builds the stats, runs
 * the subclass bootstrap, starts a one-thread eviction pool and builds the evictor named in the
 * conf; if any step throws, it clears what was built and rethrows. Subclasses reserve room with
 * applyNewBlock and call checkAndEvict to free space on that pool. Reads and evictions require the
 * running flag, which is set at the end of initialize and cleared by close.
 */
package io.proton.core.data.cache;

import io.proton.cache.CacheStat;
import io.proton.common.conf.Conf;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.ThreadPools;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Iterables;
import io.proton.shaded.com.google.common.collect.Maps;
import io.proton.shaded.com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BasicBlockCache implements BlockCache {
  private static final Logger LOG = LoggerFactory.getLogger(BasicBlockCache.class);
  private final AtomicBoolean isRunning = new AtomicBoolean(false);
  protected final ConcurrentMap<Long, CacheEntry> entryMap = Maps.newConcurrentMap();

  protected Conf conf;
  protected CacheStat cacheStat;
  protected ExecutorService evictPool;
  protected Evictor evictor;
  /**
   * Ids reserved by applyNewBlock; reserving the same id a second time returns EXISTED and adds no
   * pending bytes.
   */
  protected final Set<Long> pendingBlockIds = Sets.newConcurrentHashSet();

  @Override
  public void initialize(Conf conf) {
    try {
      this.conf = conf;
      this.cacheStat = createCacheStat();
      // bootstrap runs before the pool and evictor exist, so it must not reach the evictor.
      CommonUtils.uncheckedIORun(this::bootstrap);
      this.evictPool = ThreadPools.newWorkerPool("EvictPool-" + name(), 1);
      this.evictor = EvictorFactory.create(this);
    } catch (Exception e) {
      clearResources();
      throw e;
    }

    // The flag is set before the first eviction because doEviction calls evictBlock, which fails
    // checkState while the cache is not running.
    this.isRunning.set(true);
    // With zero extra bytes this asks whether the cache is already over its limit right after
    // bootstrap; this eviction runs on the calling thread, not on the pool.
    if (evictor.needEvict(0)) {
      evictor.doEviction(0);
    }
  }

  protected abstract String name();

  protected abstract CacheStat createCacheStat();

  protected abstract void bootstrap() throws IOException;

  @Override
  public Conf conf() {
    Preconditions.checkNotNull(conf, "Conf cannot be null");
    return conf;
  }

  @Override
  public Iterable<CacheEntry> cacheEntries() {
    return Iterables.transform(entryMap.values(), CacheEntry::toImmutable);
  }

  /**
   * Synchronized so that the room check, the duplicate check and the pending-byte update act as
   * one step between callers. The room check comes first, so a duplicate id is reported as
   * REJECTED when there is no room.
   */
  protected synchronized ApplyBlockResult applyNewBlock(long blockId, long blockSize) {
    if (evictor.rejectNewBlock(blockSize)) {
      return ApplyBlockResult.REJECTED;
    }

    if (!pendingBlockIds.add(blockId)) {
      return ApplyBlockResult.EXISTED;
    }
    cacheStat.updatePendingBytes(blockSize);
    return ApplyBlockResult.ACCEPTED;
  }

  /**
   * Eviction runs on the one-thread pool, so requests run one after another. With asyncEviction
   * false the caller waits, and join rethrows a failure wrapped in a CompletionException after it
   * has been logged.
   */
  protected void checkAndEvict(boolean asyncEviction, long minAvailableBytes) {
    if (evictor.needEvict(minAvailableBytes)) {
      CompletableFuture<Integer> result = CompletableFuture.supplyAsync(()
          -> evictor.doEviction(minAvailableBytes), evictPool)
          .whenComplete((num, err) -> {
            if (err != null) {
              LOG.error("Failed to evict blocks from cache {}", this, err);
            }
          });
      if (!asyncEviction) {
        result.join();
      }
    }
  }

  /**
   * On a hit the entry is retained and its access time and count are updated, so the caller holds
   * one reference and must release it; a miss returns null.
   */
  @Override
  public CacheEntry accessBlock(long blockId) {
    checkState();

    CacheEntry cacheEntry = entryMap.get(blockId);
    if (cacheEntry == null) {
      cacheStat.updateCacheMissCount(1);
      return null;
    }

    cacheStat.updateCacheHitCount(1);
    cacheEntry.retain();
    cacheEntry.refresh();
    return cacheEntry;
  }

  protected void checkState() {
    Preconditions.checkState(isRunning.get(), name() + " is not running.");
  }

  /**
   * Removes the map's own reference and lowers the cached bytes and entry count by this entry's
   * size. It returns false when the id is absent, so two evictors racing on one block count it
   * only once.
   */
  @Override
  public boolean evictBlock(long blockId) {
    checkState();

    CacheEntry entry = entryMap.remove(blockId);
    if (entry != null) {
      entry.release();

      cacheStat.updateCacheBytes(-entry.numBytes());
      cacheStat.updateCacheEntries(-1);
      return true;
    }
    return false;
  }

  @Override
  public CacheStat cacheStat() {
    return cacheStat;
  }

  /**
   * evictPool may still be null when initialize fails before the pool is created.
   */
  protected void clearResources() {
    pendingBlockIds.clear();
    entryMap.clear();

    if (evictPool != null) {
      evictPool.shutdown();
    }
  }

  @Override
  public void close() throws IOException {
    // compareAndSet makes close run once only; it does nothing on a second call or on a cache
    // whose initialize never finished.
    if (this.isRunning.compareAndSet(true, false)) {
      clearResources();
    }
  }

  protected enum ApplyBlockResult {
    ACCEPTED,
    REJECTED,
    EXISTED;

    public boolean accepted() {
      return this.equals(ACCEPTED);
    }

    public boolean rejected() {
      return this.equals(REJECTED);
    }
  }
}
