/*
 * Keeps the key store's block layout for backend files in step with the backend file system.
 * getBlocks stats the backend file. It assigns all blocks afresh when the key is missing or its
 * checksum differs, and otherwise only reassigns blocks that checkAndReassign flags. Rename and
 * delete touch key store entries only, and directory forms expand into per-key calls by prefix
 * listing. Each per-file mutation runs under the per-URI write lock from fileLocks.
 */
package io.proton.core.meta.file;

import io.proton.common.entity.MetaURI;
import io.proton.common.lock.IdLock;
import io.proton.common.lock.IdLocks;
import io.proton.common.util.Bytes;
import io.proton.common.util.CloseableIterator;
import io.proton.common.util.Range;
import io.proton.core.bfs.BackendFS;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.FileStatus;
import io.proton.core.entity.Namespace;
import io.proton.core.error.MetaCode;
import io.proton.core.error.MetaException;
import io.proton.core.meta.assign.AssignUtils;
import io.proton.core.meta.assign.Assigner;
import io.proton.core.meta.assign.DataServerView;
import io.proton.core.meta.store.Context;
import io.proton.core.meta.store.KeyInfo;
import io.proton.core.meta.store.KeyStore;
import io.proton.core.meta.util.BlockUtil;
import io.proton.core.meta.util.FileUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseFileHandler implements FileHandler {
    private static final Logger LOG = LoggerFactory.getLogger(BaseFileHandler.class);

    private final Namespace ns;
    private final KeyStore keyStore;
    private final BackendFS bfs;
    private final Assigner blockAssigner;
    private final DataServerView dsViewer;
    private final IdLocks<MetaURI> fileLocks;

    public BaseFileHandler(Namespace ns, KeyStore keyStore, BackendFS bfs,
                           Assigner blockAssigner, DataServerView dsViewer, IdLocks<MetaURI> fileLocks) {
        this.ns = ns;
        this.keyStore = keyStore;
        this.bfs = bfs;
        this.blockAssigner = blockAssigner;
        this.dsViewer = dsViewer;
        this.fileLocks = fileLocks;
    }

    @Override
    public Namespace namespace() {
        return ns;
    }

    @Override
    public List<BlockInfo> getBlocks(Context ctx, MetaURI uri, long offset, long length)
            throws MetaException {
        // A write lock is taken even for a lookup, because this path may create the key, rewrite
        // its blocks or update its access time.
        try (IdLock ignore = fileLocks.writeLock(uri)) {
            String key = FileUtil.uriToKey(uri);
            // The backend is checked first, so a missing path fails with NOT_EXISTS and a
            // directory with NOT_FILE before the store is touched.
            FileStatus bfsFile = accessBackendFile(key);
            KeyInfo keyInfo = keyStore.accessKeyOrNull(ctx, ns.id(), key);

            // Arrays.equals compares the checksums byte by byte; any difference means the backend
            // content changed, and the whole file is reassigned instead of patched.
            if (keyInfo == null || !Arrays.equals(bfsFile.checksum(), keyInfo.checksum())) {
                // key not exists or cached key has been updated, put the file in store
                List<BlockInfo> blocks = BlockUtil.toBlocksInfo(
                        AssignUtils.assignFile(blockAssigner, bfsFile.length(), ns.blockSize(), ns.replication()));

                if (keyInfo == null) {
                    keyStore.create(ctx, ns.id(), key, bfsFile.checksum(), blocks);
                } else {
                    keyStore.updateBlocks(ctx, ns.id(), key, bfsFile.checksum(), blocks, false);
                    LOG.info("Update the blocks of file {} since the checksum changed. old: {}, new: {}",
                            key, Bytes.toReadable(keyInfo.checksum()), Bytes.toReadable(bfsFile.checksum()));
                }

                // The layout was just stored, so the store itself slices out the requested offset
                // and length.
                return keyStore.accessBlocks(ctx, ns.id(), key, offset, length);
            }

            // key exists and cache is active
            List<BlockInfo> blocks = keyStore.accessBlocks(ctx, ns.id(), key, 0, keyInfo.length());
            BlockUtil.ReassignResult res = BlockUtil.checkAndReassign(
                    blocks, blockAssigner, dsViewer, ns.replication());
            blocks = res.blocks();

            if (res.reassigned()) {
                // there are some blocks reassigned, need to update
                LOG.debug("Update the blocks of file {} since some dataservers are dead.", key);
                // The reassigned list is stored under the unchanged backend checksum; otherwise
                // only the access time is refreshed, which keeps this key out of the access-time
                // listing used for eviction.
                keyStore.updateBlocks(ctx, ns.id(), key, bfsFile.checksum(), blocks, true);
            } else {
                keyStore.updateAccessTime(ctx, ns.id(), key);
            }

            // A negative length means up to the end of the file, as in accessBlocks above.
            return BlockUtil.blocksByRange(blocks, Range.of(offset, length < 0 ? keyInfo.length() : length));
        }
    }

    /**
     * FileNotFoundException maps to NOT_EXISTS and any other IOException maps to BACKEND_FS_ERR.
     */
    private FileStatus accessBackendFile(String path) throws MetaException {
        try {
            FileStatus fileStatus = bfs.getFileStatus(path);

            if (fileStatus.isDir()) {
                throw new MetaException(MetaCode.NOT_FILE, "Path is directory : %s", path);
            }

            return fileStatus;
        } catch (FileNotFoundException e) {
            throw new MetaException(MetaCode.NOT_EXISTS, e);
        } catch (IOException e) {
            throw new MetaException(MetaCode.BACKEND_FS_ERR, e);
        }
    }

    @Override
    public void renameFile(Context ctx, MetaURI src, MetaURI dst) throws MetaException {
        // Need to ensure lock order, otherwise deadlock may occur
        MetaURI first = src;
        MetaURI second = dst;
        // Both locks are taken in URI order, so concurrent renames a→b and b→a each lock the
        // smaller URI first and cannot wait on each other. Equal URIs return at once, which avoids
        // locking the same URI twice.
        int compareValue = src.toUri().compareTo(dst.toUri());
        if (compareValue == 0) {
            return;
        } else if (compareValue > 0) {
            first = dst;
            second = src;
        }

        IdLock firstLock = null;
        IdLock secondLock = null;
        try {
            firstLock = fileLocks.writeLock(first);
            secondLock = fileLocks.writeLock(second);

            KeyInfo srcInfo = keyStore.accessKeyOrNull(ctx, ns.id(), FileUtil.uriToKey(src));
            // With no cached source there is nothing to move, and any dst entry is left as it is.
            if (srcInfo == null) {
                return;
            }

            keyStore.rename(ctx, ns.id(), FileUtil.uriToKey(src), FileUtil.uriToKey(dst));
        } finally {
            // Locks are released in reverse order; the null checks cover a failure partway through
            // acquiring them.
            if (secondLock != null) {
                secondLock.close();
            }

            if (firstLock != null) {
                firstLock.close();
            }
        }
    }

    @Override
    public void renameDir(Context ctx, MetaURI srcDir, MetaURI dstDir) throws MetaException {
        String scheme = srcDir.scheme();
        String authority = srcDir.authority();
        // The trailing '/' stops a sibling such as /ab from matching /a. For example, moving /a to
        // /b turns key /a/x/y into /b/x/y.
        String sPrefix = srcDir.path() + '/';
        String dPrefix = dstDir.isRoot() ? dstDir.path() : dstDir.path() + '/';

        try (CloseableIterator<KeyInfo> iter = keyStore.list(ctx, ns.id(), sPrefix)) {
            while (iter.hasNext()) {
                KeyInfo keyInfo = iter.next();
                String srcKey = keyInfo.key();
                String suffix = srcKey.substring(sPrefix.length());
                String dstKey = new StringBuilder(dPrefix).append(suffix).toString();
                // Each key moves through renameFile under its own locks, so the directory move is
                // not atomic: a failure midway leaves some keys moved.
                renameFile(ctx, MetaURI.of(scheme, authority, srcKey), MetaURI.of(scheme, authority, dstKey));
            }
        }
    }

    @Override
    public void deleteFile(Context ctx, MetaURI src) throws MetaException {
        try (IdLock ignore = fileLocks.writeLock(src)) {
            keyStore.remove(ctx, ns.id(), src.path());
        }
    }

    @Override
    public void deleteDir(Context ctx, MetaURI srcDir) throws MetaException {
        String scheme = srcDir.scheme();
        String authority = srcDir.authority();
        // if deleting the root path, delete all file
        String prefix = srcDir.isRoot() ? srcDir.path() : srcDir.path() + '/';

        try (CloseableIterator<KeyInfo> iter = keyStore.list(ctx, ns.id(), prefix)) {
            while (iter.hasNext()) {
                KeyInfo keyInfo = iter.next();
                // Each listed key is deleted separately under its own write lock, so a failure
                // stops the loop with earlier keys already gone.
                deleteFile(ctx, MetaURI.of(scheme, authority, keyInfo.key()));
            }
        }
    }

    @Override
    public void close() throws IOException {

    }
}
