package io.proton.common.object;

/**
 * Checksum algorithm of the chunks of a cached block. The data server's wire format mirrors these
 * constants by name.
 */
public enum ChecksumType {
    CRC32(4),
    CRC32C(4);

    private final int bytes;

    ChecksumType(int bytes) {
        this.bytes = bytes;
    }

    /**
     * Width in bytes of one chunk's checksum.
     */
    public int bytes() {
        return bytes;
    }
}
