/*
 * Serves namespace operations (open, stat, block lookup, commit, load, mkdir, delete, list,
 * rename) by joining three collaborators: per-path locks from LockedPaths, the backend filesystem
 * and the inode store. Most operations first take a lock on the path, which yields the leaf inode
 * and its parent inode. They then check those inodes and act. Mkdir, commit, delete and rename
 * change the backend filesystem before the inode store, so a failed backend call leaves metadata
 * as it was. Every field is set only by initialize, so it must run before any other method.
 */
package io.proton.core.meta.tree;

import io.proton.common.conf.Conf;
import io.proton.common.entity.MetaURI;
import io.proton.common.util.CloseableIterable;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Range;
import io.proton.core.bfs.BackendFS;
import io.proton.core.bfs.CommitData;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.Namespace;
import io.proton.core.error.MetaCode;
import io.proton.core.error.MetaException;
import io.proton.core.meta.assign.AssignUtils;
import io.proton.core.meta.assign.Assigner;
import io.proton.core.meta.assign.DataServerView;
import io.proton.core.meta.store.Context;
import io.proton.core.meta.store.INodeInfo;
import io.proton.core.meta.store.InodeStore;
import io.proton.core.meta.store.InodeStoreUtils;
import io.proton.core.meta.util.BlockUtil;
import io.proton.core.util.MetaUtils;
import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.collect.Lists;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseINodeTree implements INodeTree {
  private static final Logger LOG = LoggerFactory.getLogger(BaseINodeTree.class);

  private Namespace ns;
  private InodeStore inodeStore;
  private BackendFS backendFS;
  private Assigner blockAssigner;
  private DataServerView dsViewer;
  private Conf conf;
  private LockedPaths lockedPaths;

  @Override
  public void initialize(
      Namespace ns,
      InodeStore store,
      BackendFS backendFS,
      Assigner blockAssigner,
      DataServerView dsViewer,
      LockedPaths lockedPaths,
      Conf conf) {
    this.ns = ns;
    this.inodeStore = store;
    this.backendFS = backendFS;
    this.blockAssigner = blockAssigner;
    this.dsViewer = dsViewer;
    this.lockedPaths = lockedPaths;
    this.conf = conf;
  }

  @Override
  public Namespace namespace() {
    return ns;
  }

  @Override
  public INodeInfo openFile(Context ctx, MetaURI uri) throws MetaException {
    // The WRITE_INODE lock is held only while the store opens the leaf inode and is released when
    // the try block returns.
    try (LockedPath lockedPath = lockedPaths.get(ctx, uri, LockType.WRITE_INODE)) {
      return inodeStore.open(ctx, ns.id(), lockedPath.leafINode().inode());
    }
  }

  @Override
  public INodeInfo getFileStatus(Context ctx, MetaURI uri) throws MetaException {
    try (LockedPath lockedPath = lockedPaths.get(ctx, uri, LockType.READ)) {
      INodeInfo inode = lockedPath.leafINode();
      if (inode == null) {
        throw new MetaException(
            MetaCode.NOT_EXISTS,
            "Path does not exist, path: %s",
            uri.makeQualified());
      }
      return inode;
    }
  }

  @Override
  public boolean exists(Context ctx, MetaURI uri) throws MetaException {
    // Only NOT_EXISTS becomes false and any other error propagates; the check takes and releases
    // its own READ lock through getFileStatus.
    try {
      getFileStatus(ctx, uri);
    } catch (MetaException e) {
      if (e.code() == MetaCode.NOT_EXISTS) {
        return false;
      } else {
        throw e;
      }
    }
    return true;
  }

  @Override
  public List<BlockInfo> getBlocks(
      Context ctx,
      MetaURI uri, long off, long len) throws MetaException {
    try (LockedPath lockedPath = lockedPaths.get(ctx, uri, LockType.READ)) {
      INodeInfo inode = lockedPath.leafINode();
      if (inode == null) {
        throw new MetaException(
            MetaCode.NOT_EXISTS,
            "Path does not exist, path: %s",
            uri.makeQualified());
      }
      if (!inode.isFile()) {
        throw new MetaException(
            MetaCode.NOT_FILE,
            "Path is not a file, path: %s",
            uri.makeQualified());
      }
      // The offset may equal the file length, so a read positioned exactly at end of file is
      // accepted.
      MetaUtils.checkArgument(off >= 0 && off <= inode.length(),
          "Invalid offset: %s, file size: %s, path: %s",
          off, inode.length(), uri.makeQualified());
      // A negative len means "to end of file"; for a 100-byte file with off 30 and len -1, len
      // becomes 70 below.
      MetaUtils.checkArgument(len < 0 || off + len <= inode.length(),
          "Invalid length: %s, offset: %s, file size: %s, path: %s",
          len, off, inode.length(), uri.makeQualified());
      if (len < 0) {
        len = inode.length() - off;
      }

      // All blocks of the file are loaded, not just the requested range, so replica checking and
      // any reassignment cover the whole file before the result is trimmed.
      List<BlockInfo> blocks = Lists.newArrayList(
          inodeStore.accessBlocks(ctx, ns.id(), inode.inode(), 0, inode.length()));
      BlockUtil.ReassignResult res = BlockUtil.checkAndReassign(blocks,
          blockAssigner,
          dsViewer,
          ns.replication());
      blocks = res.blocks();
      // Reassigned blocks are written back with the inode's current mode, checksum and length
      // unchanged, while only a READ path lock is held.
      if (res.reassigned()) {
        LOG.debug("Update the blocks of file {} since some dataservers are dead.", uri);
        inodeStore.updateFile(
            ctx,
            ns.id(),
            inode.inode(),
            inode.mode(),
            inode.checksum(),
            inode.length(),
            blocks,
            true);
      }

      // Only the blocks overlapping [off, off + len) are returned from the full, possibly
      // reassigned list.
      return BlockUtil.blocksByRange(blocks, Range.of(off, len));
    }

  }

  @Override
  public INodeInfo commitFile(
      Context ctx,
      MetaURI uri,
      int mode,
      CommitData commitData,
      long totalBytes) throws MetaException {
    // A WRITE lock on the path covers the parent check, the backend commit and the inode creation
    // together.
    try (LockedPath lockedPath = lockedPaths.get(ctx, uri, LockType.WRITE)) {
      INodeInfo parentInode = lockedPath.leafParentInode();
      if (!parentInode.isDir()) {
        throw new MetaException(
            MetaCode.PARENT_NOT_DIR,
            "Failed to commit file since the parent %s is not a dir",
            uri.parent().makeQualified());
      }
      // If the dest exists and it's a file, then just allow the file to overwrite.
      if (lockedPath.leafINode() != null && !lockedPath.leafINode().isFile()) {
        throw new MetaException(
            MetaCode.NOT_FILE,
            "Failed to commit file since it exists but not a file",
            uri.makeQualified());
      }

      // Blocks are assigned from totalBytes, the namespace block size and replication before the
      // backend commit, so an assignment failure leaves the backend untouched.
      List<BlockInfo> blocks = BlockUtil.toBlocksInfo(AssignUtils.assignFile(
          blockAssigner, totalBytes, ns.blockSize(), ns.replication()));

      // On failure commitData has already aborted the backend data; on success it yields the
      // checksum that is stored on the new inode.
      byte[] checksum = commitData(uri, commitData);
      boolean success = false;
      // The success flag becomes true only after createFile returns, so any exception from the
      // store deletes the committed backend file quietly and the backend does not keep a file the
      // metadata lacks.
      try {
        INodeInfo inode = inodeStore.createFile(
            ctx,
            ns.id(),
            parentInode.inode(),
            uri.basename(),
            mode,
            checksum,
            totalBytes,
            blocks);

        success = true;
        return inode;
      } finally {
        if (!success) {
          CommonUtils.runQuietly(() -> backendFS.delete(uri.path(), false));
        }
      }
    }
  }

  @Override
  public INodeInfo loadFile(
      Context ctx,
      MetaURI uri,
      int mode,
      byte[] checksum,
      long totalBytes) throws MetaException {
    // The caller must supply the checksum here, while commitFile obtains it from the backend
    // commit.
    MetaUtils.checkArgument(checksum != null, "Checksum cannot be null");

    try (LockedPath lockedPath = lockedPaths.get(ctx, uri, LockType.WRITE)) {
      // The root is returned as it stands, with no parent check or load.
      if (uri.isRoot()) {
        return lockedPath.leafINode();
      }

      INodeInfo parentInode = lockedPath.leafParentInode();
      if (!parentInode.isDir()) {
        throw new MetaException(
            MetaCode.PARENT_NOT_DIR,
            "Failed to commit file since the parent %s is not a dir",
            uri.parent().makeQualified());
      }

      // The existing leaf inode, possibly null, is passed so InodeStoreUtils can decide how to
      // load over it.
      return InodeStoreUtils.loadFile(
          ctx,
          ns,
          inodeStore,
          blockAssigner,
          uri,
          mode,
          checksum,
          totalBytes,
          parentInode.inode(),
          lockedPath.leafINode());
    }
  }

  /**
   * Any exception from the commit triggers a quiet abort of the same commit data, then is rethrown
   * as BACKEND_FS_ERR with the original cause attached.
   */
  private byte[] commitData(MetaURI uri, CommitData data) throws MetaException {
    try {
      return backendFS.commitFile(data);
    } catch (Exception e) {
      CommonUtils.runQuietly(() -> backendFS.abortFile(data));
      throw new MetaException(
          MetaCode.BACKEND_FS_ERR,
          e,
          "Failed to commit file in backend fs, path: %s", uri.makeQualified());
    }
  }

  @Override
  public INodeInfo mkdirs(Context ctx, MetaURI uri, int mode, boolean createParent) throws MetaException {
    // Recursion climbs until an existing ancestor is found, then creates each level while
    // unwinding; with /a existing, mkdirs /a/b/c creates /a/b, then /a/b/c. Each level takes its
    // own lock, so the chain is not atomic.
    if (createParent && !exists(ctx, uri.parent())) {
      mkdirs(ctx, uri.parent(), mode, true);
    }

    // Intermediate levels always pass createParent true, so a directory that already exists at
    // that level is returned rather than rejected.
    return innerMkdir(ctx, uri, mode, createParent);
  }

  @Override
  public INodeInfo loadDirs(Context ctx, MetaURI uri, int mode, boolean createParent) throws MetaException {
    // Missing ancestors are loaded bottom-up by the same recursion as mkdirs.
    if (createParent && !exists(ctx, uri.parent())) {
      loadDirs(ctx, uri.parent(), mode, true);
    }

    try (LockedPath lockedPath = lockedPaths.get(ctx, uri, LockType.WRITE)) {
      if (uri.isRoot()) {
        return lockedPath.leafINode();
      }

      INodeInfo parent = lockedPath.leafParentInode();
      if (!parent.isDir()) {
        throw new MetaException(
            MetaCode.PARENT_NOT_DIR,
            "Failed to mkdir since the parent %s is not a dir",
            uri.parent().makeQualified());
      }

      return InodeStoreUtils.loadDir(ctx, ns, inodeStore, uri, mode, parent.inode(), lockedPath.leafINode());
    }
  }

  private INodeInfo innerMkdir(Context ctx, MetaURI uri, int mode, boolean createParent) throws MetaException {
    // An existing file is always rejected. An existing directory is returned only when
    // createParent is set and is rejected otherwise.
    try (LockedPath lockedPath = lockedPaths.get(ctx, uri, LockType.WRITE)) {
      if (lockedPath.leafINode() != null) {
        if (lockedPath.leafINode().isFile()) {
          throw new MetaException(
              MetaCode.ALREADY_EXISTS,
              "Failed to mkdir since there is a existing file, path: %s",
              uri.makeQualified());
        }

        // If dest exists and it's a dir, then just skip when createParent is set.
        if (createParent) {
          LOG.info(
              "Skip to mkdir dir since the dir already exists and the createParent is true, path: {}",
              uri.makeQualified());
          return lockedPath.leafINode();
        }

        throw new MetaException(
            MetaCode.ALREADY_EXISTS,
            "Failed to mkdir since it already exists, path: %s",
            uri.makeQualified());
      }

      INodeInfo parentInode = lockedPath.leafParentInode();
      if (!parentInode.isDir()) {
        throw new MetaException(
            MetaCode.PARENT_NOT_DIR,
            "Failed to mkdir since the parent %s is not a dir",
            uri.parent().makeQualified());
      }

      try {
        // The backend directory is created before the inode, so a backend failure leaves the inode
        // store unchanged.
        backendFS.mkdirs(uri.path());
      } catch (Exception e) {
        throw new MetaException(
            MetaCode.BACKEND_FS_ERR,
            e,
            "Failed to mkdir in backend filesystem, path: %s",
            uri.makeQualified());
      }

      return inodeStore.mkdir(ctx, ns.id(), parentInode.inode(), uri.basename(), mode);
    }
  }

  @Override
  public void delete(Context ctx, MetaURI uri, boolean recursive) throws MetaException {
    try (LockedPath lockedPath = lockedPaths.get(ctx, uri, LockType.WRITE)) {
      INodeInfo inode = lockedPath.leafINode();
      if (inode == null) {
        throw new MetaException(
            MetaCode.NOT_EXISTS,
            "Path does not exist, path: %s",
            uri.makeQualified());
      }

      try {
        // A path already missing in the backend is only logged, so the metadata is still removed;
        // any other backend error stops before the store is touched.
        backendFS.delete(uri.path(), recursive);
      } catch (FileNotFoundException e) {
        LOG.debug("The path {} does not exist", uri.path(), e);
      } catch (Exception e) {
        throw new MetaException(
            MetaCode.BACKEND_FS_ERR,
            e,
            "Failed to delete path in backend FS, path: %s",
            uri.makeQualified());
      }

      // The recursive flag is passed on to the store delete as well as to the backend delete.
      InodeStoreUtils.delete(ctx, ns, inodeStore, inode, uri, recursive);
    }
  }

  @Override
  public DirectoryListResult list(Context ctx, MetaURI src, MetaURI marker, int limit) throws MetaException {
    if (marker != null) {
      // A marker must be either src itself or a direct child of src.
      MetaUtils.checkArgument(marker.equals(src) || marker.parent().equals(src),
          "The marker must be a child of src or equal to src.");
    }

    try (LockedPath lockedPath = lockedPaths.get(ctx, src, LockType.READ)) {
      INodeInfo inode = lockedPath.leafINode();
      if (inode == null) {
        throw new MetaException(
            MetaCode.NOT_EXISTS,
            "Path does not exist, path: %s",
            src.makeQualified());
      }

      // For a file, no marker returns the file. A marker equal to src compares as 0 and yields an
      // empty result, so a file is listed only once across pages.
      if (inode.isFile()) {
        return (marker == null || src.path().compareTo(marker.path()) > 0)
            ? DirectoryListResult.of(inode) : DirectoryListResult.of();
      }

      if (inode.isDir()) {
        CloseableIterable<INodeInfo> iterable;
        // A marker equal to src restarts the listing at the beginning; a child marker passes its
        // basename to the store as the resume point.
        if (marker == null || src.equals(marker)) {
          iterable = inodeStore.listDir(ctx, ns.id(), inode.inode());
        } else {
          iterable = inodeStore.listDir(ctx, ns.id(), inode.inode(), marker.basename());
        }

        // The iterable is closed after at most limit entries have been copied out.
        try (CloseableIterable<INodeInfo> ignore = iterable) {
          return DirectoryListResult.of(iterable.iterator(), limit);
        }
      }

      // Reached only when the inode is neither a file nor a directory.
      throw new MetaException(
          MetaCode.INTERNAL_ERROR,
          "Unknown inode type for listed path, inode type: %s, path: %s",
          inode.inodeType(),
          src.makeQualified());
    }
  }

  @Override
  public void rename(Context ctx, MetaURI srcUri, MetaURI dstUri) throws MetaException {
    if (srcUri.isRoot()) {
      throw new MetaException(
          MetaCode.CANNOT_RENAME,
          "Cannot rename root directory to another name.");
    }

    // The destination may be rewritten into an existing directory before the equality check below.
    dstUri = rebuildDestUri(ctx, srcUri, dstUri);
    if (srcUri.equals(dstUri)) {
      LOG.info(
          "Skip to rename since the src is equal to dst, src: {}, dst: {}",
          srcUri.makeQualified(),
          dstUri.makeQualified());
      return;
    }

    LockedPath srcLockedPath = null;
    LockedPath dstLockedPath = null;
    // The default lock order is dst -> src.
    boolean lockSrcFirst = false;
    try {
      // The lexicographically smaller path is always locked first (src "/b", dst "/a" locks dst
      // first; src "/a", dst "/b" locks src first), so two renames over the same pair lock in the
      // same order.
      if (srcUri.path().compareTo(dstUri.path()) > 0) {
        dstLockedPath = lockedPaths.get(ctx, dstUri, LockType.WRITE);
        srcLockedPath = lockedPaths.get(ctx, srcUri, LockType.WRITE);
      } else {
        // Only in this case, we need the src lock first.
        // Otherwise, we need to acquire the dst lock first.
        lockSrcFirst = true;

        srcLockedPath = lockedPaths.get(ctx, srcUri, LockType.WRITE);
        dstLockedPath = lockedPaths.get(ctx, dstUri, LockType.WRITE);
      }

      // Existence checks run only after both locks are held, so they reflect state no other locked
      // operation can change mid-rename.
      if (srcLockedPath.leafINode() == null) {
        throw new MetaException(
            MetaCode.NOT_EXISTS,
            "Cannot rename since source path does not exist, path: %s",
            srcUri.makeQualified());
      }

      if (dstLockedPath.leafINode() != null) {
        throw new MetaException(
            MetaCode.ALREADY_EXISTS,
            "Cannot rename since dest path already exits, path: %s",
            dstUri.makeQualified());
      }

      if (!dstLockedPath.leafParentInode().isDir()) {
        throw new MetaException(
            MetaCode.PARENT_NOT_DIR,
            "Cannot rename since dest parent path is not a dir, src: %s, dest: %s",
            srcUri.makeQualified(),
            dstUri.makeQualified());
      }

      try {
        // The backend rename runs before the store rename; if it fails, the inode store is left
        // unchanged.
        backendFS.rename(srcUri.path(), dstUri.path());
      } catch (Exception e) {
        throw new MetaException(
            MetaCode.BACKEND_FS_ERR,
            e,
            "Failed to rename path in backend fs, src: %s, dest: %s",
            srcUri.makeQualified(),
            dstUri.makeQualified());
      }

      long srcINodeId = srcLockedPath.leafINode().inode();
      long dstParentInodeId = dstLockedPath.leafParentInode().inode();
      inodeStore.rename(ctx, ns.id(), srcINodeId, dstParentInodeId, dstUri.basename());
    } finally {
      // Release always runs, including when acquiring the second lock threw.
      releaseLock(srcLockedPath, dstLockedPath, lockSrcFirst);
    }
  }

  /**
   * Locks are closed in reverse of their acquisition order; the null checks cover a lock that was
   * never acquired.
   */
  private static void releaseLock(
      LockedPath srcLockedPath, LockedPath dstLockedPath, boolean lockSrcFirst) {
    // Unlock in the mirror lock sequence.
    if (lockSrcFirst) {
      if (dstLockedPath != null) {
        dstLockedPath.close();
      }
      if (srcLockedPath != null) {
        srcLockedPath.close();
      }
    } else {
      if (srcLockedPath != null) {
        srcLockedPath.close();
      }
      if (dstLockedPath != null) {
        dstLockedPath.close();
      }
    }
  }

  /**
   * Renaming into an existing directory moves the source under it; /x/f to directory /d becomes
   * /d/f. A missing destination is kept as given.
   */
  private MetaURI rebuildDestUri(Context ctx, MetaURI srcUri, MetaURI dstUri) throws MetaException {
    try {
      INodeInfo dstInode = getFileStatus(ctx, dstUri);
      if (dstInode.isDir()) {
        dstUri = dstUri.child(srcUri.basename());
      }
    } catch (MetaException e) {
      if (e.code() != MetaCode.NOT_EXISTS) {
        throw e;
      }
    }

    String srcPath = srcUri.path();
    String dstPath = dstUri.path();
    // The '/' test rejects only true descendants: /a to /a/b fails, while /a to /ab is allowed.
    if (dstPath.startsWith(srcPath) && dstPath.length() > srcPath.length()
        && dstPath.charAt(srcPath.length()) == '/') {
      throw new MetaException(
          MetaCode.CANNOT_RENAME,
          "Cannot rename src path to an descendant path, src: %s, dest: %s",
          srcUri.makeQualified(),
          dstUri.makeQualified());
    }

    return dstUri;
  }

  @Override
  public String toString() {
    // Reports the namespace and the configuration map only.
    return MoreObjects
        .toStringHelper(this)
        .add("namespace", ns)
        .add("conf", conf.unmodifiableMap())
        .toString();
  }

  @Override
  public void close() throws IOException {
    // Closing errors from the lock manager are swallowed.
    if (lockedPaths != null) {
      CommonUtils.runQuietly(lockedPaths::close);
    }
  }
}
