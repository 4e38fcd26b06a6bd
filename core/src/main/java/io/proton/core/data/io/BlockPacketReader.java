/*
 * Serves packet reads for a range of one cached block whose stream holds the data bytes followed
 * by an encoded BlockMeta at offset blockNumBytes. Each open call takes a fresh stream from the
 * provider and loads the block's checksum data, decoded from the trailer once per block id and
 * kept in the shared blockMetaCache. It checks that data against the configured chunk size and
 * checksum type, then wraps the stream in a BlockDecoder or, for entries that allow transferTo, a
 * LazyPacketIter. The reader holds one reference on the cache entry, released by close.
 */
package io.proton.core.data.io;

import io.proton.common.io.SeekableInputStream;
import io.proton.common.io.SeekableInputStreamProvider;
import io.proton.common.io.TransferIO;
import io.proton.common.iter.IOIter;
import io.proton.common.object.ChecksumType;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Range;
import io.proton.common.util.RefCnt;
import io.proton.core.data.LazyPacket;
import io.proton.core.data.Packet;
import io.proton.core.data.cache.CacheEntry;
import io.proton.shaded.com.github.benmanes.caffeine.cache.Cache;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

public class BlockPacketReader implements PacketReader {
    private final RefCnt cacheEntry;
    private final long blockId;
    private final int blockNumBytes;
    private final Cache<Long, BlockMeta> blockMetaCache;
    private final Range readInBlock;
    private final SeekableInputStreamProvider provider;
    private final int chunkSize;
    private final int chunksInPacket;
    private final ChecksumType checksumType;
    private final boolean transferTo;

    public BlockPacketReader(
        RefCnt cacheEntry,
        long blockId,
        int blockNumBytes,
        Cache<Long, BlockMeta> blockMetaCache,
        Range readInBlock,
        SeekableInputStreamProvider provider,
        int chunkSize,
        int chunksInPacket,
        ChecksumType checksumType) {

        this.cacheEntry = cacheEntry;
        this.blockId = blockId;
        this.blockNumBytes = blockNumBytes;
        this.blockMetaCache = blockMetaCache;
        this.readInBlock = readInBlock;
        this.provider = provider;
        this.chunkSize = chunkSize;
        this.chunksInPacket = chunksInPacket;
        this.checksumType = checksumType;
        // True only for a CacheEntry that reports transferTo; any other RefCnt falls back to
        // copying packet iteration.
        this.transferTo = cacheEntry instanceof CacheEntry && ((CacheEntry) cacheEntry).transferTo();
    }

    @Override
    public int chunkSize() {
        return chunkSize;
    }

    @Override
    public ChecksumType checksumType() {
        return checksumType;
    }

    @Override
    public int packetSize() {
        // For example chunkSize 512 and 4 chunks per packet give 2048 bytes.
        return chunkSize * chunksInPacket;
    }

    @Override
    public boolean transferTo() {
        return transferTo;
    }

    @Override
    public IOIter<Packet> openPacketIter() throws IOException {
        // The stream is closed here only when building the iterator fails; otherwise it is handed
        // to the iterator.
        SeekableInputStream in = provider.newStream();
        try {
            return new BlockDecoder(in, blockNumBytes, readInBlock, chunkSize, chunksInPacket, checksumType, readBlkCsData(in));
        } catch (Exception e) {
            CommonUtils.runQuietly(in::close);
            throw e;
        }
    }

    @Override
    public IOIter<LazyPacket> openLazyPacketIter() throws IOException {
        if (!transferTo) {
            // Callers must check transferTo() before asking for lazy packets.
            throw new UnsupportedOperationException("Cannot open lazy packet iter because transferIO is not supported.");
        }
        SeekableInputStream in = provider.newStream();
        try {
            // Lazy iteration needs the stream to implement TransferIO; a failed check is caught
            // below, so the stream is still closed.
            Preconditions.checkState(in instanceof TransferIO,
                                     "%s must be a TransferReader", in.getClass().getName());
            return new LazyPacketIter((TransferIO) in,
                                      blockNumBytes, readInBlock, chunkSize, chunksInPacket, checksumType, readBlkCsData(in));
        } catch (Exception e) {
            CommonUtils.runQuietly(in::close);
            throw e;
        }
    }

    private ByteBuffer readBlkCsData(SeekableInputStream in) {
        // On a cache miss the stream seeks to the trailer start, and each decoder seeks back to
        // its own range start afterwards. IOExceptions are rethrown unchecked because the mapping
        // function cannot throw checked ones.
        BlockMeta blockMeta = blockMetaCache.get(blockId, k -> {
            try {
                in.seek(blockNumBytes);
                return BlockMeta.decode(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        Preconditions.checkNotNull(blockMeta, "Block meta cannot be null");
        // Sums recorded with another chunk size or checksum type would not line up with the
        // packets, so the read is refused.
        Preconditions.checkState(
            blockMeta.chunkSize() == chunkSize,
            "Unexpected chunk size, chunk size in block meta: %s, configured chunk size: %s",
            blockMeta.chunkSize(), chunkSize);
        Preconditions.checkState(
            blockMeta.checksumType() == checksumType,
            "Unexpected checksum type, checksum type in block meta: %s, configured checksum type: %s",
            blockMeta.checksumType(), checksumType);
        // duplicate shares the bytes but keeps its own position, so a decoder moving its position
        // leaves the cached buffer unchanged for other readers.
        return blockMeta.checksumData().duplicate();
    }

    @Override
    public void close() throws IOException {
        this.cacheEntry.release();
    }
}
