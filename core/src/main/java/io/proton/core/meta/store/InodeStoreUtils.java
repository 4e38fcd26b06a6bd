/*
 * Reconciles whatever inode already sits at a path with the file or directory a caller wants
 * there, and deletes inode subtrees. loadFile and loadDir keep an existing inode that matches;
 * otherwise they remove it and create a new one under parentInode, named with the path's basename.
 * delete walks a directory through listDir and removes the children before their parent.
 */
package io.proton.core.meta.store;

import io.proton.common.entity.MetaURI;
import io.proton.common.util.CloseableIterable;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.Namespace;
import io.proton.core.error.MetaCode;
import io.proton.core.error.MetaException;
import io.proton.core.meta.assign.AssignUtils;
import io.proton.core.meta.assign.Assigner;
import io.proton.core.meta.util.BlockUtil;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class InodeStoreUtils {
    private InodeStoreUtils() {
    }

    /**
     * inode is the record currently at uri, or null if there is none; an existing file counts as
     * already loaded only when its checksum matches byte for byte.
     */
    public static INodeInfo loadFile(Context ctx, Namespace ns, InodeStore store, Assigner assigner, MetaURI uri,
                                     int mode, byte[] checksum, long totalBytes, long parentInode, @Nullable INodeInfo inode) throws MetaException {
        // The block list is computed from totalBytes, the namespace block size and replication
        // before the existing inode is examined, so block assignment runs even when the existing
        // file is returned.
        List<BlockInfo> blocks = BlockUtil.toBlocksInfo(AssignUtils.assignFile(assigner, totalBytes, ns.blockSize(), ns.replication()));
        if (inode != null) {
            switch (inode.inodeType()) {
                case DIR:
                    // A directory in the way is removed along with its whole subtree before the
                    // file is created in its place.
                    delete(ctx, ns, store, inode, uri, true); // Delete unused dir
                    break;
                case FILE:
                    if (Arrays.equals(inode.checksum(), checksum)) {
                        return inode; // Already loaded
                    }
                    // A file with a different checksum is removed and recreated rather than
                    // updated in place.
                    store.removeFile(ctx, ns.id(), inode.inode());
                    break;
                default:
                    throw new MetaException(MetaCode.INTERNAL_ERROR, "Unknown inode type: %s, path: %s",
                            inode.inodeType(), uri.makeQualified());
            }
        }
        return store.createFile(ctx, ns.id(), parentInode, uri.basename(), mode, checksum, totalBytes, blocks);
    }

    /**
     * An existing directory is returned unchanged, so the requested mode is not applied to it.
     */
    public static INodeInfo loadDir(Context ctx, Namespace ns, InodeStore store, MetaURI uri, int mode, long parentInode, @Nullable INodeInfo inode) throws MetaException {
        if (inode != null) {
            switch (inode.inodeType()) {
                case DIR:
                    return inode;
                case FILE:
                    store.removeFile(ctx, ns.id(), inode.inode());
                    break;
                default:
                    throw new MetaException(MetaCode.INTERNAL_ERROR, "Unknown inode type: %s, path: %s",
                            inode.inodeType(), uri.makeQualified());
            }
        }
        return store.mkdir(ctx, ns.id(), parentInode, uri.basename(), mode);
    }

    public static void delete(Context ctx, Namespace ns, InodeStore store, INodeInfo inode, MetaURI uri, boolean recursion) throws MetaException {
        switch (inode.inodeType()) {
            case DIR:
                // The listing stays open until after removeDir, because the try-with-resources
                // block closes it only at the end.
                try (CloseableIterable<INodeInfo> inodes = store.listDir(ctx, ns.id(), inode.inode())) {
                    // Recursive mode deletes depth first, so every child subtree is gone before
                    // removeDir runs on this directory.
                    if (recursion) {
                        for (INodeInfo child : inodes) {
                            delete(ctx, ns, store, child, uri.child(child.name()), true);
                        }
                    } else {
                        // Non-recursive delete only needs to know whether a first child exists
                        if (inodes.iterator().hasNext()) {
                            throw new MetaException(MetaCode.DIR_NOT_EMPTY, "Directory is not empty, inode: %s, path: %s",
                                    inode, uri.makeQualified());
                        }
                    }
                    store.removeDir(ctx, ns.id(), inode.inode());
                }
                break;
            case FILE:
                store.removeFile(ctx, ns.id(), inode.inode());
                break;
            default:
                throw new MetaException(MetaCode.INTERNAL_ERROR, "Unknown inode type for deleted path, inode type: %s, path: %s",
                        inode.inodeType(), uri.makeQualified());
        }
    }
}
