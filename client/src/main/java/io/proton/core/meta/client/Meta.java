package io.proton.core.meta.client;

import io.proton.core.bfs.CommitData;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.FileStatus;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Metadata operations on paths, keyed by a string path. Every call may fail with IOException. An
 * implementation may throw UnsupportedOperationException for operations it does not back;
 * MetaClientV2 does this for loadFile and loadDirs. Closing releases the RPC client, and in
 * MetaClientV2 its notifier thread pool too, so callers should close the instance when done.
 */
public interface Meta extends Closeable {
    /**
     * open file from meta server
     *
     * @param path, path
     * @return file status
     */
    FileStatus openFile(final String path) throws IOException;

    /**
     * get file status
     *
     * @param path , path
     * @return file status
     */
    FileStatus getFileStatus(final String path) throws IOException;

    /**
     * get blocks from specific offset and length
     *
     * @param path   path
     * @param offset offset
     * @param length length
     * @return block list
     */
    List<BlockInfo> getBlocks(final String path, long offset, long length)
        throws IOException;

    /**
     * commit file's meta info
     *
     * @param path         path
     * @param mode         file mode
     * @param createParent true for create parent
     * @param commitData   commit data
     * @param totalBytes   total bytes
     */
    void commitFile(final String path, int mode, boolean createParent,
                    final CommitData commitData, final long totalBytes)
        throws IOException;

    /**
     * sync file meta info, to flush meta info from buffer.
     *
     * @param path, path of file to sync
     */
    void sync(final String path) throws IOException;

    /**
     * Load file from underlying fs.
     *
     * @param path         , path
     * @param mode         , mode
     * @param createParent , create parent
     * @param checksum     , checksum
     * @param totalBytes   , total bytes
     */
    FileStatus loadFile(final String path, int mode, boolean createParent,
                        final byte[] checksum, long totalBytes)
        throws IOException;

    /**
     * delete file at the path on meta service
     *
     * @param path      , path of data meta to delete.
     * @param recursive , recursive
     */
    void delete(final String path, boolean recursive) throws IOException;

    /**
     * make directory
     *
     * @param path , path
     * @param mode , mode
     */
    boolean mkdirs(final String path, int mode) throws IOException;

    /**
     * load dir, load dir structure from backend fs.
     *
     * @param path         , path
     * @param mode         , mode
     * @param createParent , create parent
     */
    FileStatus loadDirs(final String path, int mode, boolean createParent)
        throws IOException;

    /**
     * Get an iterator which list files under the src path.
     *
     * @param src , path
     * @return status iterator
     */
    Iterator<FileStatus> list(final String src) throws IOException;

    /**
     * rename file or directory
     *
     * @param src , src
     * @param dst , dst
     */
    void rename(final String src, final String dst) throws IOException;
}
