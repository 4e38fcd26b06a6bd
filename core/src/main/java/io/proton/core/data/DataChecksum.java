package io.proton.core.data;

import io.proton.common.object.ChecksumType;

import java.util.zip.CRC32;
import java.util.zip.CRC32C;
import java.util.zip.Checksum;

/**
 * The chunk checksum algorithms and how a checksum value is laid out in bytes.
 */
public final class DataChecksum {

    private DataChecksum() {
    }

    public static Checksum create(ChecksumType type) {
        switch (type) {
            case CRC32:
                return new CRC32();
            case CRC32C:
                return new CRC32C();
            default:
                throw new IllegalArgumentException("Unknown checksum type " + type);
        }
    }

    /**
     * Writes the value big-endian in type.bytes() bytes at buf[off].
     */
    public static void encodeChecksum(long value, ChecksumType type, byte[] buf, int off) {
        for (int i = type.bytes() - 1; i >= 0; i--) {
            buf[off + i] = (byte) value;
            value >>>= 8;
        }
    }
}
