/*
 * Serves block reads and page caching through a PageCache, where each page is keyed by a PageId
 * built from the block id that BlockMetaStore gives for the key plus a page index. The constructor
 * builds and initializes both stores from the server conf before any call is made. readAt and
 * cacheBlock read chunk size and checksum type from the namespace conf of the key's source file
 * system, and readAt hands these to a PagePacketReader. cacheBlock walks the pages that cover a
 * range and asks the page cache to load each page from the backend file system. evictBlock and
 * unpin walk every page index of the block, from 0 up to its page count.
 */
package io.proton.core.data.cache.page;

import io.proton.cache.CacheStat;
import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.conf.NsConfKeys;
import io.proton.common.object.ChecksumType;
import io.proton.common.object.InputStreamProvider;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Range;
import io.proton.core.bfs.BackendFS;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.data.cache.BlockMetaStore;
import io.proton.core.data.io.BlockIO;
import io.proton.core.data.io.BlockKey;
import io.proton.core.data.io.PacketReader;
import io.proton.core.data.io.PacketWriter;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>PageBlockIO</code> implements proxy to page cache. It serves reads through the page cache;
 * writes are not supported.
 */
public class PageBlockIO implements BlockIO {
    private static final Logger LOG = LoggerFactory.getLogger(PageBlockIO.class);
    private final BackendFSPool bfsPool;
    /**
     * Read once from the server conf and passed unchanged to every PagePacketReader.
     */
    private final int chunksInPacket;
    private final PageCache pageCache;
    private final BlockMetaStore blockMetaStore;

    public PageBlockIO(BackendFSPool bfsPool, Conf conf) {
        this.bfsPool = bfsPool;
        this.chunksInPacket = conf.get(ConfKeys.DATA_SERVER_CHUNKS_IN_PACKET);

        this.pageCache = new PageCache();
        this.pageCache.initialize(conf);
        this.blockMetaStore = new BlockMetaStore();
        this.blockMetaStore.initialize(conf);
    }

    @Override
    public PacketReader readAt(BlockKey key, long offset, long length) {
        // Resolves the backend file system for the key's source so its namespace conf can be used.
        BackendFS bfs = bfsPool.getOrCreate(key.src());
        Conf nsConf = bfs.conf();
        int chunkSize = nsConf.get(NsConfKeys.NS_CHUNK_SIZE);
        ChecksumType checksumType = ChecksumType.valueOf(nsConf.get(NsConfKeys.NS_CHECKSUM_TYPE));
        Range rangeInBlock = Range.of(offset, length);
        // The block id is looked up in the meta store on each call, and the range stays relative
        // to the block start.
        return new PagePacketReader(key, this.blockMetaStore.blockId(key),
                rangeInBlock, chunkSize, chunksInPacket,
                checksumType, this.pageCache, this.bfsPool);
    }

    public PacketWriter writeBlock(BlockKey key, boolean sink) {
        throw new UnsupportedOperationException("Write is not supported.");
    }

    @Override
    public CacheStat cacheStat() {
        return this.pageCache.stat();
    }

    @Override
    public void cacheBlock(BlockKey key, Range range, boolean blocking) {
        Preconditions.checkArgument(range.off() >= 0, "Range.off must be >= 0");
        Preconditions.checkArgument(range.len() >= 0, "Range.len must be >= 0");
        // An empty range or one starting at or past the block end caches nothing.
        if (range.len() == 0 || range.off() >= key.numBytes()) {
            return;
        }

        final Conf nsConf = bfsPool.getOrCreate(key.src()).conf();
        final int chunkSize = nsConf.get(NsConfKeys.NS_CHUNK_SIZE);
        final ChecksumType checksumType =
                ChecksumType.valueOf(nsConf.get(NsConfKeys.NS_CHECKSUM_TYPE));

        // With pageSize 1048576, off 1500000 and len 1000000, the loop caches pages 1 and 2 and
        // stops at 3 (3145728 >= 2500000). A range past the block end stops at the block end.
        int pageIndex = (int) (range.off() / this.pageCache.pageSize());
        do {
            cachePage(key, pageIndex, chunkSize, checksumType, blocking);
            pageIndex++;
        } while (pageIndex * this.pageCache.pageSize() < Math.min(range.end(), key.numBytes()));
    }

    private void cachePage(BlockKey key, int pageIndex, int chunkSize,
            ChecksumType checksumType, boolean blocking) {
        // The stream opens only when the page cache calls the provider, so building the provider
        // does no I/O.
        InputStreamProvider inProvider = () -> {
            // The long cast keeps the page's file offset in long arithmetic before it is added to
            // the block's offset in the file.
            long pageOffsetInRawFile = key.offsetInFile()
                    + (long) pageIndex * this.pageCache.pageSize();
            // The last page reads only what is left of the block: with numBytes 2500000 and
            // pageSize 1048576, page 2 reads 402848 bytes.
            int readBytes = Math.min(pageCache.pageSize(),
                    key.numBytes() - pageIndex * pageCache.pageSize());
            try {
                return bfsPool.getOrCreate(key.src())
                        .open(key.src(), key.fileChecksum(),
                                Range.of(pageOffsetInRawFile, readBytes));
            } catch (IOException e) {
                // InputStreamProvider cannot throw IOException here, so the exception is wrapped
                // and rethrown unchecked.
                throw new UncheckedIOException(e);
            }
        };

        // Returns a future for the page load, and the caller only waits on it when blocking is
        // set.
        Future<Boolean> f = this.pageCache.asyncCache(
                new PageId(this.blockMetaStore.blockId(key), pageIndex),
                inProvider, chunkSize, checksumType, false);
        // Blocking waits for each page in turn; a failure is logged and swallowed, and the next
        // page is still cached.
        if (blocking) {
            try {
                f.get();
            } catch (Exception e) {
                LOG.info("Failed to cache block:{}, pageIndex:{}",
                        key, pageIndex, e);
            }
        }
    }

    @Override
    public void evictBlock(BlockKey key) {
        // Uses the full page count of the block whatever was actually cached: with 2500000 bytes,
        // pages 0, 1 and 2 are evicted.
        final int pageNum = pageNum(key.numBytes());
        for (int pageIndex = 0; pageIndex < pageNum; pageIndex++) {
            this.pageCache.evict(new PageId(this.blockMetaStore.blockId(key), pageIndex));
        }
    }

    @Override
    public void unpin(BlockKey key) {
        int pageNum = pageNum(key.numBytes());
        for (int i = 0; i < pageNum; i++) {
            this.pageCache.unpin(new PageId(this.blockMetaStore.blockId(key), i));
        }
    }

    @Override
    public List<Range> cachedRanges(BlockKey key) {
        // The page cache works out the cached ranges from the block id and the block length.
        return this.pageCache.cachedRanges(this.blockMetaStore.blockId(key), key.numBytes());
    }

    private int pageNum(int numBytes) {
        // Ceiling division: 2500000 bytes with pageSize 1048576 give 3 pages, and 0 bytes give 0.
        return numBytes % this.pageCache.pageSize() == 0
                ? numBytes / this.pageCache.pageSize()
                : numBytes / this.pageCache.pageSize() + 1;
    }

    public void close() throws IOException {
        // Any failure while closing the page cache is suppressed, so close does not throw it.
        CommonUtils.runQuietly(this.pageCache::close);
    }
}
