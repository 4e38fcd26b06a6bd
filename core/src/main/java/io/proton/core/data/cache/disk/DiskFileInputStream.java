/*
 * Reads a cached block file for a DiskCacheEntry. It wraps a seekable file stream, adds each byte
 * delivered by read to the cache's read-byte count, and can hand file ranges to a channel through
 * transferTo. Closing it closes the file and calls the releaser once, which returns the entry's
 * retain.
 */
package io.proton.core.data.cache.disk;

import io.proton.cache.CacheStat;
import io.proton.common.io.SeekableFileInputStream;
import io.proton.common.io.SeekableInputStream;
import io.proton.common.io.TransferIO;
import io.proton.common.util.CommonUtils;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

public class DiskFileInputStream extends SeekableInputStream implements TransferIO {

    /**
     * Set once by close; reads, seeks, skips and transfers fail after that.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final SeekableFileInputStream stream;

    private final Supplier<CacheStat> stat;
    private final ResourceReleaser releaser;

    public DiskFileInputStream(String path, Supplier<CacheStat> stat, ResourceReleaser releaser) throws IOException {
        this.stream = new SeekableFileInputStream(new File(path));
        this.stat = stat;
        this.releaser = releaser;
    }

    @Override
    public long transferTo(long pos, long len, WritableByteChannel dst) throws IOException {
        checkNotClosed();
        // FileChannel.transferTo works from the given absolute position and does not move the
        // stream's own position.
        return stream.fileChannel().transferTo(pos, len, dst);
    }

    @Override
    public int available() throws IOException {
        return stream.available();
    }

    public long length() throws IOException {
        return stream.length();
    }

    @Override
    public long pos() throws IOException {
        return stream.pos();
    }

    @Override
    public void seek(long newPos) throws IOException {
        checkNotClosed();
        stream.seek(newPos);
    }

    @Override
    public int read() throws IOException {
        checkNotClosed();
        int v = stream.read();
        if (v >= 0) {
            // End of file returns -1, which is not counted.
            stat.get().updateReadBytes(1);
        }
        return v;
    }

    @Override
    public int read(byte[] buf) throws IOException {
        checkNotClosed();
        // Delegates to the three-argument read so the bytes are counted once, not twice.
        return read(buf, 0, buf.length);
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        checkNotClosed();
        int size = stream.read(buf, off, len);
        if (size > 0) {
            stat.get().updateReadBytes(size);
        }
        return size;
    }

    @Override
    public long skip(long skipCount) throws IOException {
        checkNotClosed();
        return stream.skip(skipCount);
    }

    private void checkNotClosed() {
        // checkArgument throws IllegalArgumentException once the stream is closed.
        Preconditions.checkArgument(!closed.get(), "Stream has already been closed.");
    }

    @Override
    public void close() {
        // call for release once only
        if (closed.compareAndSet(false, true)) {
            // streams must close quietly
            CommonUtils.runQuietly(stream::close);
            releaser.release();
        }
    }

    /**
     * Callback run once, when the stream is first closed.
     */
    interface ResourceReleaser {
        void release();
    }
}
