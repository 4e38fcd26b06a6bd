/*
 * A PacketReader over a byte range of a block served from page-cached data. It offers only lazy
 * packet iteration, which it delegates to MultiPagePacketIter along with the cache and backend
 * pool it was given. Its own close does nothing.
 */
package io.proton.core.data.cache.page;

import io.proton.common.iter.IOIter;
import io.proton.common.object.ChecksumType;
import io.proton.common.util.Range;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.data.LazyPacket;
import io.proton.core.data.Packet;
import io.proton.core.data.io.BlockKey;
import io.proton.core.data.io.PacketReader;

import java.io.IOException;

public class PagePacketReader implements PacketReader {
    private final BlockKey key;
    private final long blockId;
    private final Range rangeInBlock;
    private final int chunkSize;
    private final int chunksInPacket;
    private final int packetSize;
    private final ChecksumType checksumType;
    private final PageCache pageCache;
    private final BackendFSPool bfsPool;

    public PagePacketReader(BlockKey key,
                            long blockId,
                            Range rangeInBlock,
                            int chunkSize,
                            int chunksInPacket,
                            ChecksumType checksumType,
                            PageCache pageCache,
                            BackendFSPool bfsPool) {
        this.key = key;
        this.blockId = blockId;
        this.rangeInBlock = rangeInBlock;
        this.chunkSize =chunkSize;
        this.chunksInPacket = chunksInPacket;
        // The packet size is a whole number of chunks. For example, 4096-byte chunks with 16
        // chunks per packet give 65536-byte packets.
        this.packetSize = chunkSize * chunksInPacket;
        this.checksumType = checksumType;
        this.pageCache = pageCache;
        this.bfsPool = bfsPool;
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
        return packetSize;
    }

    @Override
    public boolean transferTo() {
        return true;
    }

    @Override
    public IOIter<Packet> openPacketIter() {
        // Eager packet iteration is not offered, so callers must use openLazyPacketIter.
        throw new UnsupportedOperationException("PagePacketReader does not support opening packet iter.");
    }

    @Override
    public IOIter<LazyPacket> openLazyPacketIter() {
        return new MultiPagePacketIter(key,
                                       blockId,
                                       rangeInBlock,
                                       chunkSize,
                                       chunksInPacket,
                                       checksumType,
                                       pageCache,
                                       bfsPool);
    }

    @Override
    public void close() throws IOException {
    }
}
