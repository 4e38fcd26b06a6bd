/*
 * Writes a block's packets into consecutive pinned cache pages, checking each packet's checksum as
 * it arrives. A page is allocated on first write, with page numbers counting up from 0. The page
 * is committed with its accumulated chunk checksums appended once it holds exactly pageSize bytes,
 * or on close for a final partial page. abort discards the open writer, unpins and removes every
 * page allocated so far. After close or abort, write throws.
 */
package io.proton.core.data.cache.page;

import io.proton.cache.Writer;
import io.proton.common.conf.ConfKeys;
import io.proton.common.object.ChecksumType;
import io.proton.core.data.ChecksumGenerator;
import io.proton.core.data.Packet;
import io.proton.core.data.io.PacketWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class PagePacketWriter implements PacketWriter {
    private final PageCache cache;
    private final long blockId;
    private final ChecksumGenerator pageCsGen;
    private final ChecksumGenerator packetCsGen;
    private final int chunkSize;

    /**
     * Whichever of close or abort flips this first wins. The other then does nothing.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Number of pages allocated so far. abort walks pages 0 up to this value to undo them.
     */
    private int nextPageNumber;
    private Writer<PageMeta> writer;
    private int written;

    public PagePacketWriter(PageCache cache, long blockId, int chunkSize, ChecksumType checksumType) {
        this.cache = cache;
        this.blockId = blockId;
        this.pageCsGen = new ChecksumGenerator(chunkSize, checksumType);
        this.packetCsGen = new ChecksumGenerator(chunkSize, checksumType);
        this.chunkSize = chunkSize;
        this.nextPageNumber = 0;
        this.writer = null;
        this.written = 0;
    }

    /**
     * A packet may not cross a page boundary. It has to fit in the space left in the current page,
     * which holds when the packet size divides the page size.
     */
    public void write(Packet packet) throws IOException {
        check();
        open();
        ByteBuffer data = packet.data();
        // A packet larger than the page's remaining space is rejected. For example, with pageSize
        // 65536 and 48000 written, a 20000-byte packet fails.
        int pageRemaining = cache.pageSize() - written;
        if (data.remaining() > pageRemaining) {
            throw new IOException(String.format(
                    "The number of chunks in packet should be divisible by the number of "
                    + "chunks in page. Chunk size is %d. Please check configuration of %s and %s.",
                    chunkSize, ConfKeys.DATA_SERVER_CHUNKS_IN_PACKET.key(), ConfKeys.BLOCK_PAGE_SIZE.key()));
        }
        // Recomputes the packet's checksums from its bytes and compares them with the ones the
        // packet carries. A mismatch fails the write before anything reaches the page.
        packetCsGen.update(data.array(), data.position() + data.arrayOffset(), data.remaining());
        packetCsGen.close();
        ByteBuffer checksumData = ByteBuffer.wrap(packetCsGen.checksumByteArray());
        if (!packet.checksumData().equals(checksumData)) {
            throw new IOException("Checksum error, seqNo=" + packet.header().seqNo());
        }
        // When the packet's checksums cannot be appended to the page's running checksums, the page
        // generator recomputes them from the packet bytes instead.
        if (!pageCsGen.append(packetCsGen)) {
            pageCsGen.update(data.array(), data.position() + data.arrayOffset(), data.remaining());
        }
        packetCsGen.reset();
        long toWrite = data.remaining();
        writer.write(data);
        this.written = (int) (this.written + toWrite);
        // A full page is committed at once, so the next write allocates a fresh page.
        if (this.written == cache.pageSize()) {
            commit();
        }
    }

    public void abort() {
        if (running.compareAndSet(true, false)) {
            if (writer != null) {
                writer.abort();
            }
            for (int i = 0; i < nextPageNumber; i++) {
                PageId pageId = new PageId(blockId, i);
                cache.unpin(pageId);
                cache.remove(pageId);
            }
        }
    }

    /**
     * Commits a partially filled last page, if one is open.
     */
    public void close() throws IOException {
        if (running.compareAndSet(true, false)) {
            commit();
        }
    }

    private void check() {
        if (!running.get()) {
            throw new IllegalArgumentException("PagePacketWriter has been closed.");
        }
    }

    private void open() throws IOException {
        if (this.writer == null) {
            writer = cache.allocate(new PageId(blockId, nextPageNumber));
            if (writer == null) {
                throw new IOException("Couldn't write to page cache.");
            } else {
                nextPageNumber++;
            }
        }
    }

    /**
     * Writes the page checksums right after the data and records both lengths in PageMeta. It then
     * resets the state so the next write opens a new page.
     */
    private void commit() throws IOException {
        if (writer == null) {
            return;
        }
        pageCsGen.close();
        final byte[] checksumData = pageCsGen.checksumByteArray();
        writer.write(checksumData);
        writer.commit(new PageMeta(written, checksumData.length));
        writer = null;
        written = 0;
        pageCsGen.reset();
    }
}
