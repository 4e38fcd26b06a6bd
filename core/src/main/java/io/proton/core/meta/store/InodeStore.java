package io.proton.core.meta.store;

import io.proton.common.util.CloseableIterable;
import io.proton.common.util.Constants;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;
import io.proton.core.error.MetaException;

import java.util.List;

/**
 * Inode metadata store. Every call is scoped by a namespace inode and a Context. ROOT_INODE is the
 * lowest id INodeInfo.Builder accepts, and ROOT_MODE 777 passes its mode check.
 */
public interface InodeStore extends Store {
    /**
     * Root inode id
     */
    long ROOT_INODE = 1L;
    /**
     * Root inode mode
     */
    int ROOT_MODE = 777;
    /**
     * Root inode name
     */
    String ROOT_NAME = "";
    /**
     * Default root inode group
     */
    String DEFAULT_ROOT_GROUP = "root";
    /**
     * Default root inode owner
     */
    String DEFAULT_ROOT_OWNER = "admin";

    /**
     * Create inode
     */
    INodeInfo createINode(Context ctx, long nsInode, long parentInode, String inodeName, INodeType inodeType, int mode, byte[] checksum) throws MetaException;

    /**
     * Make directory
     */
    default INodeInfo mkdir(Context ctx, long nsInode, long parentInode, String inodeName, int mode) throws MetaException {
        // Directories get the fixed MAGIC_CHECKSUM so that the non-null checksum required by
        // INodeInfo.Builder is always present.
        return createINode(ctx, nsInode, parentInode, inodeName, INodeType.DIR, mode, Constants.MAGIC_CHECKSUM);
    }

    /**
     * Create file inode, ready for append data
     *
     * @param ctx         meta context
     * @param nsInode     namespace inode
     * @param parentInode file parent inode
     * @param inodeName   file inode name
     * @param mode        file mode
     * @param checksum    file checksum
     * @param totalBytes  file total bytes
     * @param blocks      file blocks
     * @return file inode info
     * @throws MetaException internal meta exception
     */
    INodeInfo createFile(Context ctx, long nsInode, long parentInode, String inodeName, int mode, byte[] checksum, long totalBytes, List<BlockInfo> blocks) throws MetaException;

    /**
     * Update file inode, update checksum, block location or length
     *
     * @param ctx         meta context
     * @param nsInode     namespace inode
     * @param inode       file inode
     * @param mode        file mode
     * @param checksum    file checksum
     * @param totalBytes  file total bytes
     * @param blocks      file blocks
     * @param preserveBlockId keep the given block ids instead of assigning new ones
     * @return file inode info
     * @throws MetaException internal meta exception
     */
    INodeInfo updateFile(Context ctx, long nsInode, long inode, int mode, byte[] checksum, long totalBytes, List<BlockInfo> blocks, boolean preserveBlockId) throws MetaException;

    /**
     * Access inode by parent inode and target inode name
     */
    INodeInfo accessInode(Context ctx, long nsInode, long parentInode, String inodeName) throws MetaException;

    /**
     * Looks up by inode id, unlike the overload above that resolves a name under a parent.
     */
    INodeInfo accessInode(Context ctx, long nsInode, long inode) throws MetaException;

    /**
     * List children
     *
     * @param ctx         meta context
     * @param nsInode     namespace inode
     * @param parentInode directory inode
     * @return children
     * @throws MetaException internal meta exception
     */
    default CloseableIterable<INodeInfo> listDir(Context ctx, long nsInode, long parentInode) throws MetaException {
        // Passes ROOT_NAME as the start key. To continue a listing page by page, use the
        // four-argument form with a later key.
        return listDir(ctx, nsInode, parentInode, ROOT_NAME);
    }

    /**
     * List children
     *
     * @param ctx         meta context
     * @param nsInode     namespace inode
     * @param parentInode directory inode
     * @param startKey    children start key for paginating
     * @return children
     * @throws MetaException internal meta exception
     */
    CloseableIterable<INodeInfo> listDir(Context ctx, long nsInode, long parentInode, String startKey) throws MetaException;

    BlockInfo createBlock(Context ctx, long nsInode, long inode, long offset, int numBytes, BlockLocation[] blockLocations) throws MetaException;

    INodeInfo open(Context ctx, long nsInode, long inode) throws MetaException;

    Iterable<BlockInfo> accessBlocks(Context ctx, long nsInode, long inode, long pos, long length) throws MetaException;

    INodeInfo complete(Context ctx, long nsInode, long inode, long length) throws MetaException;

    void abort(Context ctx, long nsInode, long inode) throws MetaException;

    /**
     * Delete directory
     *
     * @param ctx     meta context
     * @param nsInode namespace inode
     * @param inode   directory inode
     * @throws MetaException not found or already deleted e.g.
     */
    void removeDir(Context ctx, long nsInode, long inode) throws MetaException;

    /**
     * Delete file
     *
     * @param ctx     meta context
     * @param nsInode namespace inode
     * @param inode   file inode
     * @throws MetaException not found or already deleted e.g.
     */
    void removeFile(Context ctx, long nsInode, long inode) throws MetaException;

    /**
     * Rename inode to directory
     *
     * @param ctx             meta context
     * @param nsInode         namespace inode
     * @param inodeToRename   inode to rename
     * @param newParentInode  new parent inode id
     * @param newInodeName    new inode name
     * @throws MetaException not found
     */
    void rename(Context ctx, long nsInode, long inodeToRename, long newParentInode, String newInodeName) throws MetaException;
}
