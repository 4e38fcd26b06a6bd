/*
 * Serves the version-two metadata RPCs (get blocks, rename and delete for files and directories)
 * by routing each request to a FileHandler for the request's namespace. Every RPC runs through
 * withContext. It builds a Context for the op, records an audit entry, and turns any failure into
 * a ServiceException. Handlers live in a concurrent map keyed by namespace key. The map is
 * prefilled from the namespaces the NamespaceGroup already knows, and getOrCreateHandler adds
 * handlers for new ones on demand. Each handler call runs under a READ lock on its namespace URI,
 * and the handlers and the EvictScheduler share one set of URI locks.
 */
package io.proton.core.meta.server;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.entity.MetaURI;
import io.proton.common.lock.IdLock;
import io.proton.common.lock.IdLocks;
import io.proton.common.lock.LockMode;
import io.proton.common.lock.SimpleIdLocks;
import io.proton.common.util.CommonUtils;
import io.proton.core.bfs.BackendFS;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.Consistency;
import io.proton.core.entity.Namespace;
import io.proton.core.error.MetaCode;
import io.proton.core.error.MetaException;
import io.proton.core.meta.assign.Assigner;
import io.proton.core.meta.assign.DataServerView;
import io.proton.core.meta.audit.AuditContext;
import io.proton.core.meta.entrance.CacheEntranceManager;
import io.proton.core.meta.file.BaseFileHandler;
import io.proton.core.meta.file.EvictScheduler;
import io.proton.core.meta.file.FileHandler;
import io.proton.core.meta.store.Context;
import io.proton.core.meta.store.KeyStore;
import io.proton.core.metric.MetaOpSource;
import io.proton.core.util.MetaUtils;
import io.proton.core.util.ProtobufUtils;
import io.proton.shaded.com.google.common.collect.Maps;
import io.proton.shaded.com.google.protobuf.BlockingService;
import io.proton.shaded.com.google.protobuf.RpcController;
import io.proton.shaded.com.google.protobuf.ServiceException;
import io.proton.shaded.proto.generated.MetaServiceV2Proto;

import java.io.Closeable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.hadoop.fs.Path;

public class MetaServiceV2 implements MetaServiceV2Proto.MetaServiceV2.BlockingInterface, MetaService {

  private final NamespaceGroup nsGroup;
  private final KeyStore keyStore;
  private final Assigner blockAssigner;
  private final DataServerView dsViewer;
  private final BackendFSPool bfsPool;
  private final IdLocks<MetaURI> uriLocks;
  private final MetaOpSource metaOpSource;
  /**
   * Keyed by namespace key; filled eagerly in the constructor and lazily by getOrCreateHandler,
   * and emptied by close.
   */
  private final Map<String, FileHandler> handlers = Maps.newConcurrentMap();
  private final EvictScheduler evictScheduler;
  private final CacheEntranceManager cacheEntranceManager;

  public MetaServiceV2(
      Conf conf,
      NamespaceGroup nsGroup,
      KeyStore keyStore,
      Assigner blockAssigner,
      DataServerView dsViewer,
      BackendFSPool bfsPool) {
    this.nsGroup = nsGroup;
    this.keyStore = keyStore;
    this.blockAssigner = blockAssigner;
    this.dsViewer = dsViewer;
    this.bfsPool = bfsPool;
    this.metaOpSource = MetaOpSource.singleton();
    // Must be assigned before initializeHandlers and the EvictScheduler, since both take this same
    // lock set.
    this.uriLocks = new SimpleIdLocks<>();
    initializeHandlers();
    long expireInterval = conf.get(ConfKeys.META_STRONG_CONSISTENCY_TTL);
    long scheduleInterval = conf.get(ConfKeys.META_STRONG_CONSISTENCY_CHECK_EXPIRE_INTERVAL);
    this.evictScheduler =
        new EvictScheduler(uriLocks, nsGroup, keyStore, expireInterval, scheduleInterval);
    this.cacheEntranceManager = new CacheEntranceManager(conf);
  }

  private void initializeHandlers() {
    for (Namespace ns : nsGroup.namespaces()) {
      // Eager handlers are keyed by ns.asKey(), while later lookups in getOrCreateHandler use
      // uri.toNsKey().
      BackendFS bfs = bfsPool.getOrCreate(ns.asKey());
      handlers.put(
          ns.asKey(),
          new BaseFileHandler(ns, keyStore, bfs, blockAssigner, dsViewer, uriLocks));
    }
  }

  @Override
  public MetaServiceV2Proto.GetBlocksResponse getBlocks(
      RpcController controller, MetaServiceV2Proto.GetBlocksRequest request)
      throws ServiceException {
    return withContext(
        MetaOp.GET_BLOCKS_V2,
        request.getSrc(),
        ctx -> {
          MetaURI src = MetaUtils.metaUri(request.getSrc());
          long offset = request.getOffset();
          long length = request.getLength();
          FileHandler handler = getOrCreateHandler(src);
          // The namespace is held in READ mode for both the handler lookup of blocks and the cache
          // entrance rewrite below.
          try (IdLock ignored = nsGroup.lock(handler.namespace().uri(), LockMode.READ)) {
            List<BlockInfo> blocks = handler.getBlocks(ctx, src, offset, length);
            // The cache entrance manager receives the namespace root (same scheme and authority,
            // path "/") and the raw request path, and the list it returns replaces the handler's
            // list.
            MetaURI nsUri = MetaURI.of(src.scheme(), src.authority(), "/");
            blocks = cacheEntranceManager.processBlocks(nsUri, new Path(request.getSrc()), blocks);
            return MetaServiceV2Proto.GetBlocksResponse.newBuilder()
                .addAllBlock(ProtobufUtils.toBlockInfosPB(blocks))
                .build();
          }
        });
  }

  @Override
  public MetaServiceV2Proto.RenameFileResponse renameFile(
      RpcController controller, MetaServiceV2Proto.RenameFileRequest request)
      throws ServiceException {
    return withContext(
        MetaOp.RENAME_FILE_V2,
        request.getSrc(),
        request.getDst(),
        ctx -> {
          MetaURI src = MetaUtils.metaUri(request.getSrc());
          MetaURI dst = MetaUtils.metaUri(request.getDst());
          renameInternal(ctx, src, dst, false);
          return MetaServiceV2Proto.RenameFileResponse.newBuilder().build();
        });
  }

  @Override
  public MetaServiceV2Proto.RenameDirResponse renameDir(
      RpcController controller, MetaServiceV2Proto.RenameDirRequest request)
      throws ServiceException {
    return withContext(
        MetaOp.RENAME_DIR_V2,
        request.getSrc(),
        request.getDst(),
        ctx -> {
          MetaURI src = MetaUtils.metaUri(request.getSrc());
          MetaURI dst = MetaUtils.metaUri(request.getDst());
          renameInternal(ctx, src, dst, true);
          return MetaServiceV2Proto.RenameDirResponse.newBuilder().build();
        });
  }

  @Override
  public MetaServiceV2Proto.DeleteFileResponse deleteFile(
      RpcController controller, MetaServiceV2Proto.DeleteFileRequest request)
      throws ServiceException {
    return withContext(
        MetaOp.DELETE_FILE_V2,
        request.getSrc(),
        ctx -> {
          MetaURI src = MetaUtils.metaUri(request.getSrc());
          deleteInternal(ctx, src, false);
          return MetaServiceV2Proto.DeleteFileResponse.newBuilder().build();
        });
  }

  /**
   * Public so that callers holding an existing Context can delete without going through the RPC
   * wrapper; the namespace is held in READ mode for the whole handler call.
   */
  public void deleteInternal(Context ctx, MetaURI src, boolean isDir) throws MetaException {
    FileHandler handler = getOrCreateHandler(src);
    try (IdLock ignored = nsGroup.lock(handler.namespace().uri(), LockMode.READ)) {
      if (isDir) {
        handler.deleteDir(ctx, src);
      } else {
        handler.deleteFile(ctx, src);
      }
    }
  }

  @Override
  public MetaServiceV2Proto.DeleteDirResponse deleteDir(
      RpcController controller, MetaServiceV2Proto.DeleteDirRequest request)
      throws ServiceException {
    return withContext(
        MetaOp.DELETE_DIR_V2,
        request.getSrc(),
        ctx -> {
          MetaURI src = MetaUtils.metaUri(request.getSrc());
          deleteInternal(ctx, src, true);
          return MetaServiceV2Proto.DeleteDirResponse.newBuilder().build();
        });
  }

  @Override
  public void close() {
    // Locks, then handlers, then the evict scheduler are closed, each through runQuietly so that a
    // failure in one does not stop the rest.
    if (uriLocks != null) {
      CommonUtils.runQuietly(((Closeable) uriLocks)::close);
    }

    if (handlers != null) {
      handlers.values().forEach(handler -> CommonUtils.runQuietly(handler::close));
      handlers.clear();
    }

    if (evictScheduler != null) {
      CommonUtils.runQuietly(evictScheduler::close);
    }
  }

  @Override
  public String name() {
    return "meta-v2";
  }

  @Override
  public BlockingService blockingService() {
    return MetaServiceV2Proto.MetaServiceV2.newReflectiveBlockingService(this);
  }

  private FileHandler getOrCreateHandler(MetaURI uri) throws MetaException {
    // The computeIfAbsent mapping function cannot throw the checked MetaException, so the failure
    // is stored here. The function then returns null, which leaves no mapping, so a later call
    // retries the creation. The stored exception is rethrown after the call.
    AtomicReference<MetaException> metaEx = new AtomicReference<>();
    FileHandler handler =
        handlers.computeIfAbsent(
            uri.toNsKey(),
            key -> {
              BackendFS bfs = bfsPool.getOrCreate(uri.toUri());
              try {
                return new BaseFileHandler(
                    nsGroup.getOrCreate(uri, Consistency.STRONG),
                    keyStore,
                    bfs,
                    blockAssigner,
                    dsViewer,
                    uriLocks);
              } catch (MetaException e) {
                metaEx.set(e);
                return null;
              }
            });

    if (metaEx.get() != null) {
      throw metaEx.get();
    }

    return handler;
  }

  public void renameInternal(Context ctx, MetaURI src, MetaURI dst, boolean isDir)
      throws MetaException {
    // Source and destination must share a namespace key, because a single handler and a single
    // namespace lock serve the whole rename.
    if (!Objects.equals(src.toNsKey(), dst.toNsKey())) {
      throw new MetaException(
          MetaCode.CANNOT_RENAME,
          "Cannot rename across namespaces. src: %s, dest: %s",
          src,
          dst);
    }

    // Identical paths return before the root check, so renaming the root onto itself succeeds as a
    // no-op.
    if (src.path().equals(dst.path())) {
      return;
    }

    if (src.isRoot() || dst.isRoot()) {
      throw new MetaException(
          MetaCode.CANNOT_RENAME, "Cannot rename root. src: %s, dest: %s", src, dst);
    }

    // Rejects a destination beneath the source, e.g. src /a and dst /a/b. Equal paths were already
    // handled above, so only the strict-descendant case reaches here.
    if (isParent(dst.path(), src.path())) {
      throw new MetaException(
          MetaCode.CANNOT_RENAME,
          "Cannot rename src to its descendants. src: %s, dest: %s",
          src,
          dst);
    }

    // Rejects a destination that is an ancestor of the source, e.g. src /a/b and dst /a.
    if (isParent(src.path(), dst.path())) {
      throw new MetaException(
          MetaCode.CANNOT_RENAME,
          "Cannot rename src to its ancestors. src: %s, dest: %s",
          src,
          dst);
    }

    FileHandler handler = getOrCreateHandler(src);
    try (IdLock ignored = nsGroup.lock(handler.namespace().uri(), LockMode.READ)) {
      if (isDir) {
        handler.renameDir(ctx, src, dst);
      } else {
        handler.renameFile(ctx, src, dst);
      }
    }
  }

  // True if path equals parent or lies beneath it.
  private boolean isParent(String path, String parent) {
    if (!path.startsWith(parent)) {
      return false;
    }

    if (path.length() == parent.length()) {
      return true;
    }

    // Requires a separator right after the prefix. For parent "/a", path "/a/b" has '/' at index 2
    // and returns true, while "/ab" has 'b' there and returns false.
    if (path.charAt(parent.length()) == '/') {
      return true;
    }

    return false;
  }

  private <T> T withContext(MetaOp op, String src, Action<T> action) throws ServiceException {
    // Single-path operations pass a null destination to the audit record.
    return withContext(op, src, null, action);
  }

  private <T> T withContext(MetaOp op, String src, String dst, Action<T> action)
      throws ServiceException {
    Context ctx = Context.of(op);
    // The audit context is closed by try-with-resources before either catch block runs. It is
    // marked succeeded only when the action returns normally.
    try (AuditContext context = AuditContext.of(metaOpSource, ctx.owner(), op, src, dst)) {
      T ret = action.execute(ctx);
      context.setSucceeded(true);
      return ret;
    } catch (MetaException e) {
      // A MetaException keeps its own code and is wrapped as it is.
      throw new ServiceException(e);
    } catch (Exception e) {
      // Any other exception, including a runtime one thrown from the action, is reported as
      // INTERNAL_ERROR.
      throw new ServiceException(new MetaException(MetaCode.INTERNAL_ERROR, e));
    }
  }

  /**
   * Exists so that request lambdas can throw the checked MetaException, which standard functional
   * interfaces do not allow.
   */
  private interface Action<T> {

    T execute(Context ctx) throws MetaException;
  }
}
