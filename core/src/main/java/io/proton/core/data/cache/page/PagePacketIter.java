/*
 * Splits a byte range of one cached page into LazyPacketData packets of at most pktSize bytes.
 * Each packet carries the checksums for its chunks, sliced from the page's checksum area. hasNext
 * fetches ahead and next hands out the fetched packet. close closes the underlying PageReader.
 */
package io.proton.core.data.cache.page;

import io.proton.common.iter.IOIter;
import io.proton.common.object.ChecksumType;
import io.proton.common.util.BBUtils;
import io.proton.common.util.Range;
import io.proton.core.data.LazyPacketData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.NoSuchElementException;

public class PagePacketIter implements IOIter<LazyPacketData> {
    private final PageReader pageReader;
    private final int pageNumBytes;
    private final int pktSize;
    private long off;
    private final long end;
    private final int chunkSize;
    private final int csLen;

    private ByteBuffer pageCs;

    private boolean noMore = false;
    private LazyPacketData next = null;

    public PagePacketIter(PageReader pageReader,
                          Range rangeInPage,
                          int pktSize,
                          int chunkSize,
                          ChecksumType checksumType) {
        this.pageReader = pageReader;
        this.pageNumBytes = pageReader.pageMeta().numBytes();
        this.pktSize = pktSize;
        this.chunkSize = chunkSize;
        this.csLen = checksumType.bytes();
        this.off = rangeInPage.off();
        this.end = rangeInPage.end();
    }

    private LazyPacketData advance() throws IOException {
        if (next != null) {
            return next;
        }
        // The last packet may be shorter than pktSize. A range outside the page's data, or an
        // empty remainder, ends the iteration.
        int dataLen = (int) Math.min(pktSize, end - off);
        if (off < 0 || off >= pageNumBytes || end <= 0 || end > pageNumBytes || dataLen <= 0) {
            next = null;
            noMore = true;
        } else {
            if (pageCs == null) {
                pageCs = pageReader.checksum();
                // The checksum buffer is read once and positioned at the chunk holding the start
                // offset. For example, offset 8192 with 4096-byte chunks and 4-byte checksums
                // starts at byte 8. Later packets keep reading from where the previous packet
                // stopped.
                int csOff = (int) (off / chunkSize) * csLen;
                pageCs.position(csOff);
            }
            // Counts a partial trailing chunk as one checksum. For example, 5000 bytes with
            // 4096-byte chunks needs 2.
            int totalCsLen = (dataLen / chunkSize + (dataLen % chunkSize == 0 ? 0 : 1)) * csLen;
            ByteBuffer csData = BBUtils.read(pageCs, totalCsLen);
            next = new LazyPacketData(pageReader, off, dataLen, csData);
            off = off + dataLen;
        }
        return next;
    }

    @Override
    public boolean hasNext() throws IOException {
        if (noMore) {
            return false;
        }
        return advance() != null;
    }

    @Override
    public LazyPacketData next() throws IOException {
        // Clearing next after taking the packet makes the following hasNext fetch a new one.
        // Without this, the same packet would be returned again.
        if (hasNext()) {
            LazyPacketData packet = advance();
            next = null;
            return packet;
        }
        throw new NoSuchElementException("No more packet");
    }

    @Override
    public void close() throws IOException {
        pageReader.close();
    }
}
