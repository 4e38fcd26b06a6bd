/*
 * Reads a range of a block's data as numbered packets of up to chunksInPacket chunks and pairs
 * each packet with its slice of the block's precomputed checksums. The constructor widens the
 * range to chunk boundaries, seeks the stream there and positions the checksum buffer on the
 * matching first sum. advance then reads forward, taking exactly as many checksum bytes as the
 * packet has chunks, so stream and checksum positions move in step. hasNext reads one packet ahead
 * and next hands it out; close closes the block stream.
 */
package io.proton.core.data.io;

import io.proton.common.io.SeekableInputStream;
import io.proton.common.iter.IOIter;
import io.proton.common.object.ChecksumType;
import io.proton.common.util.BBUtils;
import io.proton.common.util.Range;
import io.proton.core.data.Packet;
import io.proton.core.data.PacketHeader;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.NoSuchElementException;

public class BlockDecoder implements IOIter<Packet> {
    private final SeekableInputStream blockIn;

    /**
     * Exclusive end of reading: the aligned end clamped to blockNumBytes, since the block's last
     * chunk may be shorter than chunkSize.
     */
    private final long endPos;

    private final int chunkSize;
    private final int packetSize;
    private final int csLen;
    private final ByteBuffer blkCsData;

    /**
     * Starts at 0 and increases by one per packet built.
     */
    private int seqNo = 0;
    private boolean noMorePacket = false;
    private Packet next = null;

    public BlockDecoder(
        SeekableInputStream blockIn,
        int blockNumBytes,
        Range rangeInBlock,
        int chunkSize,
        int chunksInPacket,
        ChecksumType checksumType,
        ByteBuffer blkCsData) throws IOException {
        Preconditions.checkArgument(
            rangeInBlock.off() >= 0 && rangeInBlock.end() <= blockNumBytes,
            "Read range %s must be included in the block range [0, %s]",
            rangeInBlock,
            blockNumBytes);

        this.blockIn = blockIn;
        Range aligned = rangeInBlock.alignTo(chunkSize);
        this.endPos = Math.min(aligned.end(), blockNumBytes);

        this.chunkSize = chunkSize;
        this.packetSize = chunkSize * chunksInPacket;
        this.csLen = checksumType.bytes();

        this.blkCsData = blkCsData;
        // The sum index equals the chunk index: chunkSize 512, csLen 4 and an aligned start of
        // 1024 move the buffer to byte 8 (chunk 2). This sets blkCsData's own position, which each
        // later packet read advances.
        int csOff = (int) (aligned.off() / chunkSize) * csLen;
        this.blkCsData.position(csOff);

        blockIn.seek(aligned.off());
    }

    @Override
    public boolean hasNext() throws IOException {
        if (noMorePacket) {
            return false;
        }
        return advance() != null;
    }

    @Override
    public Packet next() throws IOException {
        if (hasNext()) {
            Packet result = advance();
            next = null;
            return result;
        }
        throw new NoSuchElementException("No more packet.");
    }

    @Override
    public void close() throws IOException {
        blockIn.close();
    }

    private Packet advance() throws IOException {
        if (next != null) {
            return next;
        }

        if (blockIn.pos() >= endPos) {
            next = null;
            noMorePacket = true;
            return null;
        }

        // Read one packet
        int remain = (int)Math.min(packetSize, endPos - blockIn.pos());
        // A new array per packet, so returned packets share no data buffer.
        byte[] data = new byte[remain];

        int size = IOUtils.read(blockIn, data);
        if (size <= 0) {
            next = null;
            noMorePacket = true;
            return null;
        } else {
            // Sums needed for this packet, rounding a partial chunk up: 1100 bytes with chunkSize
            // 512 need 3 sums, 12 bytes when csLen is 4.
            int totalCsLen = (size / chunkSize + (size % chunkSize == 0 ? 0 : 1)) * csLen;
            ByteBuffer csData = BBUtils.read(blkCsData, totalCsLen);
            // Marked last when the stream reached endPos or the read returned fewer bytes than
            // asked.
            boolean lastPacket = blockIn.pos() >= endPos || size < remain;
            PacketHeader pktHeader = PacketHeader.builder()
                .seqNo(seqNo++)
                .dataLen(size)
                .lastPacket(lastPacket)
                .build();
            next = Packet.of(pktHeader, ByteBuffer.wrap(data), csData);
            return next;
        }
    }
}
