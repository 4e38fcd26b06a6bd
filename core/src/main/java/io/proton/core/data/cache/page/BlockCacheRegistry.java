/*
 * Listens to page cache events and keeps, for each block id, a bitmap of the page indices now
 * cached, which cachedPages turns into a sorted set.
 */
package io.proton.core.data.cache.page;

import io.proton.cache.Listener;
import io.proton.common.util.BitMapUtils;

import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;

public class BlockCacheRegistry implements Listener<PageId, PageMeta> {
    // blockId -> cached pieces(bitmap)
    private final ConcurrentHashMap<Long, byte[]> cached;

    public BlockCacheRegistry() {
        this.cached = new ConcurrentHashMap<>();
    }

    @Override
    public void onCached(PageId key, PageMeta pageMeta) {
        // compute updates one block's bitmap atomically, so concurrent cache and evict events for
        // the same block do not lose bits.
        cached.compute(key.blockId(), (blockId, bitmap) -> {
            if (bitmap == null) {
                bitmap = BitMapUtils.create(key.pageIndex());
            }
            bitmap = BitMapUtils.add(bitmap, key.pageIndex());
            return bitmap;
        });
    }

    @Override
    public void onEvicted(PageId key, PageMeta pageMeta) {
        cached.compute(key.blockId(), (blockId, bitmap) -> {
            if (bitmap != null) {
                bitmap = BitMapUtils.remove(bitmap, key.pageIndex());
                // Returning null from compute removes the block's mapping once its last page is
                // evicted.
                if (BitMapUtils.isEmpty(bitmap)) {
                    bitmap = null;
                }
            }
            return bitmap;
        });
    }

    public SortedSet<Integer> cachedPages(long blockId) {
        return BitMapUtils.values(this.cached.get(blockId));
    }
}
