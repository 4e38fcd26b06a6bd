/*
 * Holds the result of one locked walk down a path: the path's names, the locks in the order they
 * were taken, and the inodes found, root first. LockedPaths fills it through pushLock and
 * pushINode. Callers then read the leaf and its parent and finally close it. Closing releases the
 * locks from last to first and empties both lists.
 */
package io.proton.core.meta.tree;

import io.proton.common.lock.IdLock;
import io.proton.common.util.CommonUtils;
import io.proton.core.meta.store.INodeInfo;
import io.proton.shaded.com.google.common.base.Joiner;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.ImmutableList;
import io.proton.shaded.com.google.common.collect.Lists;

import java.io.Closeable;
import java.util.List;

public class LockedPath implements Closeable {
  private final List<String> names;
  private final List<IdLock> locks;
  private final List<INodeInfo> inodes;

  /**
   * ImmutableList.copyOf keeps later changes to the caller's list out of this path and rejects
   * null names.
   */
  public LockedPath(List<String> names) {
    this.names = ImmutableList.copyOf(names);
    this.locks = Lists.newArrayList();
    this.inodes = Lists.newArrayList();
  }

  public LockedPath pushLock(IdLock lock) {
    locks.add(lock);
    return this;
  }

  public LockedPath pushINode(INodeInfo inode) {
    inodes.add(inode);
    return this;
  }

  /**
   * After close the inode list is empty, so every checked accessor throws IllegalStateException. A
   * walk that never pushed a root inode fails the same way.
   */
  private void checkState() {
    Preconditions.checkState(names.size() > 0,
        "Must have at least one name for ROOT, it is closed or invalid state");
    Preconditions.checkState(inodes.size() > 0,
        "Must have at least one inode for ROOT, it is closed or invalid state");
  }

  public List<String> names() {
    checkState();
    return names;
  }

  public List<INodeInfo> inodes() {
    checkState();
    return inodes;
  }

  /**
   * This accessor is unchecked, so an empty list throws IndexOutOfBoundsException. A null last
   * inode marks a missing leaf or missing directory and is left out of the view, e.g. [root, a,
   * null] gives [root, a].
   */
  public List<INodeInfo> existingInodes() {
    INodeInfo lastInode = inodes.get(inodes.size() - 1);
    return lastInode == null ? inodes.subList(0, inodes.size() - 1) : inodes;
  }

  /**
   * May return null when the walk found no inode for the last name, so callers test the result.
   */
  public INodeInfo leafINode() {
    checkState();
    int size = inodes.size();
    Preconditions.checkArgument(size >= 1, "Invalid path: %s", Joiner.on('/').join(names));
    return inodes.get(size - 1);
  }

  public INodeInfo leafParentInode() {
    checkState();
    int size = inodes.size();
    Preconditions.checkArgument(size >= 2, "It's a ROOT path, which don't have any parent.");
    return inodes.get(size - 2);
  }

  List<IdLock> locks() {
    checkState();
    return locks;
  }

  @Override
  public void close() {
    // Locks are released from the leaf back to the root, the reverse of the order the walk took
    // them.
    for (int i = locks.size() - 1; i >= 0; i--) {
      CommonUtils.runQuietly(locks.get(i)::close);
    }
    // With both lists cleared, a second close releases nothing.
    locks.clear();
    inodes.clear();
  }

}
