package io.proton.fs;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

/**
 * FileStatus of an object, with the checksum of its content (empty for a directory).
 */
public class RawFileStatus extends FileStatus {
    private final byte[] checksum;

    public RawFileStatus(long length, boolean isDir, long mtime, Path path, byte[] checksum) {
        super(length, isDir, 1, 0, mtime, path);
        this.checksum = checksum;
    }

    public byte[] checksum() {
        return checksum;
    }
}
