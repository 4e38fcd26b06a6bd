/*
 * Presents a ByteBuf's readable bytes as a seekable input stream. It keeps pos in step with the
 * buffer's reader index, counts bytes read in CacheStat, and runs a releaser callback on close.
 */
package io.proton.core.data.cache.mem;

import io.proton.cache.CacheStat;
import io.proton.common.io.SeekableInputStream;
import io.proton.common.util.Bytes;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.function.Supplier;

public class SeekableByteBufInputStream extends SeekableInputStream {
    private final int capacity;
    private final ByteBuf byteBuf;
    private final Supplier<CacheStat> stat;
    private final ResourceReleaser releaser;

    private int pos = 0;
    private boolean closed = false;

    public SeekableByteBufInputStream(ByteBuf byteBuf, Supplier<CacheStat> stat,
            ResourceReleaser releaser) {
        // The mark records the starting reader index so seek can reset to it and skip forward.
        // capacity is fixed at the bytes readable at construction.
        byteBuf.markReaderIndex();
        this.capacity = byteBuf.readableBytes();
        this.byteBuf = byteBuf;
        this.stat = stat;
        this.releaser = releaser;
    }

    @Override
    public int available() {
        return capacity - pos;
    }

    @Override
    public long pos() {
        return pos;
    }

    public long length() throws IOException {
        return capacity;
    }

    @Override
    public void seek(long newPos) {
        Preconditions.checkArgument(newPos >= 0 && newPos <= this.capacity, "New position %s must"
                + " be in range [0, %s]", newPos, capacity);
        this.pos = (int) newPos;
        this.byteBuf.resetReaderIndex();
        this.byteBuf.skipBytes(this.pos);
    }

    @Override
    public int read() throws IOException {
        byte[] buf = new byte[1];
        int n = read(buf, 0, buf.length);
        if (n < 0) {
            return -1;
        }
        return buf[0] & 0xff;
    }

    @Override
    public int read(byte[] buf, int offset, int length) throws IOException {
        Bytes.checkOverflow(buf, offset, length);

        // The request is limited to the room left in buf after offset, and then to the bytes left
        // in the buffer.
        int n = Math.min(length, buf.length - offset);
        int remain = this.byteBuf.readableBytes();
        // Returns -1 at the end of the buffer for a non-empty request; a zero-length request
        // returns 0.
        if (remain <= 0 && n > 0) {
            return -1;
        }

        n = Math.min(remain, n);
        this.byteBuf.readBytes(buf, offset, n);
        pos += n;
        this.stat.get().updateReadBytes(n);
        return n;
    }

    @Override
    public long skip(long skipCount) {
        if (skipCount <= 0 || !this.byteBuf.isReadable()) {
            return 0;
        }
        long oldPos = this.pos();
        // The target is capped at capacity - 1. With capacity 10, pos 3 and skipCount 20, it seeks
        // to 9 and returns 6.
        long newPos = Math.min(pos + skipCount, capacity - 1);
        if (newPos > 0) {
            this.seek(newPos);
        }
        return this.pos() - oldPos;
    }

    @Override
    public void close() {
        // Runs the releaser on the first close only.
        if (!closed) {
            closed = true;
            releaser.release();
        }
    }

    /**
     * Callback run by close to give back what the stream holds.
     */
    interface ResourceReleaser {
        void release();
    }
}
