/*
 * Per-entry metadata for a cached page, holding how many data bytes it has and how long the
 * checksum area after them is. PageReader uses numBytes as the offset where the checksums start.
 */
package io.proton.core.data.cache.page;

import io.proton.cache.encoders.Encoder;
import io.proton.common.util.Bytes;
import io.proton.shaded.com.google.common.base.MoreObjects;

public class PageMeta {
    public static final Encoder<PageMeta> ENCODER = new Encoder<PageMeta>() {
        @Override
        public byte[] encode(PageMeta data) {
            return PageMeta.toBytes(data);
        }

        @Override
        public PageMeta decode(byte[] data) {
            return PageMeta.fromBytes(data);
        }
    };

    private final int numBytes;
    private final int checksumLen;

    public PageMeta(int numBytes, int checksumLen) {
        this.numBytes = numBytes;
        this.checksumLen = checksumLen;
    }

    /**
     * The fixed 8-byte layout puts numBytes at offset 0 and checksumLen at offset 4, and fromBytes
     * reads the same offsets back.
     */
    public static byte[] toBytes(PageMeta meta) {
        byte[] dst = new byte[8];
        Bytes.putInt(dst, 0, meta.numBytes);
        Bytes.putInt(dst, 4, meta.checksumLen);
        return dst;
    }

    public static PageMeta fromBytes(byte[] b) {
        int numBytes = Bytes.toInt(b, 0);
        int checksumLen = Bytes.toInt(b, 4);
        return new PageMeta(numBytes, checksumLen);
    }

    public int numBytes() {
        return numBytes;
    }

    public int checksumLen() {
        return checksumLen;
    }

    @Override
    public String toString() {
        return MoreObjects
                .toStringHelper(this)
                .add("numBytes", numBytes)
                .add("checksumLen", checksumLen).toString();
    }
}
