/*
 * Splits a byte range of a seekable stream into packets of at most packetSize bytes and computes
 * per-chunk checksums for each packet as it is read. The constructor seeks to the range start.
 * hasNext and next both go through advance, which reads one packet ahead and keeps it in next
 * until next() hands it out. One data buffer and one checksum buffer are reused for every packet,
 * so a returned packet's bytes and sums stay valid only until the following advance reads over
 * them.
 */
package io.proton.core.data.cache.page;

import io.proton.common.io.SeekableInputStream;
import io.proton.common.iter.IOIter;
import io.proton.common.object.ChecksumType;
import io.proton.common.util.Range;
import io.proton.core.data.DataChecksum;
import io.proton.core.data.LazyPacketData;
import io.proton.shaded.org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.NoSuchElementException;

public class RawPagePacketIter implements IOIter<LazyPacketData> {
    private final SeekableInputStream in;
    private final Range readRange;
    private final int chunkSize;
    private final int packetSize;

    private final byte[] packetData;
    private final ChecksumType checksumType;
    private final int csLen;
    private final byte[] csData;

    private boolean noMorePacket = false;
    private LazyPacketData next = null;

    public RawPagePacketIter(SeekableInputStream in, Range readRange, int packetSize, int chunkSize, ChecksumType checksumType) throws IOException {
        this.in = in;
        this.readRange = readRange;
        this.chunkSize = chunkSize;
        this.packetSize = packetSize;
        this.packetData = new byte[packetSize];
        this.checksumType = checksumType;
        this.csLen = checksumType.bytes();
        // One checksum per chunk, with a partial last chunk rounded up: packetSize 1000 and
        // chunkSize 512 give 2 sums of csLen bytes each.
        this.csData = new byte[(packetSize / chunkSize + ((packetSize % chunkSize == 0) ? 0 : 1)) * csLen];
        if (readRange.len() > 0) {
            // Seek to the first byte to read.
            in.seek(readRange.off());
        }
    }

    private LazyPacketData advance() throws IOException {
        if (next != null) {
            return next;
        }
        // An empty range, or a stream already at or past the range end, ends iteration for good
        // because noMorePacket is set.
        if (readRange.len() <= 0 || in.pos() >= readRange.end()) {
            next = null;
            noMorePacket = true;
            return null;
        }

        // Read one packet
        int remain = (int) Math.min(packetSize, readRange.end() - in.pos());

        // remain never exceeds packetSize, so the read fits the reused buffer; near the range end
        // it shrinks to the bytes left, e.g. 300.
        int size = IOUtils.read(in, packetData, 0, remain);
        if (size == 0) {
            next = null;
            noMorePacket = true;
            return null;
        } else {
            // Sized from the bytes actually read, so a short final packet of 600 bytes with
            // chunkSize 512 gets 2 sums.
            int totalCsLen = (size / chunkSize + (size % chunkSize == 0 ? 0 : 1)) * csLen;
            DataChecksum.calculateChunkedSums(
                checksumType, chunkSize,
                ByteBuffer.wrap(packetData, 0, size),
                ByteBuffer.wrap(csData, 0, totalCsLen));
            // The reader lambda copies straight from the shared packetData at the requested
            // position, so it must be used before the next advance.
            next = new LazyPacketData(
                (pos, len, dst) -> dst.write(ByteBuffer.wrap(packetData, (int)pos, (int)len)),
                0, size, ByteBuffer.wrap(csData, 0, totalCsLen));
            return next;
        }
    }

    @Override
    public boolean hasNext() throws IOException {
        if (noMorePacket) {
            return false;
        }
        return advance() != null;
    }

    @Override
    public LazyPacketData next() throws IOException {
        if (hasNext()) {
            LazyPacketData packet = advance();
            // Clearing the cached packet lets the following hasNext read a fresh one.
            next = null;
            return packet;
        }
        throw new NoSuchElementException("No more packet");
    }

    @Override
    public void close() throws IOException {
        // ignore
    }
}
