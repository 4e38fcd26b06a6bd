/*
 * Ratio-based admission and eviction policy over a cache's stats, with T as total bytes. A block
 * is rejected when (used+pending+size)/T plus the reserved ratio exceeds 1. Eviction starts when
 * (used+pending+extra)/T reaches maxUsedRatio. It then drops the least recently accessed entries
 * until (cached+pending+extra)/T falls below minUsedRatio or none are left. Only one doEviction
 * runs at a time, and an overlapping call returns 0 at once.
 */
package io.proton.core.data.cache;

import io.proton.cache.CacheStat;
import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Iterables;

import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultEvictor implements Evictor {
  private static final Logger LOG = LoggerFactory.getLogger(DefaultEvictor.class);
  private final AtomicBoolean isRunning = new AtomicBoolean(false);

  private BlockCache cache;
  private double maxUsedRatio;
  private double minUsedRatio;
  private double reservedRatio;

  @Override
  public void initialize(BlockCache cache) {
    this.cache = cache;

    Conf conf = cache.conf();
    this.maxUsedRatio = conf.get(ConfKeys.MAX_BLOCK_CACHE_USED_RATIO);
    this.minUsedRatio = conf.get(ConfKeys.MIN_BLOCK_CACHE_USED_RATIO);
    this.reservedRatio = conf.get(ConfKeys.BLOCK_CACHE_RESERVED_RATIO);
    // Example: a max of 0.9 with a reserve of 0.1 passes; 0.95 with 0.1 fails.
    Preconditions.checkArgument(maxUsedRatio + reservedRatio <= 1.0,
        "%s %s plus %s %s must be <= 1.0",
        ConfKeys.MAX_BLOCK_CACHE_USED_RATIO.key(), maxUsedRatio,
        ConfKeys.BLOCK_CACHE_RESERVED_RATIO.key(), reservedRatio);
  }

  @Override
  public boolean isRunning() {
    return isRunning.get();
  }

  @Override
  public boolean rejectNewBlock(long blockSize) {
    CacheStat stat = cache.cacheStat();
    // Example: with T=1000, used 600, pending 100, a block of 250 and a reserve of 0.1, the sum is
    // 0.95+0.1 = 1.05 > 1, so the block is rejected.
    double usedRatio = (double) (stat.usedBytes() + stat.pendingBytes() + blockSize) / stat.totalBytes();
    return usedRatio + reservedRatio > 1.0;
  }

  @Override
  public boolean needEvict(long minAvailableBytes) {
    CacheStat stat = cache.cacheStat();
    // Example: with T=1000, used 800, pending 50, extra 50 and a max of 0.9, the ratio is 0.9,
    // which triggers eviction because equality counts.
    double ratio = (double) (stat.usedBytes() + stat.pendingBytes() + minAvailableBytes) / stat.totalBytes();
    return ratio >= maxUsedRatio;
  }

  private boolean stopEvict(long minAvailableBytes) {
    CacheStat stat = cache.cacheStat();
    // Measured with cacheBytes, the figure BasicBlockCache.evictBlock lowers on each removal, with
    // a strict less-than.
    double ratio = (double) (stat.cacheBytes() + stat.pendingBytes() + minAvailableBytes) / stat.totalBytes();
    return ratio < minUsedRatio;
  }

  @Override
  public int doEviction(long minAvailableBytes) {
    // Only the caller that wins this CAS evicts.
    if (isRunning.compareAndSet(false, true)) {
      try {
        // Checked again because the stats may have changed since the caller's check.
        if (!needEvict(minAvailableBytes)) {
          return 0;
        }

        LOG.info("Too many blocks now, started to do the block cache eviction, minUsedRatio: {}, "
            + "maxUsedRatio: {}, cacheStat: {}.", minUsedRatio, maxUsedRatio, cache.cacheStat());
        int evictedNum = 0;
        PriorityQueue<CacheEntry> queue = new PriorityQueue<>(CacheEntry.newAccessComparator());
        // The snapshot is taken once, so later entries are not considered, and entries removed
        // meanwhile make evictBlock return false and are not counted.
        Iterables.addAll(queue, cache.cacheEntries());
        while (!stopEvict(minAvailableBytes)) {
          if (queue.isEmpty()) {
            break;
          }

          CacheEntry e = queue.poll();
          if (cache.evictBlock(e.blockId())) {
            ++evictedNum;
            LOG.debug("Evicted block: {}", e);
          }
        }
        LOG.info("Finished the block cache eviction, evictedBlockNum: {}, minUsedRatio: {}, "
                + "maxUsedRatio: {}, cacheStat: {}", evictedNum, minUsedRatio, maxUsedRatio,
            cache.cacheStat());
        return evictedNum;
      } finally {
        // Reset in finally so that an exception cannot leave the guard stuck.
        isRunning.compareAndSet(true, false);
      }
    }
    return 0;
  }
}
