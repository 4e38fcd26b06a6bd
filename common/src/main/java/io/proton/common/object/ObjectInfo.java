package io.proton.common.object;

/**
 * What an object store tells about one key. A directory is a key ending with '/': either a marker
 * object or a prefix shared by other keys; its checksum is empty.
 */
public class ObjectInfo {
    private final String key;
    private final long size;
    private final long mtime;
    private final byte[] checksum;

    public ObjectInfo(String key, long size, long mtime, byte[] checksum) {
        this.key = key;
        this.size = size;
        this.mtime = mtime;
        this.checksum = checksum;
    }

    public String key() {
        return key;
    }

    public long size() {
        return size;
    }

    public long mtime() {
        return mtime;
    }

    public byte[] checksum() {
        return checksum;
    }

    public boolean isDir() {
        return key.endsWith("/");
    }
}
