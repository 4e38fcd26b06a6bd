/*
 * Reads one cached page through the cache's Reader, exposing its PageMeta, its checksum area and a
 * transfer of its data bytes to a channel. close releases the underlying Reader.
 */
package io.proton.core.data.cache.page;

import io.proton.cache.Reader;
import io.proton.common.io.TransferIO;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

public class PageReader implements TransferIO {
    private final PageId id;
    private final PageMeta meta;
    private final Reader<PageMeta> reader;

    public PageReader(PageId id, Reader<PageMeta> reader) {
        this.id = id;
        this.meta = reader.meta();
        this.reader = reader;
    }

    public PageId pageId() {
        return id;
    }

    public PageMeta pageMeta() {
        return meta;
    }

    /**
     * The checksum area starts right after the data, at offset numBytes, and is checksumLen bytes
     * long. Partial reads are looped, and ending early raises an IOException. The buffer comes
     * back flipped, ready to read.
     */
    public ByteBuffer checksum() throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(meta.checksumLen());
        int pos = meta.numBytes();
        while (buf.hasRemaining()) {
            int n = reader.read(buf, pos);
            if (n < 0) {
                break;
            }
            pos = pos + n;
        }
        //check size.
        if (buf.hasRemaining()) {
            throw new IOException(String.format("No enough data for checksum, need %s, but only read %s",
                                                meta.checksumLen(), meta.checksumLen() - buf.remaining()));
        }
        buf.flip();
        return buf;
    }

    @Override
    public long transferTo(long position, long length, WritableByteChannel channel) throws IOException {
        // The position and length are narrowed to int, so they must fit within a single page.
        return reader.transferTo((int) position, (int) length, channel);
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
