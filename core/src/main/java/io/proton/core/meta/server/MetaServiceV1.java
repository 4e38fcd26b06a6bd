/*
 * Serves file metadata RPCs by routing each request path to an INodeTree for its namespace. Trees
 * are built at construction for the namespaces the NamespaceGroup already holds, and created on
 * first use for any other namespace key, all kept in one concurrent map shared by every call. Most
 * handlers run through withNsLock, which creates a Context and an audit record, resolves the path,
 * takes the namespace lock in READ mode, runs the handler body and marks the audit successful only
 * if it returns; rename repeats these steps for two paths. A MetaException reaches the caller
 * inside ServiceException, and any other exception as INTERNAL_ERROR.
 */
package io.proton.core.meta.server;

import io.proton.common.conf.Conf;
import io.proton.common.entity.MetaURI;
import io.proton.common.lock.IdLock;
import io.proton.common.lock.LockMode;
import io.proton.common.util.CommonUtils;
import io.proton.core.ServerPBUtils;
import io.proton.core.bfs.BackendFS;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.bfs.CommitData;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.Consistency;
import io.proton.core.entity.Namespace;
import io.proton.core.error.MetaCode;
import io.proton.core.error.MetaException;
import io.proton.core.meta.assign.Assigner;
import io.proton.core.meta.assign.DataServerView;
import io.proton.core.meta.audit.AuditContext;
import io.proton.core.meta.entrance.CacheEntranceManager;
import io.proton.core.meta.store.Context;
import io.proton.core.meta.store.INodeInfo;
import io.proton.core.meta.store.InodeStore;
import io.proton.core.meta.tree.DirectoryListResult;
import io.proton.core.meta.tree.INodeTree;
import io.proton.core.meta.tree.INodeTreeFactory;
import io.proton.core.metric.MetaOpSource;
import io.proton.core.util.MetaUtils;
import io.proton.core.util.ProtobufUtils;
import io.proton.shaded.com.google.common.collect.Maps;
import io.proton.shaded.com.google.protobuf.BlockingService;
import io.proton.shaded.com.google.protobuf.RpcController;
import io.proton.shaded.com.google.protobuf.ServiceException;
import io.proton.shaded.proto.generated.MetaServerProto;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.hadoop.fs.Path;

public class MetaServiceV1 implements MetaServerProto.MetaService.BlockingInterface, MetaService {

    /**
     * Upper bound on the limit a list request may ask for; list also requires the limit to be
     * positive.
     */
    private static final int MAX_LIST_LIMIT_COUNT = 100_000;

    private final Conf conf;
    private final NamespaceGroup nsGroup;
    private final InodeStore inodeStore;
    private final Assigner assigner;
    private final DataServerView dsViewer;
    private final BackendFSPool backendFSPool;
    private final MetaOpSource metaOpSource;
    /**
     * Keyed by namespace key: ns.asKey() for trees built at startup, uri.toNsKey() for trees built
     * on demand. As a concurrent map, computeIfAbsent creates at most one tree per key.
     */
    private final Map<String, INodeTree> inodeTreeMap = Maps.newConcurrentMap();
    private final CacheEntranceManager cacheEntranceManager;

    public MetaServiceV1(
        Conf conf,
        NamespaceGroup nsGroup,
        InodeStore inodeStore,
        Assigner blockAssigner,
        DataServerView dsViewer,
        BackendFSPool bfsPool) {
        this.conf = conf;
        this.nsGroup = nsGroup;
        this.inodeStore = inodeStore;
        this.assigner = blockAssigner;
        this.dsViewer = dsViewer;
        this.backendFSPool = bfsPool;
        this.metaOpSource = MetaOpSource.singleton();
        // Must run after the fields it reads (nsGroup, backendFSPool, inodeStore, assigner,
        // dsViewer, conf) are assigned; cacheEntranceManager is not used by it.
        initializeInodeTreeMap();
        this.cacheEntranceManager = new CacheEntranceManager(conf);
    }

    /**
     * Builds one tree per namespace already in the group, each over the BackendFS that the pool
     * holds for that namespace's key.
     */
    private void initializeInodeTreeMap() {
        for (Namespace ns : nsGroup.namespaces()) {
            BackendFS fs = backendFSPool.getOrCreate(ns.asKey());
            inodeTreeMap.put(ns.asKey(), INodeTreeFactory.create(
                ns, inodeStore, fs, assigner, dsViewer, conf));
        }
    }

    /**
     * computeIfAbsent cannot throw a checked exception, so a MetaException from the namespace
     * lookup is parked in the AtomicReference and the lambda returns null. A null result stores no
     * mapping, so the next call for the same key tries again, and the parked exception is rethrown
     * here.
     */
    private INodeTree getOrCreate(MetaURI uri) throws MetaException {
        AtomicReference<MetaException> metaEx = new AtomicReference<>();
        INodeTree tree = inodeTreeMap
            .computeIfAbsent(uri.toNsKey(), key -> {
                // The BackendFS is fetched by the full URI before the namespace lookup, so it is
                // requested even when that lookup then fails.
                BackendFS fs = backendFSPool.getOrCreate(uri.toUri());
                try {
                    // An unknown namespace is resolved or created with WEAK consistency.
                    Namespace ns = nsGroup.getOrCreate(uri, Consistency.WEAK);
                    return INodeTreeFactory.create(
                        ns, inodeStore, fs, assigner, dsViewer, conf);
                } catch (MetaException e) {
                    metaEx.set(e);
                    return null;
                }
            });

        if (metaEx.get() != null) {
            throw metaEx.get();
        }

        return tree;
    }

    @Override
    public MetaServerProto.OpenFileResponse openFile(
        RpcController controller,
        MetaServerProto.OpenFileRequest request) throws ServiceException {

        // The returned status is built from the original src string, not the parsed URI.
        return withNsLock(MetaOp.OPEN_FILE, request.getSrc(), (ctx, tree, uri) -> {
            INodeInfo inode = tree.openFile(ctx, uri);
            return MetaServerProto.OpenFileResponse.newBuilder()
                .setFileStatus(ServerPBUtils.toFileStatusPB(tree.namespace(), inode, request.getSrc()))
                .build();
        });
    }

    @Override
    public MetaServerProto.GetFileStatusResponse getFileStatus(
        RpcController controller,
        MetaServerProto.GetFileStatusRequest request) throws ServiceException {

        return withNsLock(MetaOp.GET_FILE_STATUS, request.getSrc(), (ctx, tree, uri) -> {
            INodeInfo inode = tree.getFileStatus(ctx, uri);
            return MetaServerProto.GetFileStatusResponse.newBuilder()
                .setFileStatus(ServerPBUtils.toFileStatusPB(tree.namespace(), inode, request.getSrc()))
                .build();
        });
    }

    @Override
    public MetaServerProto.GetBlocksResponse getBlocks(
        RpcController controller,
        MetaServerProto.GetBlocksRequest request) throws ServiceException {

        // Blocks for the byte range are passed through the cache entrance manager, keyed by the
        // namespace root (same scheme and authority, path "/") and the requested path; only the
        // list it returns is serialized.
        return withNsLock(MetaOp.GET_BLOCKS, request.getSrc(), (ctx, tree, uri) -> {
            List<BlockInfo> blocks = tree.getBlocks(ctx, uri, request.getOffset(), request.getLength());
            MetaURI nsUri = MetaURI.of(uri.scheme(), uri.authority(), "/");
            blocks = cacheEntranceManager.processBlocks(nsUri, new Path(request.getSrc()), blocks);
            return MetaServerProto.GetBlocksResponse.newBuilder()
                .addAllBlock(ProtobufUtils.toBlockInfosPB(blocks))
                .build();
        });
    }

    @Override
    public MetaServerProto.CommitFileResponse commitFile(
        RpcController controller,
        MetaServerProto.CommitFileRequest request) throws ServiceException {

        // Steps run in order: check that total bytes is not negative, make sure the parent exists,
        // decode the commit data, then commit. A missing parent is a NOT_EXISTS error unless
        // createParent is set.
        return withNsLock(MetaOp.COMMIT_FILE, request.getSrc(), (ctx, tree, uri) -> {
            MetaUtils.checkArgument(request.getTotalBytes() >= 0,
                "Total bytes %s must be >= 0", request.getTotalBytes());

            if (!tree.exists(ctx, uri.parent())) {
                if (!request.getCreateParent()) {
                    throw new MetaException(MetaCode.NOT_EXISTS,
                        "Parent path does not exist, path: %s",
                        uri.parent().makeQualified());
                }

                // Passing true creates every missing ancestor, using the same mode as the file.
                tree.mkdirs(ctx, uri.parent(), request.getMode(), true);
            }

            CommitData commitData;
            try {
                // The commit data bytes are decoded through an input stream; a decode IOException
                // is reported as ILLEGAL_ARG naming the src.
                commitData = CommitData.decodeFrom(request.getCommitData().newInput());
            } catch (IOException e) {
                throw new MetaException(MetaCode.ILLEGAL_ARG,
                    "Cannot decode requested commit data, src: %s",
                    request.getSrc());
            }
            tree.commitFile(ctx, uri, request.getMode(), commitData, request.getTotalBytes());

            return MetaServerProto.CommitFileResponse.newBuilder().build();
        });
    }

    @Override
    public MetaServerProto.SyncResponse sync(
        RpcController controller,
        MetaServerProto.SyncRequest request) throws ServiceException {

        return withNsLock(MetaOp.SYNC, request.getSrc(), (ctx, tree, uri) -> {
            tree.sync(ctx, uri);
            return MetaServerProto.SyncResponse.newBuilder().build();
        });
    }

    @Override
    public MetaServerProto.LoadFileResponse loadFile(
        RpcController controller,
        MetaServerProto.LoadFileRequest request) throws ServiceException {

        // Follows the same steps as commitFile, but missing parents are created with loadDirs and
        // the file is recorded from the request's checksum bytes and total size; the resulting
        // status is returned.
        return withNsLock(MetaOp.LOAD_FILE, request.getSrc(), (ctx, tree, uri) -> {
            MetaUtils.checkArgument(request.getTotalBytes() >= 0,
                "Total bytes %s must be >= 0", request.getTotalBytes());
            MetaUtils.checkArgument(request.getChecksum() != null,
                "Checksum cannot be null");
            if (!tree.exists(ctx, uri.parent())) {
                if (!request.getCreateParent()) {
                    throw new MetaException(MetaCode.NOT_EXISTS,
                        "Parent path does not exist, path: %s",
                        uri.parent().makeQualified());
                }

                tree.loadDirs(ctx, uri.parent(), request.getMode(), true);
            }

            INodeInfo inode = tree.loadFile(ctx, uri, request.getMode(),
                request.getChecksum().toByteArray(), request.getTotalBytes());
            return MetaServerProto.LoadFileResponse.newBuilder()
                .setFileStatus(ServerPBUtils.toFileStatusPB(tree.namespace(), inode, request.getSrc()))
                .build();
        });
    }

    @Override
    public MetaServerProto.DeleteResponse delete(
        RpcController controller,
        MetaServerProto.DeleteRequest request) throws ServiceException {

        // Whether a non-empty directory may be removed is decided by the tree from the recursive
        // flag.
        return withNsLock(MetaOp.DELETE, request.getSrc(), (ctx, tree, uri) -> {
            tree.delete(ctx, uri, request.getRecursive());
            return MetaServerProto.DeleteResponse.newBuilder()
                .build();
        });
    }

    @Override
    public MetaServerProto.MkdirsResponse mkdirs(
        RpcController controller,
        MetaServerProto.MkdirsRequest request) throws ServiceException {

        return withNsLock(MetaOp.MKDIRS, request.getSrc(), (ctx, tree, uri) -> {
            INodeInfo inode = tree.mkdirs(ctx, uri, request.getMode(), request.getCreateParent());
            return MetaServerProto.MkdirsResponse.newBuilder()
                .setFileStatus(ServerPBUtils.toFileStatusPB(tree.namespace(), inode, request.getSrc()))
                .build();
        });
    }

    @Override
    public MetaServerProto.LoadDirsResponse loadDirs(
        RpcController controller,
        MetaServerProto.LoadDirsRequest request) throws ServiceException {

        // Same as mkdirs, but through the tree's loadDirs.
        return withNsLock(MetaOp.LOAD_DIRS, request.getSrc(), ((ctx, tree, uri) -> {
            INodeInfo inode = tree.loadDirs(ctx, uri, request.getMode(), request.getCreateParent());
            return MetaServerProto.LoadDirsResponse.newBuilder()
                .setFileStatus(ServerPBUtils.toFileStatusPB(tree.namespace(), inode, request.getSrc()))
                .build();

        }));
    }

    @Override
    public MetaServerProto.ListResponse list(
        RpcController controller,
        MetaServerProto.ListRequest request) throws ServiceException {

        // Limit must lie in 1..100000. An empty marker means listing starts from the beginning. A
        // non-empty marker must share the src's scheme and authority and be either src itself or a
        // direct child of it. For example, listing /a with limit 2 that returns b and c gives next
        // marker /a/c (qualified); when it is sent back, its parent equals /a, so it passes the
        // check.
        return withNsLock(MetaOp.LIST, request.getSrc(), (ctx, tree, uri) -> {
            MetaUtils.checkArgument(request.getLimit() <= MAX_LIST_LIMIT_COUNT,
                "Request limit %s must be <= %s.", request.getLimit(), MAX_LIST_LIMIT_COUNT);
            MetaUtils.checkArgument(request.getLimit() > 0,
                "Request limit %s must be a positive number.", request.getLimit());

            String marker = request.getMarker();
            MetaURI markerURI = null;
            if (marker != null && !marker.isEmpty()) {
                markerURI = MetaUtils.metaUri(marker);
                MetaUtils.checkArgument(uri.scheme().equals(markerURI.scheme()),
                    "The schema of the marker must be same as that of the src");
                MetaUtils.checkArgument(uri.authority().equals(markerURI.authority()),
                    "The authority of the marker must be same as that of the src");
                MetaUtils.checkArgument(markerURI.equals(uri) || markerURI.parent().equals(uri),
                    "The marker must be a child of src or equal to src.");
            }

            // The src is looked up first so that a file can be answered as a one-entry listing
            // with an empty next marker and hasMore false.
            INodeInfo inode = tree.getFileStatus(ctx, uri);
            if (inode.isFile()) {
                return MetaServerProto.ListResponse.newBuilder()
                    .addList(ServerPBUtils.toFileStatusPB(tree.namespace(), inode, uri.makeQualified()))
                    .setNextMarker("")
                    .setHasMore(false)
                    .build();
            }

            // The next marker is the qualified path of the last returned child, or "" when nothing
            // was returned.
            DirectoryListResult rst = tree.list(ctx, uri, markerURI, request.getLimit());
            return MetaServerProto.ListResponse.newBuilder()
                .addAllList(ServerPBUtils.toFileStatusesPB(tree.namespace(), rst.inodes(), uri))
                .setNextMarker(rst.last()
                    .map(last -> uri.child(last.name()).makeQualified())
                    .orElse(""))
                .setHasMore(rst.hasMore())
                .build();
        });
    }

    /**
     * Mirrors withNsLock, but audits both paths and rejects paths whose namespace keys differ; the
     * tree is chosen from src, and the lock is still taken in READ mode.
     */
    @Override
    public MetaServerProto.RenameResponse rename(
        RpcController controller,
        MetaServerProto.RenameRequest request) throws ServiceException {

        Context ctx = Context.of(MetaOp.RENAME);
        try (AuditContext context = AuditContext.of(
            metaOpSource, ctx.owner(),
            MetaOp.RENAME, request.getSrc(), request.getDst())) {
            MetaURI srcUri = MetaUtils.metaUri(request.getSrc());
            MetaURI dstUri = MetaUtils.metaUri(request.getDst());

            if (!Objects.equals(srcUri.toNsKey(), dstUri.toNsKey())) {
                throw new MetaException(MetaCode.CANNOT_RENAME,
                    "Cannot rename across namespaces. src: %s, dest: %s",
                    request.getSrc(), request.getDst());
            }

            INodeTree inodeTree = getOrCreate(srcUri);

            try (IdLock _lock = nsGroup.lock(inodeTree.namespace().uri(), LockMode.READ)) {
                inodeTree.rename(ctx, srcUri, dstUri);
                context.setSucceeded(true);
                return MetaServerProto.RenameResponse.newBuilder()
                    .build();
            }
        } catch (MetaException e) {
            throw new ServiceException(e);
        } catch (Exception e) {
            throw new ServiceException(new MetaException(MetaCode.INTERNAL_ERROR, e));
        }
    }

    /**
     * Resources close in reverse order: the namespace lock is released before the audit context
     * closes. If the action throws, setSucceeded is skipped, so the audit records a failure.
     */
    private <T> T withNsLock(
        MetaOp op,
        String src,
        Action<T> action
    ) throws ServiceException {

        Context ctx = Context.of(op);
        try (AuditContext context = AuditContext.of(metaOpSource, ctx.owner(), op, src)) {
            MetaURI uri = MetaUtils.metaUri(src);

            INodeTree inodeTree = getOrCreate(uri);
            try (IdLock _lock = nsGroup.lock(inodeTree.namespace().uri(), LockMode.READ)) {
                T ret = action.execute(ctx, inodeTree, uri);
                context.setSucceeded(true);
                return ret;
            }
        } catch (MetaException e) {
            throw new ServiceException(e);
        } catch (Exception e) {
            throw new ServiceException(new MetaException(MetaCode.INTERNAL_ERROR, e));
        }
    }

    /**
     * Lets handler bodies throw the checked MetaException, which a plain functional interface
     * could not.
     */
    private interface Action<T> {
        T execute(
            Context ctx,
            INodeTree tree,
            MetaURI uri) throws MetaException;
    }

    /**
     * Closes every tree, then empties the map.
     */
    @Override
    public void close() throws IOException {
        if (inodeTreeMap != null) {
            inodeTreeMap.values().forEach(inodeTree -> CommonUtils.runQuietly(inodeTree::close));
            CommonUtils.runQuietly(inodeTreeMap::clear);
        }
    }

    @Override
    public String name() {
        return "meta-v1";
    }

    /**
     * Exposes this object as a reflective protobuf service, so incoming metadata RPCs are
     * dispatched to the handlers above.
     */
    @Override
    public BlockingService blockingService() {
        return MetaServerProto.MetaService.newReflectiveBlockingService(this);
    }
}
