package io.proton.core.data.io;

import io.proton.cache.CacheStat;
import io.proton.common.util.Range;
import io.proton.core.error.DataException;

import java.io.Closeable;
import java.util.List;

/**
 * Reads and caches blocks of backend files on this data server.
 */
public interface BlockIO extends Closeable {

    /**
     * Returns a reader, which the caller closes, of the packets covering length bytes at offset
     * of the block; bad arguments give an ILLEGAL_ARG DataException.
     */
    PacketReader readAt(BlockKey key, long offset, long length) throws DataException;

    CacheStat cacheStat();

    void cacheBlock(BlockKey key, Range range, boolean blocking);

    void evictBlock(BlockKey key);

    void unpin(BlockKey key);

    List<Range> cachedRanges(BlockKey key);
}
