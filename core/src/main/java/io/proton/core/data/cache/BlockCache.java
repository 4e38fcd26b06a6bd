/*
 * Contract for a thread-safe block cache keyed by long ids, with caching, reference-counted
 * access, eviction and stats.
 */
package io.proton.core.data.cache;

import io.proton.cache.CacheStat;
import io.proton.common.conf.Conf;
import io.proton.common.io.PipeIO;
import io.proton.common.object.InputStreamProvider;
import io.proton.shaded.org.apache.commons.io.IOUtils;

import java.io.Closeable;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public interface BlockCache extends Closeable {
  void initialize(Conf conf);

  Conf conf();

  Iterable<CacheEntry> cacheEntries();

  /**
   * Uses IOUtils.copyLarge as the copier.
   */
  default boolean cacheBlock(long blockId, boolean blocking, InputStreamProvider content, int blockTotalSize) {
    return cacheBlock(blockId, blocking, content, blockTotalSize, IOUtils::copyLarge);
  }

  boolean cacheBlock(long blockId, boolean blocking, InputStreamProvider content, int blockTotalSize, PipeIO copier);

  CacheEntry accessBlock(long blockId);

  boolean evictBlock(long blockId);

  CacheStat cacheStat();

  /**
   * Goes through accessBlock, so it counts a hit or miss and refreshes the access time before it
   * drops the reference it took.
   */
  default boolean contains(long blockId) {
    CacheEntry entry = accessBlock(blockId);
    if (entry != null) {
      /// Direct release is fine.
      entry.release();
      return true;
    }
    return false;
  }
}
