/*
 * Walks a MetaURI from the root inode down to its leaf, taking locks as it goes, and returns the
 * locks and inodes as a LockedPath. It keeps two lock tables: one keyed by inode id and one keyed
 * by Link, a parent id and name pair. Every ancestor directory is read-locked both on its link and
 * on its id. Only the leaf link, plus the leaf id for WRITE_INODE, takes the requested mode. Locks
 * are taken in path order from root to leaf.
 */
package io.proton.core.meta.tree;

import io.proton.common.entity.MetaURI;
import io.proton.common.lock.IdLock;
import io.proton.common.lock.IdLocks;
import io.proton.common.lock.LockMode;
import io.proton.common.lock.SimpleIdLocks;
import io.proton.common.util.CommonUtils;
import io.proton.core.entity.Namespace;
import io.proton.core.error.MetaCode;
import io.proton.core.error.MetaException;
import io.proton.core.meta.store.Context;
import io.proton.core.meta.store.INodeInfo;
import io.proton.core.meta.store.InodeStore;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

public class LockedPaths implements Closeable {
  private final Namespace ns;
  private final InodeStore store;
  private final IdLocks<Long> idLocks;
  private final IdLocks<Link> linkLocks;

  /**
   * Both tables are given the same maxIdLocks value.
   */
  public LockedPaths(Namespace ns, InodeStore store, int maxIdLocks) {
    this.ns = ns;
    this.store = store;
    this.idLocks = new SimpleIdLocks<>(maxIdLocks);
    this.linkLocks = new SimpleIdLocks<>(maxIdLocks);
  }

  public LockedPath get(Context ctx, MetaURI uri, LockType type) throws MetaException {
    return get(ctx, uri, type, false);
  }

  /**
   * With allowParentMiss the walk ends at the first missing directory instead of failing. Combined
   * with WRITE_INODE it fails the precondition in accessWithLock.
   */
  public LockedPath get(Context ctx, MetaURI uri, LockType type, boolean allowParentMiss) throws MetaException {
    switch (type) {
      case READ:
        return readLock(ctx, uri, allowParentMiss);
      case WRITE:
        return writeLock(ctx, uri, allowParentMiss);
      case WRITE_INODE:
        return writeINodeLock(ctx, uri, allowParentMiss);
      default:
        throw new IllegalStateException("Unknown lock type: " + type);
    }
  }

  private IdLock inodeIdLock(LockMode lockMode, long inodeId) {
    switch (lockMode) {
      case READ:
        return idLocks.readLock(inodeId);
      case WRITE:
        return idLocks.writeLock(inodeId);
      default:
        throw new IllegalStateException("Unknown lock mode: " + lockMode);
    }
  }

  private IdLock linkLock(LockMode lockMode, Link link) {
    switch (lockMode) {
      case READ:
        return linkLocks.readLock(link);
      case WRITE:
        return linkLocks.writeLock(link);
      default:
        throw new IllegalStateException("Unknown lock mode: " + lockMode);
    }
  }

  /**
   * Each lock is pushed before the inode it guards is read. The caller owns the returned path and
   * must close it to release the locks.
   */
  private LockedPath accessWithLock(Context ctx, MetaURI uri,
                                    LockMode leafLockMode,
                                    boolean lockLeafId,
                                    boolean allowParentMiss) throws MetaException {
    // A leaf id can only be locked when the leaf exists, and a parent miss means it does not, so
    // the two flags cannot both be set.
    Preconditions.checkArgument(!lockLeafId || !allowParentMiss,
        "The allowParentMiss should disable if the lockLeafId enabled.");
    List<String> names = uri.names();
    LockedPath lockedPath = new LockedPath(names);
    try {
      // The root inode is pushed first, so index 0 of inodes holds the root on every path through
      // this method.
      INodeInfo inode = store.accessInode(ctx, ns.id(), InodeStore.ROOT_INODE);
      lockedPath.pushINode(inode);

      long parentId = InodeStore.ROOT_INODE;
      // A path of at most one name is the root alone: only the root id is locked, in the leaf
      // mode, and no link is looked up.
      if (names.size() <= 1) {
        lockedPath.pushLock(inodeIdLock(leafLockMode, parentId));
        return lockedPath;
      }
      // Once there is a deeper leaf, the root is read-locked like any other ancestor.
      lockedPath.pushLock(idLocks.readLock(parentId));

      // Index 0 stands for the root and the last index for the leaf, so only the names between
      // them are walked. For example, names [r, a, b, f] walk a and b and then handle f as the
      // leaf.
      for (int i = 1;  i < names.size() - 1; i++) {
        String childName = names.get(i);
        // The link is locked before it is read, so a rename or delete of this directory cannot
        // complete between the read and the lock.
        IdLock childLinkLock = linkLocks.readLock(Link.of(parentId, childName));
        lockedPath.pushLock(childLinkLock);
        inode = accessInodeOrNull(ctx, parentId, childName);
        lockedPath.pushINode(inode);

        if (inode == null) {
          if (allowParentMiss) {
            // The missing link is locked in leaf mode, and the walk stops with a null last inode.
            // The leaf itself is never looked up. Its read lock goes first, as a read lock cannot
            // be upgraded.
            childLinkLock.close();
            lockedPath.pushLock(linkLock(leafLockMode, Link.of(parentId, childName)));
            return lockedPath;
          }
          // The catch below releases every lock taken so far before this error reaches the caller.
          throw new MetaException(MetaCode.NOT_EXISTS,
              "INode does not exist, parent: %d, name: %s, nsId: %s.",
              parentId, childName, ns.id());
        }
        // A read lock on the directory's id conflicts with a WRITE_INODE lock that another walk
        // holds on that same id.
        lockedPath.pushLock(idLocks.readLock(inode.inode()));

        // The child becomes the parent for the next name's link.
        parentId = inode.inode();
      }

      // lock leaf
      String leafName = names.get(names.size() - 1);
      // The leaf link is locked in the requested mode before the leaf is looked up, so even an
      // absent leaf name is held.
      lockedPath.pushLock(linkLock(leafLockMode, Link.of(parentId, leafName)));

      // push leaf
      inode = accessInodeOrNull(ctx, parentId, leafName);
      // A null is pushed when the leaf does not exist, and leafINode then returns null.
      lockedPath.pushINode(inode);

      if (lockLeafId) {
        if (inode == null) {
          throw new MetaException(MetaCode.NOT_EXISTS,
              "Leaf inode cannot be null when lock leaf inode id is enabled. path: %s", uri.makeQualified());
        }
        // The leaf id is only known after the lookup, so its lock comes last.
        lockedPath.pushLock(inodeIdLock(leafLockMode, inode.inode()));
      }
      return lockedPath;
    } catch (Exception e) {
      // Any failure, including NOT_EXISTS, first closes the partial path so no lock stays held.
      CommonUtils.runQuietly(lockedPath::close);
      throw e;
    }
  }

  /**
   * Only NOT_EXISTS becomes null, which lets the walk decide how to handle the missing name; every
   * other error propagates.
   */
  private INodeInfo accessInodeOrNull(Context ctx, long parentId, String name) throws MetaException {
    try {
      return store.accessInode(ctx, ns.id(), parentId, name);
    } catch (MetaException e) {
      if (e.code() == MetaCode.NOT_EXISTS) {
        return null;
      }
      throw e;
    }
  }

  private LockedPath readLock(Context ctx, MetaURI uri, boolean allowParentMiss) throws MetaException {
    return accessWithLock(ctx, uri, LockMode.READ, false, allowParentMiss);

  }

  private LockedPath writeLock(Context ctx, MetaURI uri, boolean allowParentMiss) throws MetaException {
    return accessWithLock(ctx, uri, LockMode.WRITE, false, allowParentMiss);
  }

  private LockedPath writeINodeLock(Context ctx, MetaURI uri, boolean allowParentMiss) throws MetaException {
    return accessWithLock(ctx, uri, LockMode.WRITE, true, allowParentMiss);
  }

  @Override
  public void close() throws IOException {
    // Each table is cast to Closeable and closed in turn.
    CommonUtils.runQuietly(((Closeable) idLocks)::close);
    CommonUtils.runQuietly(((Closeable) linkLocks)::close);
  }
}
