package io.proton.common.util;

public final class Constants {

    /**
     * The checksum of every directory, which has no content of its own.
     */
    public static final byte[] MAGIC_CHECKSUM = Bytes.toBytes("proton-dir");

    private Constants() {
    }
}
