/*
 * Wraps a BaseINodeTree so that most operations first bring the affected path in line with the
 * backend filesystem through a Syncer and then run on the delegate. Lookups, block queries,
 * commits and mkdirs sync the single path, while list syncs the path's children. loadFile and
 * loadDirs go straight to the delegate. The delegate and the syncer share the LockedPaths passed
 * to initialize, and delete also uses it directly. Each sync runs inside a MetaSyncContext that
 * records the syncer's result.
 */
package io.proton.core.meta.tree;

import io.proton.common.conf.Conf;
import io.proton.common.entity.MetaURI;
import io.proton.core.bfs.BackendFS;
import io.proton.core.bfs.CommitData;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.Namespace;
import io.proton.core.error.MetaException;
import io.proton.core.meta.assign.Assigner;
import io.proton.core.meta.assign.DataServerView;
import io.proton.core.meta.store.Context;
import io.proton.core.meta.store.INodeInfo;
import io.proton.core.meta.store.InodeStore;
import io.proton.core.meta.syncer.MetaSyncContext;
import io.proton.core.meta.syncer.SyncType;
import io.proton.core.meta.syncer.Syncer;
import io.proton.shaded.com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.List;

public class SyncableInodeTree implements INodeTree {
  /**
   * These fields are set only in initialize and stay null before it is called.
   */
  private INodeTree delegate;
  private Syncer syncer;
  private LockedPaths lockedPaths;

  @Override
  public void initialize(Namespace ns, InodeStore store, BackendFS bfs,
                         Assigner blockAssigner,
                         DataServerView dsViewer,
                         LockedPaths lockedPaths,
                         Conf conf) {
    this.lockedPaths = lockedPaths;
    // The delegate is a BaseINodeTree whatever class the factory was configured with.
    this.delegate = new BaseINodeTree();
    this.delegate.initialize(ns, store, bfs, blockAssigner, dsViewer, lockedPaths, conf);
    // The syncer gets the same store, backend and lockedPaths as the delegate, so both see one set
    // of locks.
    this.syncer = new Syncer(ns, store, bfs, blockAssigner, lockedPaths, conf);
  }

  @Override
  public Namespace namespace() {
    return delegate.namespace();
  }

  @Override
  public INodeInfo openFile(Context ctx, MetaURI uri) throws MetaException {
    // The sync finishes and its context closes before the delegate reads the path.
    sync(ctx, uri, SyncType.SINGLE);
    return delegate.openFile(ctx, uri);
  }

  @Override
  public INodeInfo getFileStatus(Context ctx, MetaURI uri) throws MetaException {
    sync(ctx, uri, SyncType.SINGLE);
    return delegate.getFileStatus(ctx, uri);
  }

  @Override
  public boolean exists(Context ctx, MetaURI uri) throws MetaException {
    sync(ctx, uri, SyncType.SINGLE);
    return delegate.exists(ctx, uri);
  }

  @Override
  public List<BlockInfo> getBlocks(Context ctx, MetaURI uri, long offset, long length) throws MetaException {
    sync(ctx, uri, SyncType.SINGLE);
    return delegate.getBlocks(ctx, uri, offset, length);
  }

  @Override
  public INodeInfo commitFile(Context ctx, MetaURI uri, int mode, CommitData commitData, long totalBytes) throws MetaException {
    sync(ctx, uri, SyncType.SINGLE);
    return delegate.commitFile(ctx, uri, mode, commitData, totalBytes);
  }

  @Override
  public void sync(Context ctx, MetaURI uri) throws MetaException {
    // Unlike the private helper, this calls forceSync and always uses SINGLE.
    try (MetaSyncContext syncCtx = MetaSyncContext.of(ctx, SyncType.SINGLE, uri.makeQualified())) {
      syncCtx.setSyncResult(syncer.forceSync(ctx, uri, SyncType.SINGLE));
    }
  }

  @Override
  public INodeInfo loadFile(Context ctx, MetaURI uri, int mode, byte[] checksum, long totalBytes) throws MetaException {
    // No sync runs before a load.
    return delegate.loadFile(ctx, uri, mode, checksum, totalBytes);
  }

  @Override
  public INodeInfo mkdirs(Context ctx, MetaURI uri, int mode, boolean createParent) throws MetaException {
    sync(ctx, uri, SyncType.SINGLE);
    return delegate.mkdirs(ctx, uri, mode, createParent);
  }

  @Override
  public INodeInfo loadDirs(Context ctx, MetaURI uri, int mode, boolean createParent) throws MetaException {
    return delegate.loadDirs(ctx, uri, mode, createParent);
  }

  @Override
  public void delete(Context ctx, MetaURI uri, boolean recursive) throws MetaException {
    // A recursive delete syncs the path only when it is not known locally. A non-recursive delete
    // always syncs the children.
    if (recursive) {
      // if the leaf inode is null, try to sync from source.
      try (LockedPath lockedPath = lockedPaths.get(ctx, uri, LockType.WRITE, true)) {
        // With allowParentMiss, a missing ancestor also yields a null leaf, so that case syncs as
        // well. The sync runs while this walk's locks are still held.
        INodeInfo inode = lockedPath.leafINode();
        if (inode == null) {
          sync(ctx, uri, SyncType.SINGLE);
        }
      }
    } else {
      // sync children for non-recursive deleting.
      sync(ctx, uri, SyncType.CHILDREN);
    }
    // The delegate deletes only after the walk's locks are released.
    delegate.delete(ctx, uri, recursive);
  }

  @Override
  public DirectoryListResult list(Context ctx, MetaURI uri, MetaURI marker, int limit) throws MetaException {
    // Children are synced so that the delegate lists backend entries not yet in the store.
    sync(ctx, uri, SyncType.CHILDREN);
    return delegate.list(ctx, uri, marker, limit);
  }

  @Override
  public void rename(Context ctx, MetaURI srcUri, MetaURI dstUri) throws MetaException {
    // The source is synced as a single path, then the destination's children, both through sync
    // and not forceSync, before the delegate renames.
    try (MetaSyncContext syncCtx = MetaSyncContext.of(ctx, SyncType.SINGLE, srcUri.makeQualified())) {
      syncCtx.setSyncResult(syncer.sync(ctx, srcUri, SyncType.SINGLE));
    }
    try (MetaSyncContext syncCtx = MetaSyncContext.of(ctx, SyncType.CHILDREN, dstUri.makeQualified())) {
      syncCtx.setSyncResult(syncer.sync(ctx, dstUri, SyncType.CHILDREN));
    }
    delegate.rename(ctx, srcUri, dstUri);
  }

  @Override
  public void close() throws IOException {
    // Closes only the delegate, which also closes the shared lockedPaths. The syncer is not closed
    // here.
    delegate.close();
  }

  /**
   * Exposes the wrapped tree so tests can reach it without the sync step.
   */
  @VisibleForTesting
  INodeTree delegateTree() {
    return delegate;
  }

  /**
   * Each sync result is set on a fresh MetaSyncContext, which closes before control returns to the
   * caller.
   */
  private void sync(Context ctx, MetaURI uri, SyncType type) throws MetaException {
    try (MetaSyncContext syncCtx = MetaSyncContext.of(ctx, type, uri.makeQualified())) {
      syncCtx.setSyncResult(syncer.sync(ctx, uri, type));
    }
  }
}
