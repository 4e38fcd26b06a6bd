/*
 * Declares the metadata operations on one namespace's inode tree: lookups, block queries, commits,
 * loads, directory creation, deletion, listing and rename. Each operation takes a Context and a
 * MetaURI and reports failures as MetaException. The factory builds an implementation with its
 * no-argument constructor and calls initialize right after, so implementations receive their
 * collaborators there and not through a constructor.
 */
package io.proton.core.meta.tree;

import io.proton.common.conf.Conf;
import io.proton.common.entity.MetaURI;
import io.proton.core.bfs.BackendFS;
import io.proton.core.bfs.CommitData;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.Namespace;
import io.proton.core.error.MetaCode;
import io.proton.core.error.MetaException;
import io.proton.core.meta.assign.Assigner;
import io.proton.core.meta.assign.DataServerView;
import io.proton.core.meta.store.Context;
import io.proton.core.meta.store.INodeInfo;
import io.proton.core.meta.store.InodeStore;

import java.io.Closeable;
import java.util.List;

public interface INodeTree extends Closeable {
  /**
   * The LockedPaths passed in is built by the caller, so every component handed the same instance
   * shares its lock tables.
   */
  void initialize(Namespace ns,
                  InodeStore inodeStore,
                  BackendFS backendFS,
                  Assigner assigner,
                  DataServerView dsViewer,
                  LockedPaths lockedPaths,
                  Conf conf);

  Namespace namespace();

  INodeInfo openFile(Context ctx, MetaURI uri) throws MetaException;

  INodeInfo getFileStatus(Context ctx, MetaURI uri) throws MetaException;

  boolean exists(Context ctx, MetaURI uri) throws MetaException;

  List<BlockInfo> getBlocks(Context ctx, MetaURI uri, long offset, long length) throws MetaException;

  INodeInfo commitFile(Context ctx, MetaURI uri, int mode, CommitData commitData, long totalBytes)
      throws MetaException;

  /**
   * Any forced sync fails with UNSUPPORTED_OPERATION unless an implementation overrides this, as
   * SyncableInodeTree does.
   */
  default void sync(Context ctx, MetaURI uri) throws MetaException {
    throw new MetaException(MetaCode.UNSUPPORTED_OPERATION, "Operation not supported!");
  }

  INodeInfo loadFile(Context ctx, MetaURI uri, int mode, byte[] checksum, long totalBytes)
      throws MetaException;

  INodeInfo mkdirs(Context ctx, MetaURI uri, int mode, boolean createParent) throws MetaException;

  INodeInfo loadDirs(Context ctx, MetaURI uri, int mode, boolean createParent)
      throws MetaException;

  void delete(Context ctx, MetaURI uri, boolean recursive) throws MetaException;

  DirectoryListResult list(Context ctx, MetaURI uri, MetaURI marker, int limit)
      throws MetaException;

  void rename(Context ctx, MetaURI srcUri, MetaURI dstUri) throws MetaException;

}
