/*
 * Converts core metadata objects to and from the protobuf messages in BaseProto. Context and inode
 * type convert in both directions, while file status is built only from an inode plus its
 * namespace. In file status, block size and replication come from the namespace rather than the
 * inode. The list form builds each child's path from the parent URI and the inode name.
 */
package io.proton.core;

import io.proton.common.entity.MetaURI;
import io.proton.core.entity.Namespace;
import io.proton.core.meta.store.Context;
import io.proton.core.meta.store.INodeInfo;
import io.proton.core.meta.store.INodeType;
import io.proton.shaded.com.google.protobuf.ByteString;
import io.proton.shaded.proto.generated.BaseProto;

import java.util.ArrayList;
import java.util.List;

public class ServerPBUtils {
  private ServerPBUtils() {}

  public static BaseProto.Context toContextPB(Context context) {
    return BaseProto.Context.newBuilder()
        .setGroup(context.group())
        .setOwner(context.owner())
        .build();
  }

  public static Context toContext(BaseProto.Context contextPB) {
    return new Context(contextPB.getGroup(), contextPB.getOwner());
  }

  /**
   * Enum mapping is by constant name, so Enum.valueOf throws IllegalArgumentException if the two
   * enums ever disagree on a name.
   */
  public static BaseProto.FileStatus.INodeType toINodeTypePB(INodeType inodeType) {
    return BaseProto.FileStatus.INodeType.valueOf(inodeType.name());
  }

  public static INodeType toINodeType(BaseProto.FileStatus.INodeType inodeTypePB) {
    return INodeType.valueOf(inodeTypePB.name());
  }

  public static BaseProto.FileStatus toFileStatusPB(final Namespace ns,
                                                    final INodeInfo inode,
                                                    final String qualifiedPath) {

    // Every file in one namespace reports the same block size and replication. The checksum bytes
    // are copied into an immutable ByteString.
    return BaseProto.FileStatus.newBuilder()
        .setSrc(qualifiedPath)
        .setInodeType(toINodeTypePB(inode.inodeType()))
        .setMode(inode.mode())
        .setGroup(inode.group())
        .setOwner(inode.owner())
        .setAccessTime(inode.accessTime())
        .setModifiedTime(inode.modifiedTime())
        .setLength(inode.length())
        .setChecksum(ByteString.copyFrom(inode.checksum()))
        .setBlockSize(ns.blockSize())
        .setReplication(ns.replication())
        .build();
  }

  public static List<BaseProto.FileStatus> toFileStatusesPB(final Namespace ns,
                                                            final List<INodeInfo> inodes,
                                                            final MetaURI parentUri) {
    // The parent is qualified once, outside the loop. For a qualified parent "/a" and child name
    // "c", the status path is "/a/c".
    final String parent = parentUri.makeQualified();
    // The output keeps the input order and has one status per inode. An empty inode list gives an
    // empty result.
    List<BaseProto.FileStatus> ret = new ArrayList<>(inodes.size());
    for (INodeInfo inode : inodes) {
      ret.add(toFileStatusPB(ns, inode, String.format("%s/%s", parent, inode.name())));
    }

    return ret;
  }
}
