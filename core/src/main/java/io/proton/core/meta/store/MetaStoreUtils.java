/*
 * Brings one path in a namespace's metadata store to a wanted state: a file with a given checksum
 * and size, a directory, or nothing at all. Each loader takes the inode now at the path, if any,
 * clears whatever is in the way, and creates the new entry under the given parent. Delete removes
 * an inode and, when asked, everything below it, depth-first. All work goes through the passed
 * Context and MetaStore; these helpers keep no state of their own.
 */
package io.proton.core.meta.store;

import io.proton.common.entity.MetaURI;
import io.proton.common.util.CloseableIterable;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.Namespace;
import io.proton.core.error.MetaCode;
import io.proton.core.error.MetaException;
import io.proton.core.meta.assign.AssignInfo;
import io.proton.core.meta.assign.Assigner;
import io.proton.shaded.com.google.common.collect.ImmutableList;
import io.proton.shaded.com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

public class MetaStoreUtils {
  private MetaStoreUtils() {}

  /**
   * Blocks come from the assigner, using the namespace's block size and replication and an empty
   * list as the last argument. A directory at the path is removed with all its contents before the
   * file is created.
   */
  public static INodeInfo loadFile(
      Context ctx,
      Namespace ns,
      MetaStore meta,
      Assigner assigner,
      MetaURI uri,
      int mode,
      String checksum,
      long totalBytes,
      long parentInodeId,
      @Nullable INodeInfo inode)
      throws MetaException {
    List<AssignInfo> assignInfos =
        assigner.assignFile(totalBytes, ns.blockSize(), ns.replication(), ImmutableList.of());
    List<BlockInfo> blocks = Lists.newArrayList();
    for (AssignInfo assignInfo : assignInfos) {
      blocks.add(assignInfo.toBlockInfo());
    }

    if (inode != null) {
      switch (inode.inodeType()) {
        case DIR:
          delete(ctx, ns, meta, inode, uri, true);
          break;
        case FILE:
          // An existing file with the same checksum is kept as is.
          if (!Objects.equals(inode.checksum(), checksum)) {
            // A null checksum matches only a stored null one, since Objects.equals treats two
            // nulls as equal and a null and a non-null as different.
            meta.removeFile(ctx, ns.id(), inode.inode());
          } else {
            return inode;
          }
          break;
        default:
          throw new MetaException(
              MetaCode.INTERNAL_ERROR,
              "Unknown inode type: %s, path: %s",
              inode.inodeType(),
              uri.makeQualified());
      }
    }

    return meta.createFile(
        ctx, ns.id(), parentInodeId, uri.basename(), mode, checksum, totalBytes, blocks);
  }

  /**
   * An existing directory is returned as it is, so mode applies only to a newly made directory. A
   * file at the path is removed first.
   */
  public static INodeInfo loadDir(
      Context ctx,
      Namespace ns,
      MetaStore meta,
      MetaURI uri,
      int mode,
      long parentId,
      @Nullable INodeInfo inode)
      throws MetaException {
    if (inode != null) {
      switch (inode.inodeType()) {
        case DIR:
          return inode;
        case FILE:
          meta.removeFile(ctx, ns.id(), inode.inode());
          break;
        default:
          throw new MetaException(
              MetaCode.INTERNAL_ERROR,
              "Unknown inode type: %s, path: %s",
              inode.inodeType(),
              uri.makeQualified());
      }
    }

    return meta.mkdir(ctx, ns.id(), parentId, uri.basename(), mode);
  }

  /**
   * With recursive set, children go first, each with a path built from the parent's uri for error
   * messages. Without it, any child makes the call fail with DIR_NOT_EMPTY before anything is
   * removed.
   */
  public static void delete(
      Context ctx, Namespace ns, MetaStore meta, INodeInfo inode, MetaURI uri,
      boolean recursive) throws MetaException {
    switch (inode.inodeType()) {
      case DIR: {
        try (CloseableIterable<INodeInfo> children =
                 meta.listDir(ctx, ns.id(), inode.inode())) {
          if (recursive) {
            for (INodeInfo child : children) {
              delete(ctx, ns, meta, child, uri.child(child.name()), true);
            }
          } else {
            // Only whether a first child exists is checked; the listing is not read any further.
            if (children.iterator().hasNext()) {
              throw new MetaException(
                  MetaCode.DIR_NOT_EMPTY,
                  "Directory is not empty, inode: %s, path: %s",
                  inode,
                  uri.makeQualified());
            }
          }

          // Reached only once all children are deleted or none existed. The listing is closed
          // after this call, even if a deletion throws.
          meta.removeDir(ctx, ns.id(), inode.inode());
        }
        break;
      }
      case FILE:
        meta.removeFile(ctx, ns.id(), inode.inode());
        break;
      default:
        throw new MetaException(
            MetaCode.INTERNAL_ERROR,
            "Unknown inode type for deleted path, inode type: %s, path: %s",
            inode.inodeType(),
            uri.makeQualified());
    }
  }
}
