/*
 * Drives eviction through a memory block cache built by BlockCacheFactory with asynchronous
 * eviction off, so the effect of crossing the threshold shows as soon as cacheBlock returns.
 */
package io.proton.core.data.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.core.data.cache.mem.MemBlockCache;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class DefaultEvictorTest {

    /**
     * Reaching the high ratio (0.9) evicts the coldest blocks until the cache is below the low
     * ratio (0.5), and no further.
     */
    @Test
    public void evictsColdestDownToLowRatio() throws Exception {
        // The capacity is 10,000 bytes. Eight 1000-byte blocks use 8000, which is below 0.9 of it,
        // and the ninth brings the total to 9000. Eviction then stops at 4000, the first size
        // under 5000.
        Conf conf = new Conf()
            .set(ConfKeys.BLOCK_CACHE_IMPL, MemBlockCache.class.getName())
            .set(ConfKeys.MAX_MEM_CACHE_SIZE, 10_000L)
            .set(ConfKeys.MIN_BLOCK_CACHE_USED_RATIO, 0.5)
            .set(ConfKeys.BLOCK_CACHE_ASYNC_EVICTION, false);
        try (BlockCache cache = BlockCacheFactory.create(conf)) {
            for (long id = 1; id <= 8; id++) {
                cache.cacheBlock(id, true, () -> new ByteArrayInputStream(new byte[1000]), 1000);
            }
            // Accessing blocks 5 to 8 makes them warmer than blocks 1 to 4, which are the ones
            // expected to be evicted. Each access is released at once.
            for (long id = 5; id <= 8; id++) {
                cache.accessBlock(id).release();
            }
            assertEquals(8, cache.cacheStat().cacheEntries());

            cache.cacheBlock(9, true, () -> new ByteArrayInputStream(new byte[1000]), 1000);
            assertEquals(4, cache.cacheStat().cacheEntries());
            assertEquals(4000, cache.cacheStat().usedBytes());
            for (long id = 1; id <= 4; id++) {
                assertFalse(cache.contains(id));
            }
        }
    }
}
