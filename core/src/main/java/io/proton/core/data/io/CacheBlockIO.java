/*
 * Serves block reads from a local block cache, filling that cache from the backend file system on
 * a miss and reading the block directly, without the cache, when it still cannot be reached. The
 * meta store turns each block key into a numeric id. That id keys the block cache, the per-block
 * lock and the in-memory metadata that the encoder produces while caching. readAt triggers
 * cacheBlock on a miss, then gives the cache entry and the metadata cache to a BlockPacketReader.
 * cacheBlock fills a block under that block's write lock, and writes are rejected.
 */
package io.proton.core.data.io;

import io.proton.cache.CacheStat;
import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.conf.NsConfKeys;
import io.proton.common.lock.IdLock;
import io.proton.common.lock.IdLocks;
import io.proton.common.lock.SimpleIdLocks;
import io.proton.common.object.ChecksumType;
import io.proton.common.object.InputStreamProvider;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Range;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.data.cache.BlockCache;
import io.proton.core.data.cache.BlockCacheFactory;
import io.proton.core.data.cache.BlockMetaStore;
import io.proton.core.data.cache.CacheEntry;
import io.proton.core.data.io.raw.RawBlockIO;
import io.proton.core.error.DataException;
import io.proton.core.util.DataUtils;
import io.proton.shaded.com.github.benmanes.caffeine.cache.Cache;
import io.proton.shaded.com.github.benmanes.caffeine.cache.Caffeine;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheBlockIO implements BlockIO {

    private static final Logger LOG = LoggerFactory.getLogger(CacheBlockIO.class);

    private final BackendFSPool bfsPool;

    /**
     * Number of checksum chunks grouped into one packet; passed through to every
     * BlockPacketReader.
     */
    private final int chunksInPacket;

    /**
     * Locks keyed by block id, held only while a block is being put into the cache.
     */
    private final IdLocks<Long> blockIdLocks;

    private final BlockCache blockCache;

    private final RawBlockIO rawBlockIO;

    /**
     * When true, readAt asks for a non-blocking fill (blocking is !asyncCache), so the re-check
     * right after it may still miss and the read goes to RawBlockIO.
     */
    private final boolean asyncCache;

    /**
     * Block metadata filled by the encoder listener in cacheBlock and read by BlockPacketReader;
     * bounded to MAX_BLOCK_META_CACHE_SIZE entries.
     */
    private final Cache<Long, BlockMeta> blockMetaCache;

    private final BlockMetaStore blockMetaStore;

    public CacheBlockIO(BackendFSPool bfsPool, Conf conf) {
        this.bfsPool = bfsPool;
        this.chunksInPacket = conf.get(ConfKeys.DATA_SERVER_CHUNKS_IN_PACKET);
        this.blockIdLocks = new SimpleIdLocks<>();
        this.blockCache = BlockCacheFactory.create(conf);
        this.rawBlockIO = new RawBlockIO(bfsPool, conf);
        this.asyncCache = conf.get(ConfKeys.DATA_SERVER_BLOCK_IO_ASYNC_CACHE);

        long maxBlockMetaSize = conf.get(ConfKeys.MAX_BLOCK_META_CACHE_SIZE);
        this.blockMetaCache = Caffeine.newBuilder()
            .maximumSize(maxBlockMetaSize)
            .build();
        this.blockMetaStore = new BlockMetaStore();
        // The store is initialized here because every public method calls blockId on it.
        this.blockMetaStore.initialize(conf);
    }

    @Override
    public PacketReader readAt(BlockKey key, long offset, long length) throws DataException {
        // Together the two checks require 0 <= offset and offset + length <= numBytes; for a
        // 100-byte block, offset 90 with length 20 passes the first check but fails the second.
        DataUtils.checkArgument(length >= 0 && length <= key.numBytes(),
            "Length %s must be in range [%s, %s]",
            length, 0, key.numBytes());
        DataUtils.checkArgument(offset >= 0 && offset + length <= key.numBytes(),
            "Offset %s must be in range [0, %s]",
            offset, key.numBytes() - length);

        // Chunk size and checksum type come from the namespace config of the key's source, so
        // blocks of different sources may be encoded differently.
        Conf nsConf = bfsPool.getOrCreate(key.src()).conf();
        int chunkSize = nsConf.get(NsConfKeys.NS_CHUNK_SIZE);
        ChecksumType checksumType = ChecksumType
            .valueOf(nsConf.get(NsConfKeys.NS_CHECKSUM_TYPE));

        long blockId = blockMetaStore.blockId(key);
        // A non-null entry is handed to the BlockPacketReader below and is not released in this
        // method, unlike in cacheBlock.
        CacheEntry blockEntry = blockCache.accessBlock(blockId);
        if (blockEntry == null) {
            // The whole block is cached, whatever part of it is being read.
            cacheBlock(key, Range.of(0, key.numBytes()), !asyncCache);

            blockEntry = blockCache.accessBlock(blockId);
            if (blockEntry == null) {
                LOG.debug("Unable to access block {} from block cache, "
                    + "fallback to RawBlockIO.", key);
                // Falls back to an uncached read of just the requested range.
                return rawBlockIO.readAt(key, offset, length);
            }
        }

        // Range.of takes offset and length here, as in the argument checks above.
        Range readRange = Range.of(offset, length);

        return new BlockPacketReader(blockEntry, blockId, key.numBytes(), blockMetaCache,
                readRange, blockEntry::newStream, chunkSize, chunksInPacket, checksumType);
    }

    public PacketWriter writeBlock(BlockKey key, boolean sink) throws IOException {
        throw new UnsupportedOperationException("Write is not supported.");
    }

    @Override
    public CacheStat cacheStat() {
        return blockCache.cacheStat();
    }

    @Override
    public void cacheBlock(BlockKey key, Range range, boolean blocking) {
        // Apart from this length check the range plays no part: a non-empty range caches the whole
        // block.
        if (range.len() == 0) {
            return;
        }

        Conf nsConf = bfsPool.getOrCreate(key.src()).conf();
        int chunkSize = nsConf.get(NsConfKeys.NS_CHUNK_SIZE);
        ChecksumType checksumType = ChecksumType
            .valueOf(nsConf.get(NsConfKeys.NS_CHECKSUM_TYPE));

        long blockId = blockMetaStore.blockId(key);
        // Whichever lookup finds an entry, the finally block releases it; nothing is returned to
        // the caller.
        CacheEntry blockEntry = null;
        try {
            blockEntry = blockCache.accessBlock(blockId);
            if (blockEntry == null) {
                // Check again under the block lock so the block is encoded only once.
                try (IdLock ignored = blockIdLocks.writeLock(blockId)) {
                    blockEntry = blockCache.accessBlock(blockId);
                    if (blockEntry == null) {
                        // The encoder is built from the namespace chunk size and checksum type
                        // plus the block's file checksum, size and offset in the file; its
                        // computed encoded size goes to the cache with it.
                        BlockEncoder encoder = new BlockEncoder(chunkSize, checksumType,
                                key.fileChecksum(), key.numBytes(), key.offsetInFile());
                        // Once the encoder produces the block metadata, it is stored under the
                        // same block id that readers look up.
                        encoder.addListener(blockMeta ->
                                blockMetaCache.put(blockId, blockMeta));
                        // The source stream is opened through the provider, so the backend file is
                        // opened only when the cache asks for data.
                        blockCache.cacheBlock(blockId, blocking, createInputStreamProvider(key),
                            encoder.calculateEncodedSize(), encoder);
                    }
                }
            }
        } finally {
            if (blockEntry != null) {
                blockEntry.release();
            }
        }
    }

    @Override
    public void evictBlock(BlockKey key) {
        blockCache.evictBlock(blockMetaStore.blockId(key));
    }

    /**
     * Unpinning has no effect for this implementation.
     */
    @Override
    public void unpin(BlockKey key) {

    }

    @Override
    public List<Range> cachedRanges(BlockKey key) {
        long blockId = blockMetaStore.blockId(key);
        // Coverage is all or nothing: the full block range if the id is cached, otherwise an empty
        // list.
        return blockCache.contains(blockId)
            ? Arrays.asList(Range.of(0, key.numBytes())) : Collections.emptyList();
    }

    /**
     * Each call opens the block's byte range within its source file; an IOException is wrapped in
     * UncheckedIOException so it can leave the lambda.
     */
    private InputStreamProvider createInputStreamProvider(BlockKey key) {
        return () -> {
            try {
                return bfsPool.getOrCreate(key.src()).open(key.src(), key.fileChecksum(),
                    Range.of(key.offsetInFile(), key.numBytes()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }

    @Override
    public void close() throws IOException {
        // Each close runs quietly, so a failure in one still lets the others close.
        CommonUtils.runQuietly(rawBlockIO::close);
        CommonUtils.runQuietly(blockCache::close);
        CommonUtils.runQuietly(blockMetaStore::close);
    }
}
