/*
 * Serves a byte range of a block by reading the backing file through the pool of backend file
 * systems and wrapping the bytes as checksummed packets. readAt only works out the chunk-aligned
 * range and the namespace's checksum settings, then returns a reader. openPacketIter on that
 * reader opens the file and hands the stream to an iterator that reads and checksums one packet
 * per next call. The iterator owns the stream, so closing the iterator releases the file, while
 * closing the reader does nothing.
 */
package io.proton.core.data.io.raw;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.conf.NsConfKeys;
import io.proton.common.iter.IOIter;
import io.proton.common.object.ChecksumType;
import io.proton.common.util.Range;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.data.ChecksumGenerator;
import io.proton.core.data.LazyPacket;
import io.proton.core.data.Packet;
import io.proton.core.data.PacketHeader;
import io.proton.core.data.io.BlockKey;
import io.proton.core.data.io.PacketReader;
import io.proton.shaded.org.apache.commons.io.IOUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.NoSuchElementException;

/**
 * Reads blocks straight from the backend file system, checksumming each packet as it is read.
 * Serves reads the block cache cannot.
 */
public class RawBlockIO implements Closeable {
    private final BackendFSPool bfsPool;
    /**
     * Read from the server configuration, unlike the chunk size, which comes from each block's
     * namespace; their product is the packet size.
     */
    private final int chunksInPacket;

    public RawBlockIO(BackendFSPool bfsPool, Conf conf) {
        this.bfsPool = bfsPool;
        this.chunksInPacket = conf.get(ConfKeys.DATA_SERVER_CHUNKS_IN_PACKET);
    }

    /**
     * The arguments are checked by the caller. The file is opened only when the packets are.
     */
    public PacketReader readAt(BlockKey key, long offset, long length) {
        // Chunk size and checksum type come from the configuration of the source's namespace, so
        // the packets match the settings that namespace's checksums use.
        Conf nsConf = bfsPool.getOrCreate(key.src()).conf();
        int chunkSize = nsConf.get(NsConfKeys.NS_CHUNK_SIZE);
        ChecksumType checksumType = ChecksumType.valueOf(nsConf.get(NsConfKeys.NS_CHECKSUM_TYPE));
        // Checksums cover whole chunks, so the read widens to chunk ends, as the cached reads do.
        Range aligned = Range.of(offset, length).alignTo(chunkSize);
        // Widening can pass the block's end, so the end is clamped to numBytes: an aligned end of
        // 1536 in a 1200-byte block gives 1200. An offset at or past the block end gives length 0,
        // and the iterator then yields no packets.
        long end = Math.min(aligned.end(), key.numBytes());
        Range readInBlock = Range.of(aligned.off(), Math.max(0, end - aligned.off()));
        return new RawPacketReader(key, readInBlock, chunkSize, checksumType);
    }

    @Override
    public void close() {
        // The pool belongs to the server.
    }

    private class RawPacketReader implements PacketReader {
        private final BlockKey key;
        private final Range readInBlock;
        private final int chunkSize;
        private final ChecksumType checksumType;

        RawPacketReader(BlockKey key, Range readInBlock, int chunkSize, ChecksumType checksumType) {
            this.key = key;
            this.readInBlock = readInBlock;
            this.chunkSize = chunkSize;
            this.checksumType = checksumType;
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
            // With 512-byte chunks and 128 chunks per packet, packets are 65536 bytes.
            return chunkSize * chunksInPacket;
        }

        @Override
        public boolean transferTo() {
            return false;
        }

        @Override
        public IOIter<Packet> openPacketIter() throws IOException {
            // Each call opens a new stream. The block's offset in the file is added because
            // readInBlock counts from the start of the block.
            InputStream in = bfsPool.getOrCreate(key.src()).open(key.src(), key.fileChecksum(),
                Range.of(key.offsetInFile() + readInBlock.off(), readInBlock.len()));
            return new RawPacketIter(in, readInBlock.len(), packetSize(), chunkSize, checksumType);
        }

        @Override
        public IOIter<LazyPacket> openLazyPacketIter() {
            throw new UnsupportedOperationException("Raw block reads send no lazy packets.");
        }

        @Override
        public void close() {
        }
    }

    private static class RawPacketIter implements IOIter<Packet> {
        private final InputStream in;
        private final int packetSize;
        private final int chunkSize;
        private final ChecksumType checksumType;
        private long remaining;
        private int seqNo = 0;

        RawPacketIter(InputStream in, long len, int packetSize, int chunkSize,
                      ChecksumType checksumType) {
            this.in = in;
            this.remaining = len;
            this.packetSize = packetSize;
            this.chunkSize = chunkSize;
            this.checksumType = checksumType;
        }

        @Override
        public boolean hasNext() {
            return remaining > 0;
        }

        @Override
        public Packet next() throws IOException {
            if (!hasNext()) {
                throw new NoSuchElementException("No more packet.");
            }
            // Every packet is full except the last, which holds what remains: 150000 bytes with
            // 65536-byte packets give 65536, 65536 and 18928, and only the third is marked last.
            byte[] data = new byte[(int) Math.min(packetSize, remaining)];
            // IOUtils.read keeps reading until the array is full or the stream ends, so a shorter
            // count means end of file, not a partial read.
            int size = IOUtils.read(in, data);
            // A file shorter than the block ends the read with this packet.
            remaining = size < data.length ? 0 : remaining - size;

            ChecksumGenerator checksumGen = new ChecksumGenerator(chunkSize, checksumType);
            try (checksumGen) {
                // Only the size bytes actually read are checksummed, and the checksums are read
                // out after the try block has closed the generator.
                checksumGen.update(data, 0, size);
            }
            byte[] checksumData = new byte[checksumGen.checksumBytes()];
            checksumGen.writeInto(checksumData, 0, checksumData.length);

            // Sequence numbers start at 0 for each iterator and rise by one per packet.
            PacketHeader header = PacketHeader.builder()
                .seqNo(seqNo++)
                .dataLen(size)
                .lastPacket(remaining == 0)
                .build();
            // The data buffer is limited to size, so a short final read carries no unfilled bytes.
            return Packet.of(header, ByteBuffer.wrap(data, 0, size), ByteBuffer.wrap(checksumData));
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }
}
