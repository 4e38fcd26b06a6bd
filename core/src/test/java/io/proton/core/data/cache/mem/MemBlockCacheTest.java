/*
 * Checks that closing a cached block's stream twice, after its entry was already released, leaves
 * the block intact. A new access still reads back all four bytes.
 */
package io.proton.core.data.cache.mem;

import static org.junit.Assert.assertArrayEquals;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.io.SeekableInputStream;
import io.proton.core.data.cache.BlockCache;
import io.proton.core.data.cache.BlockCacheFactory;
import io.proton.core.data.cache.CacheEntry;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class MemBlockCacheTest {

    @Test
    public void streamClosedTwiceLeavesTheBlockCached() throws Exception {
        byte[] data = {1, 2, 3, 4};
        try (BlockCache cache = BlockCacheFactory.create(new Conf().set(ConfKeys.BLOCK_CACHE_IMPL, MemBlockCache.class.getName()))) {
            cache.cacheBlock(1, true, () -> new ByteArrayInputStream(data), data.length);
            CacheEntry entry = cache.accessBlock(1);
            SeekableInputStream in = entry.newStream();
            // The entry is released before its stream is closed, and the stream is then closed a
            // second time; the block must stay readable after both.
            entry.release();
            in.close();
            in.close();

            entry = cache.accessBlock(1);
            try (SeekableInputStream again = entry.newStream()) {
                assertArrayEquals(data, again.readAllBytes());
            } finally {
                entry.release();
            }
        }
    }
}
