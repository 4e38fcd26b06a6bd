/*
 * Builds an INodeTree whose class name comes from configuration. It creates the tree with the
 * no-argument constructor, then initializes it with a new LockedPaths sized by the configured
 * maximum id lock count.
 */
package io.proton.core.meta.tree;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.core.bfs.BackendFS;
import io.proton.core.entity.Namespace;
import io.proton.core.meta.assign.Assigner;
import io.proton.core.meta.assign.DataServerView;
import io.proton.core.meta.store.InodeStore;

public class INodeTreeFactory {
  private INodeTreeFactory() {

  }

  public static INodeTree create(
      Namespace ns,
      InodeStore store,
      BackendFS fs,
      Assigner assigner,
      DataServerView dsViewer,
      Conf conf) {
    try {
      Class<?> clazz = Class.forName(conf.get(ConfKeys.INODE_TREE_IMPL));
      INodeTree inodeTree = (INodeTree) clazz.getDeclaredConstructor().newInstance();
      inodeTree.initialize(ns, store, fs, assigner, dsViewer,
          new LockedPaths(ns, store, conf.get(ConfKeys.META_SERVER_MAX_ID_LOCKS)), conf);
      return inodeTree;
    } catch (Exception e) {
      // Every failure is rethrown unchecked with its cause kept, whether it is an unknown class, a
      // missing constructor, a failed cast or an error inside initialize.
      throw new RuntimeException(e);
    }
  }
}
