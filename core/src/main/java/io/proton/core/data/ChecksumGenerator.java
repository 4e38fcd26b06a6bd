/*
 * Splits a byte stream into fixed-size chunks and computes one checksum per chunk with a Checksum
 * made by DataChecksum.create. Callers feed data through update and then call close, which adds
 * the checksum of any trailing partial chunk. Only after close can the values, their total encoded
 * size or their encoded bytes be read. calculateChecksumBytes predicts that size from a byte count
 * alone.
 */
package io.proton.core.data;

import io.proton.common.object.ChecksumType;
import io.proton.common.util.Bytes;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Lists;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.zip.Checksum;

public class ChecksumGenerator implements Closeable {
    private final int chunkSize;
    private final ChecksumType type;
    private final Checksum checksum;
    /**
     * Checksum values in chunk order: one per full chunk, plus at most one for a partial chunk
     * added by close.
     */
    private final List<Long> values;
    /**
     * Bytes fed into the current chunk; between calls it stays in the range 0 to chunkSize minus
     * one.
     */
    private int chunkOff;
    private int checksumBytes;

    private boolean closed = false;

    public ChecksumGenerator(int chunkSize, ChecksumType type) {
        this.chunkSize = chunkSize;
        this.type = type;
        this.checksum = DataChecksum.create(type);
        this.values = Lists.newArrayList();
        this.chunkOff = 0;
        this.checksumBytes = 0;
    }

    public void update(byte[] buf, int off, int len) {
        Preconditions.checkArgument(!closed, "Already closed.");

        while (len > 0) {
            // Example: with chunkSize 512, chunkOff 500 and len 100, n is 12, which completes the
            // chunk, and the remaining 88 bytes start the next one.
            int n = Math.min(len, chunkSize - chunkOff);
            checksum.update(buf, off, n);
            chunkOff += n;
            off += n;
            len -= n;
            if (chunkOff == chunkSize) {
                values.add(checksum.getValue());
                checksumBytes += type.bytes();
                checksum.reset();
                chunkOff = 0;
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Repeated close calls do nothing.
        if (!closed) {
            closed = true;
            // Flush the checksum of the trailing partial chunk.
            if (chunkOff > 0) {
                values.add(checksum.getValue());
                checksumBytes += type.bytes();
                checksum.reset();
                chunkOff = 0;
            }
        }
    }

    public int checksumBytes() {
        Preconditions.checkArgument(closed, "Cannot access this unless it's closed.");
        return checksumBytes;
    }

    public List<Long> checksumValues() {
        Preconditions.checkArgument(closed, "Cannot access this unless it's closed.");
        return values;
    }

    public void writeInto(byte[] buf, int off, int len) throws IOException {
        Preconditions.checkArgument(closed, "Cannot write into byte array unless it's closed.");
        Bytes.checkOverflow(buf, off, len);

        Preconditions.checkArgument(len >= checksumBytes,
                "No enough space to write all checksum data, available size: %s, required size: %s",
                len, checksumBytes);

        // Values are written back to back, type.bytes() each, filling exactly checksumBytes bytes
        // from off.
        for (Long value : values) {
            DataChecksum.encodeChecksum(value, type, buf, off);
            off += type.bytes();
        }
    }

    // One checksum per chunk, counting a trailing partial chunk as a whole one.
    public static int calculateChecksumBytes(long numBytes, int chunkSize, ChecksumType type) {
        // Example: 1000 bytes with chunkSize 512 gives (1000 + 511) / 512 = 2 chunks, so twice
        // type.bytes(). Zero bytes gives zero, which matches close adding nothing when chunkOff is
        // 0.
        return (int) (((numBytes + chunkSize - 1) / chunkSize) * type.bytes());
    }
}
