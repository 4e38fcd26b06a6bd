/*
 * A cache entry whose bytes live in one file on disk. When deallocated it deletes that file and
 * lowers used bytes, and it opens the file as a seekable stream that keeps the entry retained
 * until the stream is closed.
 */
package io.proton.core.data.cache.disk;

import io.proton.cache.CacheStat;
import io.proton.common.io.SeekableInputStream;
import io.proton.core.data.cache.CacheEntry;
import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.base.Supplier;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskCacheEntry extends CacheEntry {

    private static final Logger LOG = LoggerFactory.getLogger(DiskCacheEntry.class);

    private final String path;
    /**
     * Supplies the owning cache's current CacheStat; left out of equals, hashCode and toString.
     */
    private final transient Supplier<CacheStat> supplier;

    public DiskCacheEntry(long blockId, int numBytes, String path, Supplier<CacheStat> supplier) {
        super(blockId, numBytes);
        this.path = path;
        this.supplier = supplier;
    }

    public String path() {
        return path;
    }

    @Override
    public int hashCode() {
        // Equality and hash use block id, size and path, so two entries for one block at different
        // paths are not equal.
        return Objects.hash(blockId(), numBytes(), path);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DiskCacheEntry)) {
            return false;
        }
        DiskCacheEntry that = (DiskCacheEntry) o;
        return Objects.equals(blockId(), that.blockId()) &&
                Objects.equals(numBytes(), that.numBytes()) &&
                Objects.equals(path, that.path);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("blockId", blockId())
                .add("numBytes", numBytes())
                .add("path", path)
                .toString();
    }

    @Override
    public boolean transferTo() {
        // Always true for this entry type; the streams it opens implement TransferIO.
        return true;
    }

    public void deallocate() {
        File file = new File(path);
        // A missing file is a no-op. The length is read before deleting because it cannot be read
        // afterwards, and used bytes drop only when the delete succeeds.
        if (file.exists() && file.isFile()) {
            long fileLen = file.length();
            if (!file.delete()) {
                LOG.error("Failed to delete the disk cache file: {}", this);
            } else {
                supplier.get().updateUsedBytes(-fileLen);
            }
        }
    }

    @Override
    public SeekableInputStream newStream() {
        try {
            // The retain comes before opening the file; if opening fails it is undone here,
            // otherwise the stream's close calls release.
            retain();
            return newDiskFileInputStream();
        } catch (Exception e) {
            release();
            throw e;
        }
    }

    private SeekableInputStream newDiskFileInputStream() {
        try {
            // this::release becomes the stream's releaser, pairing the retain in newStream with
            // one release on close.
            return new DiskFileInputStream(path, supplier, this::release);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
