package io.proton.core.bfs;

import io.proton.common.conf.Conf;
import io.proton.common.util.Range;
import io.proton.core.entity.FileStatus;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.util.Iterator;

/**
 * The file system that holds the files' data, one per namespace. Paths are namespace paths or
 * qualified URIs of the namespace; a missing path gives FileNotFoundException.
 */
public interface BackendFS extends Closeable {
    void initialize(URI uri, Conf nsConf) throws IOException;

    Conf conf();

    String workingDir();

    FSInputStream open(String path) throws IOException;

    /**
     * Reads only the range, and fails if the file's checksum is no longer expectedChecksum.
     */
    FSInputStream open(String path, byte[] expectedChecksum, Range range) throws IOException;

    /**
     * Without autoCommit the file becomes visible only when the stream's commit data, taken after
     * close, is passed to commitFile; abortFile discards it.
     */
    FSOutputStream create(String path, boolean overwrite, boolean autoCommit) throws IOException;

    /**
     * Returns the checksum of the committed file.
     */
    byte[] commitFile(CommitData commitData) throws IOException;

    void abortFile(CommitData commitData) throws IOException;

    FileStatus getFileStatus(String path) throws IOException;

    FileStatus getFileStatusOrNull(String path) throws IOException;

    Iterator<FileStatus> list(String path, boolean recursive) throws IOException;

    void mkdirs(String path) throws IOException;

    void rename(String src, String dst) throws IOException;

    boolean delete(String path, boolean recursive) throws IOException;
}
