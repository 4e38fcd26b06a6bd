package io.proton.core.meta.tree;

/**
 * WRITE_INODE also locks the leaf inode id, so the leaf must already exist.
 */
public enum LockType {
  READ, // read lock
  WRITE, // write lock for the leaf link: <pId, name>
  WRITE_INODE // write lock for the leaf link and the leaf inode: <id>
}
