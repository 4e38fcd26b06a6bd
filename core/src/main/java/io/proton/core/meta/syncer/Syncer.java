/*
 * Reconciles inodes in the metadata store with entries in the backend filesystem, either for one
 * path or for a directory and its direct children. Each sync asks the path cache whether the path
 * is due, given the configured interval, takes a path lock, asks again, then classifies the inode
 * and backend status by which of them exist. A handler per case updates, creates or deletes inodes
 * and returns how many changes it made. Child syncs first sync the directory itself, then merge
 * the store listing with the sorted backend listing, marking each child in the cache so later
 * single syncs can be skipped.
 */
package io.proton.core.meta.syncer;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.entity.MetaURI;
import io.proton.common.util.CloseableIterable;
import io.proton.core.bfs.BackendFS;
import io.proton.core.entity.FileStatus;
import io.proton.core.entity.Namespace;
import io.proton.core.error.MetaCode;
import io.proton.core.error.MetaException;
import io.proton.core.meta.assign.Assigner;
import io.proton.core.meta.store.Context;
import io.proton.core.meta.store.INodeInfo;
import io.proton.core.meta.store.InodeStore;
import io.proton.core.meta.store.InodeStoreUtils;
import io.proton.core.meta.syncer.MetaSyncContext.MetaSyncResult;
import io.proton.core.meta.syncer.MetaSyncContext.SyncState;
import io.proton.core.meta.tree.LockType;
import io.proton.core.meta.tree.LockedPath;
import io.proton.core.meta.tree.LockedPaths;
import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Iterables;
import io.proton.shaded.com.google.common.collect.Lists;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Syncer {
    private static final Logger LOG = LoggerFactory.getLogger(Syncer.class);

    private final Namespace ns;
    private final InodeStore store;
    private final BackendFS fs;
    private final Assigner assigner;
    private final LockedPaths lockedPaths;

    /**
     * Interval in milliseconds from the configuration; the path cache uses it to judge whether a
     * path was synced too recently to sync again.
     */
    private final long syncInterval;
    /**
     * Records per URI and SyncType when a sync last succeeded; its capacity comes from the
     * configuration.
     */
    private final SyncPathCache pathCache;

    public Syncer(
            Namespace ns,
            InodeStore store,
            BackendFS fs,
            Assigner assigner,
            LockedPaths lockedPaths,
            Conf conf) {
        this.ns = ns;
        this.store = store;
        this.fs = fs;
        this.assigner = assigner;
        this.lockedPaths = lockedPaths;

        this.syncInterval = conf.get(ConfKeys.META_SYNCER_INTERVAL_MS);
        this.pathCache =
                new SyncPathCache(conf.get(ConfKeys.META_SYNCER_PATH_CACHE_CAPACITY));
    }

    /**
     * Respects the cache interval, so it may return MetaSyncResult.DEFAULT without reading either
     * side.
     */
    public MetaSyncResult sync(Context ctx, MetaURI uri, SyncType type)
            throws MetaException {
        return syncInternal(ctx, uri, type, false);
    }

    /**
     * Skips the cache checks but still records the sync in the cache afterwards.
     */
    public MetaSyncResult forceSync(Context ctx, MetaURI uri, SyncType type)
            throws MetaException {
        return syncInternal(ctx, uri, type, true);
    }

    private MetaSyncResult syncInternal(Context ctx, MetaURI uri, SyncType type, boolean force)
            throws MetaException {
        switch (type) {
            case SINGLE:
                return syncSingle(ctx, uri, force);
            case CHILDREN:
                return syncChildren(ctx, uri, force);
            default:
                throw new IllegalStateException(
                        String.format("Unknown sync type %s, path %s", type, uri));
        }
    }

    private boolean shouldSync(MetaURI uri, SyncType type) {
        return pathCache.shouldSync(uri, syncInterval, type);
    }

    private MetaSyncResult syncSingle(Context ctx, MetaURI uri, boolean force)
            throws MetaException {
        // Checking before locking avoids taking a write lock for a path that is still fresh.
        if (!force && !shouldSync(uri, SyncType.SINGLE)) {
            return MetaSyncResult.DEFAULT;
        }

        // Lock and get the corresponding inode in meta and file status in backend filesystem
        try (LockedPath lockedPath = lockedPaths.get(ctx, uri, LockType.WRITE, true)) {
            // Checked again under the lock because another thread may have synced this path while
            // this one waited.
            if (!force && !shouldSync(uri, SyncType.SINGLE)) {
                return MetaSyncResult.DEFAULT;
            }

            INodeInfo inode = lockedPath.leafINode();
            // Null when the backend reports the path as not found; any other I/O error becomes
            // BACKEND_FS_ERR.
            FileStatus fileStatus = accessFileStatusOrNull(uri);
            int syncSize = 0;
            SyncState syncState;

            // The inode is the left side and the backend status the right side, so ONLY_LEFT_EXIST
            // means the entry exists only in meta.
            DiffState diffState = DiffState.valueOf(inode, fileStatus);
            switch (diffState) {
                case BOTH_EXIST:
                    syncSize += handleBothExist(ctx, inode, fileStatus);
                    syncState = SyncState.BOTH_EXIST;
                    break;
                case NEITHER_EXIST:
                    syncSize += handleNeitherExist(ctx, inode, fileStatus);
                    syncState = SyncState.NEITHER_EXIST;
                    break;
                case ONLY_LEFT_EXIST:
                    syncSize += handleOnlyMetaExist(ctx, inode, uri);
                    syncState = SyncState.ONLY_META_EXIST;
                    break;
                case ONLY_RIGHT_EXIST:
                    // The last of the existing inodes is the deepest ancestor already in meta; any
                    // directories below it are created by the handler.
                    syncSize += handleOnlyBackendExist(ctx, lockedPath.existingInodes(), fileStatus);
                    syncState = SyncState.ONLY_BFS_EXIST;
                    break;
                default:
                    throw new IllegalStateException("Unknown diff state: " + diffState);
            }
            // Reached only when the handler returns normally, so a failed sync is not cached and
            // is retried on the next call.
            pathCache.updateSyncStatus(uri, SyncType.SINGLE);
            return new MetaSyncResult(syncSize, syncState);
        }
    }

    private MetaSyncResult syncChildren(Context ctx, MetaURI uri, boolean force)
            throws MetaException {
        if (!force && !shouldSync(uri, SyncType.CHILDREN)) {
            return MetaSyncResult.DEFAULT;
        }

        MetaSyncResult syncResult = syncSingle(ctx, uri, force);
        // A negative size from the single sync is clamped to zero before the child changes are
        // added to it.
        int syncSize = Math.max(syncResult.syncSize(), 0);
        SyncState syncState = syncResult.syncState();
        // Declared outside the try so the finally block can close the listing even if the loop
        // throws.
        CloseableIterable<INodeInfo> children = null;
        // The lock taken in syncSingle is already released, so the path may have changed or
        // vanished before this lock is held.
        try (LockedPath lockedPath = lockedPaths.get(ctx, uri, LockType.WRITE_INODE)) {
            if (!force && !shouldSync(uri, SyncType.CHILDREN)) {
                return syncResult;
            }

            INodeInfo inode = lockedPath.leafINode();
            // A file has no children, so only the result of the single sync is returned.
            if (!inode.isDir()) {
                return syncResult;
            }

            // The children get synced, so a skipped directory counts as existing on both sides
            syncState =
                    syncState == SyncState.SKIP ? SyncState.BOTH_EXIST : syncState;

            // The listing is closeable and is closed in the finally block.
            children = store.listDir(ctx, ns.id(), inode.inode());
            Iterable<DiffNode<INodeInfo>> inodes = Iterables.transform(children, InodeDiffNode::new);
            // The backend listing is sorted by src so DiffOrderedSet can pair it with the store
            // entries.
            Iterable<DiffNode<FileStatus>> fileStatuses =
                    Iterables.transform(listFileStatus(uri), FileStatusDiffNode::of);

            Iterable<Diff<INodeInfo, FileStatus>> diffs =
                    DiffOrderedSet.of(inodes, fileStatuses).create();
            for (Diff<INodeInfo, FileStatus> diff : diffs) {
                MetaURI childUri = null;
                switch (diff.state()) {
                    case BOTH_EXIST:
                        syncSize += handleBothExist(ctx, diff.left(), diff.right());
                        // The child URI comes from the backend source path, which is known in this
                        // case.
                        childUri = MetaURI.of(diff.right().src());
                        break;
                    // Nothing exists to mark, so childUri stays null and the cache is left alone.
                    case NEITHER_EXIST:
                        syncSize += handleNeitherExist(ctx, diff.left(), diff.right());
                        break;
                    case ONLY_LEFT_EXIST:
                        // With no backend status, the child URI is built from the parent URI and
                        // the inode name.
                        syncSize += handleOnlyMetaExist(ctx, diff.left(), uri.child(diff.left().name()));
                        childUri = uri.child(diff.left().name());
                        break;
                    case ONLY_RIGHT_EXIST:
                        syncSize += handleOnlyBackendExist(ctx, lockedPath.existingInodes(), diff.right());
                        childUri = MetaURI.of(diff.right().src());
                        break;
                    default:
                        throw new IllegalStateException("Unknown diff state: " + diff.state());
                }
                if (childUri != null) {
                    pathCache.updateSyncStatus(childUri, SyncType.SINGLE);
                }
            }
            pathCache.updateSyncStatus(uri, SyncType.CHILDREN);
        } catch (MetaException e) {
            // The directory disappeared mid-sync; changes counted so far are returned, but the
            // CHILDREN status is not recorded.
            if (e.code() == MetaCode.NOT_EXISTS) {
                LOG.warn(
                        "Skip to sync children since the uri {} doesn't exist or been deleted during syncing children.",
                        uri.makeQualified());
            } else {
                throw e;
            }
        } finally {
            if (children != null) {
                children.close();
            }
        }

        return new MetaSyncResult(syncSize, syncState);
    }

    /**
     * The load helpers receive the existing inode and return that same instance when nothing
     * changed, so the reference comparison yields 0 for no change and 1 for an update.
     */
    private int handleBothExist(Context ctx, INodeInfo inode, FileStatus fileStatus)
            throws MetaException {
        Preconditions.checkNotNull(inode, "INode in meta cannot be null.");
        Preconditions.checkNotNull(fileStatus, "FileStatus in backend filesystem cannot be null.");

        if (fileStatus.isDir()) {
            INodeInfo newInode = InodeStoreUtils.loadDir(
                    ctx, ns, store, MetaURI.of(fileStatus.src()), fileStatus.mode(),
                    inode.parentInode(), inode);
            return newInode == inode ? 0 : 1;
        } else {
            INodeInfo newInode = InodeStoreUtils.loadFile(
                    ctx, ns, store, assigner, MetaURI.of(fileStatus.src()), fileStatus.mode(),
                    fileStatus.checksum(), fileStatus.length(), inode.parentInode(), inode);
            return newInode == inode ? 0 : 1;
        }
    }

    /**
     * Only checks that both sides are absent; there is never anything to change.
     */
    private int handleNeitherExist(Context ctx, INodeInfo inode, FileStatus fileStatus) {
        Preconditions.checkArgument(inode == null, "Inode in meta must be null");
        Preconditions
                .checkArgument(fileStatus == null, "FileStatus in backend filesystem must be null");
        return 0;
    }

    private int handleOnlyMetaExist(Context ctx, INodeInfo inode, MetaURI uri)
            throws MetaException {
        Preconditions.checkNotNull(inode, "INode cannot be null");
        InodeStoreUtils.delete(ctx, ns, store, inode, uri, true);
        // Counts as one change however many entries lie under the deleted inode.
        return 1;
    }

    /**
     * Entry i of existingParents lines up with entry i of the URI names. For example, with 2
     * existing inodes and 4 names, the loop creates one directory at index 2, then loads the leaf
     * at index 3, and the method returns 2.
     */
    private int handleOnlyBackendExist(Context ctx, List<INodeInfo> existingParents,
                                       FileStatus fileStatus) throws MetaException {
        INodeInfo parentInode = existingParents.get(existingParents.size() - 1);
        Preconditions.checkNotNull(parentInode, "Parent inode cannot be null");
        Preconditions.checkArgument(parentInode.isDir(), "Parent inode must be a directory");
        Preconditions.checkNotNull(fileStatus, "FileStatus cannot be null");

        int syncCnt = 0;
        MetaURI uri = MetaURI.of(fileStatus.src());
        List<String> names = uri.names();
        List<MetaURI> uris = uri.uris();
        long parent = parentInode.inode();
        // Make missing parent dirs
        for (int i = existingParents.size(); i < names.size() - 1; ++i) {
            // Created parent directories take the mode of the backend entry being loaded.
            INodeInfo inode = store.mkdir(ctx, ns.id(), parent, names.get(i), fileStatus.mode());
            // Newly created directories are marked as synced so single syncs on them are skipped
            // within the interval.
            pathCache.updateSyncStatus(uris.get(i), SyncType.SINGLE);
            parent = inode.inode();
            ++syncCnt;
        }

        if (fileStatus.isDir()) {
            // Parent is the last directory created, or the deepest existing inode if none was
            // needed; null means no inode exists yet.
            InodeStoreUtils.loadDir(ctx, ns, store, MetaURI.of(fileStatus.src()), fileStatus.mode(),
                    parent, null);
        } else {
            InodeStoreUtils.loadFile(ctx, ns, store, assigner, MetaURI.of(fileStatus.src()),
                    fileStatus.mode(), fileStatus.checksum(), fileStatus.length(), parent, null);
        }
        ++syncCnt;

        return syncCnt;
    }

    private FileStatus accessFileStatusOrNull(MetaURI uri) throws MetaException {
        try {
            // The backend is always queried with the qualified form of the URI.
            return fs.getFileStatus(uri.makeQualified());
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            throw new MetaException(
                    MetaCode.BACKEND_FS_ERR,
                    e,
                    "Cannot access the path %s in backend filesystem.",
                    uri.makeQualified());
        }
    }

    /**
     * The whole listing is held in memory so it can be sorted before the merge.
     */
    private Iterable<FileStatus> listFileStatus(MetaURI uri) throws MetaException {
        try {
            // Order by FileStatus::src
            List<FileStatus> result = Lists.newArrayList();
            Iterator<FileStatus> iter = fs.list(uri.makeQualified(), false);
            while (iter.hasNext()) {
                result.add(iter.next());
            }
            result.sort(Comparator.comparing(FileStatus::src));
            return result;
        } catch (FileNotFoundException e) {
            // A missing backend directory is treated as empty, so each inode listed under it falls
            // into ONLY_LEFT_EXIST and is deleted.
            return Collections.emptyList();
        } catch (IOException e) {
            throw new MetaException(
                    MetaCode.BACKEND_FS_ERR,
                    e,
                    "Cannot list the entries under path %s in backend filesystem.",
                    uri.makeQualified());
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("MetaStore", store).toString();
    }
}
