/*
 * Immutable value naming a cached block by source path, file checksum, offset and length; of only
 * passes its arguments to the constructor, and toString prints every field.
 */
package io.proton.core.data.io;

import io.proton.shaded.com.google.common.base.MoreObjects;

import java.util.Arrays;

/**
 * Names a block: numBytes bytes at offsetInFile of the backend file src whose checksum is
 * fileChecksum, so a changed file names other blocks.
 */
public class BlockKey {
    private final String src;
    /**
     * Held as passed, not copied; toString shows its bytes through Arrays.toString.
     */
    private final byte[] fileChecksum;
    private final long offsetInFile;
    /**
     * An int, so one block covers at most Integer.MAX_VALUE bytes, while offsetInFile is a long.
     */
    private final int numBytes;

    private BlockKey(String src, byte[] fileChecksum, long offsetInFile, int numBytes) {
        this.src = src;
        this.fileChecksum = fileChecksum;
        this.offsetInFile = offsetInFile;
        this.numBytes = numBytes;
    }

    public static BlockKey of(String src, byte[] fileChecksum, long offsetInFile, int numBytes) {
        return new BlockKey(src, fileChecksum, offsetInFile, numBytes);
    }

    public String src() {
        return src;
    }

    public byte[] fileChecksum() {
        return fileChecksum;
    }

    public long offsetInFile() {
        return offsetInFile;
    }

    public int numBytes() {
        return numBytes;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("src", src)
            .add("fileChecksum", Arrays.toString(fileChecksum))
            .add("offsetInFile", offsetInFile)
            .add("numBytes", numBytes)
            .toString();
    }
}
