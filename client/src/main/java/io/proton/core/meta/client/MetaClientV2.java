/*
 * Serves reads, listing, directory creation and commits straight from a BackendFS, and uses the
 * metadata service over RPC only for block lookup and for follow-up notifications after delete and
 * rename. Delete and rename first act on the backend, then queue the matching file or directory
 * metadata RPC on a fixed notifier pool; with the async option disabled the caller waits for that
 * notification. loadFile and loadDirs throw UnsupportedOperationException and sync only logs.
 * close drains the notifier pool before closing the RPC client, since queued notifications still
 * use the stub.
 */
package io.proton.core.meta.client;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.entity.MetaURI;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.ThreadPools;
import io.proton.core.bfs.BackendFS;
import io.proton.core.bfs.CommitData;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.FileStatus;
import io.proton.core.ipc.ProtonRpcController;
import io.proton.core.ipc.client.RpcClient;
import io.proton.core.util.ProtobufUtils;
import io.proton.core.util.RpcClientUtils;
import io.proton.shaded.proto.generated.MetaServiceV2Proto;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaClientV2 implements Meta {
    private static final Logger LOG = LoggerFactory.getLogger(MetaClientV2.class);
    private final RpcClient client;
    private final MetaServiceV2Proto.MetaServiceV2.BlockingInterface stub;
    private final int maxRetryTimes;
    private final BackendFS backendFS;
    private final ExecutorService notifierThreadPool;
    private final boolean asyncMode;

    public MetaClientV2(final Conf conf, final BackendFS backendFS) {
        int threads =
            conf.get(ConfKeys.RPC_CLIENT_META_NETTY_EVENT_LOOP_NUM);
        this.client = new RpcClient("meta-v2", conf, threads);
        this.stub =
            RpcClientUtils.createMetaStub(conf, e -> MetaServiceV2Proto.MetaServiceV2.newBlockingStub(
                client.createRpcChannel(e)));
        this.maxRetryTimes = conf.get(ConfKeys.CLIENT_RPC_MAX_RETRIES);
        this.backendFS = backendFS;

        int notifierThreads = conf.get(ConfKeys.CLIENT_V2_ASYNC_NOTIFIER_THREADS);
        // Fixed-size daemon pool with a bounded queue of 2048 tasks; once the threads are busy and
        // the queue is full, the default AbortPolicy rejects further submissions with
        // RejectedExecutionException.
        this.notifierThreadPool =
            new ThreadPoolExecutor(notifierThreads, notifierThreads, 0L,
                TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(2048),
                ThreadPools.newDaemonThreadFactory("MetaClientV2-notifier"));
        // When true, delete and rename return as soon as the notification is queued; when false
        // they wait for it to finish.
        this.asyncMode = conf.get(ConfKeys.CLIENT_V2_ASYNC_NOTIFIER_ENABLED);
    }

    @Override
    public FileStatus openFile(final String src) throws IOException {
        return backendFS.getFileStatus(src);
    }

    @Override
    public FileStatus getFileStatus(final String src) throws IOException {
        return backendFS.getFileStatus(src);
    }

    @Override
    public List<BlockInfo> getBlocks(final String src, final long offset,
                                     final long length) throws IOException {
        return RpcClientUtils.retryableRpcCall(() -> {
            MetaServiceV2Proto.GetBlocksRequest req =
                MetaServiceV2Proto.GetBlocksRequest.newBuilder().setSrc(src).setOffset(offset)
                    .setLength(length).build();
            MetaServiceV2Proto.GetBlocksResponse res =
                stub.getBlocks(ProtonRpcController.DEFAULT, req);
            return ProtobufUtils.toBlockInfos(res.getBlockList());
        }, maxRetryTimes);
    }

    @Override
    public void commitFile(final String src, final int mode,
                           boolean createParent,
                           final CommitData commitData, final long totalBytes)
        throws IOException {
        // Only commitData reaches the backend; the path, mode, parent flag and byte count are not
        // used here.
        backendFS.commitFile(commitData);
    }

    @Override
    public void sync(final String src) throws IOException {
        // This method do not take effect in v2 client, let's do nothing here.
        LOG.debug("Sync path {}", src);
    }

    @Override
    public FileStatus loadFile(final String src, final int mode,
                               boolean createParent,
                               final byte[] checksum, final long totalBytes)
        throws IOException {
        throw new UnsupportedOperationException("loadFile is unsupported.");
    }

    @Override
    public void delete(final String src, final boolean recursive) throws IOException {
        // Make sure the data in backend file system was deleted.
        FileStatus status = backendFS.getFileStatus(src);
        // The status read just above is taken before this call, because after deletion the path's
        // type can no longer be read from the backend.
        backendFS.delete(src, recursive);
        // Remove the meta entry as a dir or a file, depending on the status taken before deletion.
        submitNotificationTask(() -> deleteMetaOnly(src, status.isDir()));
    }

    /**
     * Public so a caller can update only the metadata; it calls no backend method.
     */
    public void deleteMetaOnly(final String src, boolean isDir)
        throws IOException {
        if (isDir) {
            internalDeleteDir(src);
        } else {
            internalDeleteFile(src);
        }
    }

    private void internalDeleteDir(final String src) throws IOException {
        RpcClientUtils.retryableRpcCall(() -> {
            MetaServiceV2Proto.DeleteDirRequest req = MetaServiceV2Proto.DeleteDirRequest.newBuilder().setSrc(src).build();
            stub.deleteDir(ProtonRpcController.DEFAULT, req);
            return null;
        }, maxRetryTimes);
    }

    private void internalDeleteFile(final String src) throws IOException {
        RpcClientUtils.retryableRpcCall(() -> {
            MetaServiceV2Proto.DeleteFileRequest req = MetaServiceV2Proto.DeleteFileRequest.newBuilder().setSrc(src).build();
            stub.deleteFile(ProtonRpcController.DEFAULT, req);
            return null;
        }, maxRetryTimes);
    }

    @Override
    public boolean mkdirs(final String src, final int mode) throws IOException {
        // Make sure the directory in underlying backend file system was made.
        backendFS.mkdirs(src);
        return true;
    }

    @Override
    public FileStatus loadDirs(final String src, final int mode,
                               final boolean createParent) throws IOException {
        throw new UnsupportedOperationException("loadDirs is unsupported.");
    }

    @Override
    public Iterator<FileStatus> list(final String src) throws IOException {
        return backendFS.list(src, false);
    }

    @Override
    public void rename(final String src, final String dst) throws IOException {
        FileStatus srcStatus = backendFS.getFileStatus(src);
        FileStatus dstStatus = backendFS.getFileStatusOrNull(dst);

        // Renaming into an existing dir places the source under it.
        MetaURI srcPath = MetaURI.of(src);
        // Example: renaming /a/f to an existing directory /b gives the meta entry the child of /b
        // named f, while a missing dst or a file dst is used as given. The root path is excluded
        // because it has no basename to append.
        String finalDst = !srcPath.isRoot() && dstStatus != null && dstStatus.isDir() ?
            MetaURI.of(dst).child(srcPath.basename()).toUri().toString() : dst;

        // The backend receives the original dst; only the metadata notification uses finalDst.
        backendFS.rename(src, dst);

        // Rename the meta entry as a dir or a file, depending on the source status.
        submitNotificationTask(() -> renameMetaOnly(src, finalDst, srcStatus.isDir()));
    }

    public void renameMetaOnly(final String src, final String dst, boolean isDir)
        throws IOException {
        if (isDir) {
            internalRenameDir(src, dst);
        } else {
            internalRenameFile(src, dst);
        }
    }

    private void internalRenameFile(final String src, final String dst)
        throws IOException {
        RpcClientUtils.retryableRpcCall(() -> {
            MetaServiceV2Proto.RenameFileRequest req =
                MetaServiceV2Proto.RenameFileRequest.newBuilder().setSrc(src).setDst(dst).build();
            stub.renameFile(ProtonRpcController.DEFAULT, req);
            return null;
        }, maxRetryTimes);
    }

    private void internalRenameDir(final String src, final String dst)
        throws IOException {
        RpcClientUtils.retryableRpcCall(() -> {
            MetaServiceV2Proto.RenameDirRequest req =
                MetaServiceV2Proto.RenameDirRequest.newBuilder().setSrc(src).setDst(dst).build();
            stub.renameDir(ProtonRpcController.DEFAULT, req);
            return null;
        }, maxRetryTimes);
    }

    private void submitNotificationTask(CommonUtils.RunWithIOException task) {
        try {
            // The task runs under CommonUtils.runQuietly on the notifier pool, and any exception
            // raised by runAsync or join is caught and only logged at debug level, so the backend
            // operation that already succeeded is not reported as failed.
            CompletableFuture<Void> future = CompletableFuture.runAsync(() -> CommonUtils.runQuietly(task::run), notifierThreadPool);
            if (!asyncMode) {
                // Synchronous mode blocks the caller until the metadata RPC, including its
                // retries, has finished.
                future.join();
            }
        } catch (Exception e) {
            LOG.debug("Submit notification task failed.", e);
        }
    }

    @Override
    public void close() throws IOException {
        // shutdown() stops new tasks; the queued notifications are sent before the RPC client is
        // closed.
        notifierThreadPool.shutdown();
        // The wait has no practical time limit, so close blocks until every queued notification
        // has run.
        CommonUtils.runQuietly(() -> notifierThreadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS));
        CommonUtils.runQuietly(client::close);
    }
}
