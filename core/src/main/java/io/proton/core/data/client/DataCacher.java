/*
 * Client-side helper that asks data servers to cache block ranges in the background, and queries
 * which ranges of a block they hold. asyncCache hands work to a small bounded pool that contacts
 * every location of the block. cachedRanges asks only the first location, and keeps the answer in
 * a local Caffeine cache when it covers the whole block. Both do nothing once closed; close shuts
 * down the pool and the shared client group.
 */
package io.proton.core.data.client;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Endpoint;
import io.proton.common.util.Range;
import io.proton.common.util.ThreadPools;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;
import io.proton.core.entity.CachedRanges;
import io.proton.shaded.com.github.benmanes.caffeine.cache.Cache;
import io.proton.shaded.com.github.benmanes.caffeine.cache.Caffeine;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataCacher implements Closeable {
  private static final Logger LOG = LoggerFactory.getLogger(DataCacher.class);

  /**
   * Keyed by block id, bounded in entry count, and each entry expires a configured number of
   * milliseconds after it is written.
   */
  private final Cache<Long, CachedRanges> blockCache;
  private final DataClientGroup clientGroup;
  private final int ipcPort;
  private final AtomicBoolean closed;
  private final ExecutorService cachePool;

  public DataCacher(Conf conf) {
    this.blockCache =
        Caffeine.newBuilder()
            .maximumSize(conf.get(ConfKeys.CLIENT_DATA_CACHE_SIZE_FOR_CACHED_RANGES))
            .expireAfterWrite(
                conf.get(ConfKeys.CLIENT_DATA_EXPIRE_TIME_FOR_CACHED_RANGES), TimeUnit.MILLISECONDS)
            .build();
    this.clientGroup = new DataClientGroup(conf);
    this.ipcPort = conf.get(ConfKeys.DATA_SERVER_IPC_PORT);
    this.closed = new AtomicBoolean(false);
    // One core thread, growing toward the configured maximum only once the 2048-slot queue is
    // full. Extra threads idle out after 10 seconds, and beyond that, submit throws
    // RejectedExecutionException.
    this.cachePool =
        new ThreadPoolExecutor(
            1,
            conf.get(ConfKeys.CLIENT_DATA_ASYNC_CACHE_THREADS),
            10,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(2048),
            ThreadPools.newDaemonThreadFactory("block-async-cache"));
  }

  public void asyncCache(String src, byte[] checksum, BlockInfo block, Range range) {
    if (closed.get()) {
      return;
    }
    // Negative offsets and empty ranges are dropped; for example, off 0 with len 0 submits
    // nothing.
    if (range.off() >= 0 && range.len() > 0) {
      try {
        cachePool.submit(
            () -> {
              // Every location is asked in turn; an IOException from one is logged at debug level
              // and the loop moves on to the next.
              for (BlockLocation l : block.locations()) {
                try {
                  clientGroup
                      .getClient(Endpoint.of(l.host(), ipcPort))
                      .asyncCacheBlock(
                          block.blockId(), src, checksum, block.offset(), block.numBytes(), range);
                } catch (IOException e) {
                  LOG.debug(
                      "Failed to async cache block:{} at range:{}", block, range, e);
                }
              }
            });
      } catch (RejectedExecutionException e) {
        // A saturated pool drops the request, and the caller is not told.
        LOG.debug("Too many async cache requests", e);
      } catch (Throwable e) {
        LOG.info("Failed to submit async cache task", e);
      }
    }
  }

  public CachedRanges cachedRanges(BlockInfo block) {
    if (closed.get()) {
      return CachedRanges.of();
    }
    // A block with no locations has no server to ask, so it reports no cached ranges.
    if (block.locations() == null || block.locations().length == 0) {
      return CachedRanges.of();
    }
    // A local hit skips the remote call entirely.
    CachedRanges ranges = blockCache.getIfPresent(block.blockId());
    if (ranges != null) {
      return ranges;
    }
    try {
      ranges =
          CachedRanges.of(
              clientGroup
                  .getClient(Endpoint.of(block.locations()[0].endpoint().host(), ipcPort))
                  .cachedRanges(block.blockId(), block.numBytes()));
    } catch (IOException e) {
      // Errors are reported as nothing cached rather than thrown, and the result is not stored.
      LOG.info("Failed to get cached ranges for block:{}", block);
      return CachedRanges.of();
    }
    // Only fully cached blocks are remembered locally.
    if (ranges.cachedLen() == block.numBytes()) {
      // For example, with numBytes 4096 and cachedLen 4096 the result is stored; with cachedLen
      // 3000 it is not, so the next call asks the server again.
      blockCache.put(block.blockId(), ranges);
    }
    return ranges;
  }

  @Override
  public void close() {
    // Only the first close shuts the pool, waiting up to one second. The client group is closed on
    // every call, through runQuietly.
    if (closed.compareAndSet(false, true)) {
      ThreadPools.shutdown(cachePool, 1, TimeUnit.SECONDS);
    }
    CommonUtils.runQuietly(clientGroup::close);
  }
}
