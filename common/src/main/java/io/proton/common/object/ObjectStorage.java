package io.proton.common.object;

import io.proton.common.conf.Conf;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * Client of one bucket of an object store. Keys have no leading '/'; a key ending with '/' names a
 * directory. The checksum of an object is a digest of its content: it stays the same while the
 * object is unchanged and is what completeUpload returned for it.
 */
public interface ObjectStorage {
    /**
     * Called once, after the no-arg constructor, with the bucket to work on.
     */
    void initialize(String bucket, Conf conf) throws IOException;

    /**
     * Returns the upload id.
     */
    String createMultipartUpload(String key) throws IOException;

    Part uploadPart(String key, String uploadId, int partNum, byte[] data) throws IOException;

    /**
     * Makes the object visible with the parts' content in part order and returns its checksum.
     */
    byte[] completeUpload(String key, String uploadId, List<Part> parts) throws IOException;

    void abortMultipartUpload(String key, String uploadId) throws IOException;

    /**
     * Creates or replaces an object in one request. A key ending with '/' makes a directory marker.
     */
    void put(String key, byte[] data) throws IOException;

    /**
     * Returns null when the key does not exist.
     */
    ObjectInfo head(String key) throws IOException;

    /**
     * Reads up to len bytes from offset off.
     */
    InputStream get(String key, long off, long len) throws IOException;

    /**
     * Keys starting with prefix. Not recursive: only keys with no further '/' after the prefix,
     * and one directory key ("prefix" + name + "/") for each deeper level. Recursive: every key.
     */
    Iterator<ObjectInfo> list(String prefix, boolean recursive) throws IOException;

    void delete(String key) throws IOException;

    void copy(String srcKey, String dstKey) throws IOException;
}
