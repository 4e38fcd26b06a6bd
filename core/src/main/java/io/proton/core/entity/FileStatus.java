/*
 * Carries the status of one path as plain values. It is built either directly or from Hadoop's
 * FileStatus, joined with a checksum, block size and replication supplied by the caller.
 */
package io.proton.core.entity;

import java.util.Arrays;

/**
 * Status of a file or directory: the fields the meta server sends in BaseProto.FileStatus. src is
 * the qualified URI; mode has the octal digits written as a decimal number (755).
 */
public class FileStatus {
    private final String src;
    private final boolean isDir;
    private final int mode;
    private final String group;
    private final String owner;
    private final long accessTime;
    private final long modifiedTime;
    private final long length;
    /**
     * Stored and returned without copying, so callers share the array.
     */
    private final byte[] checksum;
    private final long blockSize;
    private final int replication;

    public FileStatus(String src, boolean isDir, int mode, String group, String owner,
                      long accessTime, long modifiedTime, long length, byte[] checksum,
                      long blockSize, int replication) {
        this.src = src;
        this.isDir = isDir;
        this.mode = mode;
        this.group = group;
        this.owner = owner;
        this.accessTime = accessTime;
        this.modifiedTime = modifiedTime;
        this.length = length;
        this.checksum = checksum;
        this.blockSize = blockSize;
        this.replication = replication;
    }

    /**
     * The path becomes its full string form and the permission its octal form, so rwxr-x--- gives
     * 750. The int blockSize widens to the long field.
     */
    public static FileStatus of(org.apache.hadoop.fs.FileStatus raw, byte[] checksum,
                                int blockSize, int replication) {
        return new FileStatus(raw.getPath().toString(), raw.isDirectory(),
            raw.getPermission().toOctal(), raw.getGroup(), raw.getOwner(), raw.getAccessTime(),
            raw.getModificationTime(), raw.getLen(), checksum, blockSize, replication);
    }

    public String src() {
        return src;
    }

    public boolean isDir() {
        return isDir;
    }

    public int mode() {
        return mode;
    }

    public long length() {
        return length;
    }

    public byte[] checksum() {
        return checksum;
    }

    @Override
    public String toString() {
        // Prints every field. The checksum is printed byte by byte through Arrays.toString, which
        // gives "null" when no checksum was given.
        return "FileStatus{src=" + src + ", isDir=" + isDir + ", mode=" + mode + ", group=" + group
            + ", owner=" + owner + ", accessTime=" + accessTime + ", modifiedTime=" + modifiedTime
            + ", length=" + length + ", checksum=" + Arrays.toString(checksum) + ", blockSize="
            + blockSize + ", replication=" + replication + "}";
    }
}
