/*
 * Gives filesystem metadata operations whose real work is done on a BackendFS, with a meta server
 * told about changes afterwards over RPC. Reads such as openFile, getFileStatus and list go
 * straight to the backend, while getBlocks is the only call that asks the meta server for data.
 * delete and rename first read the backend status they need, change the backend, and then hand a
 * meta-only update to submitNotificationTask. Whether the caller waits for that update depends on
 * asyncMode. In both modes its failures are logged or swallowed, never thrown. close shuts down
 * the RPC client and the notifier pool.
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
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Meta client v2. Operations are performed on the backend fs first; the meta server is only notified afterwards.
 * <p>
 * If the backend fs operation fails, the exception is thrown. If only the notification to the meta server fails,
 * the operation still succeeds, because notification errors are swallowed.
 */
public class MetaClientV2 implements Meta
{
    private static final Logger LOG = LoggerFactory.getLogger(MetaClientV2.class);

    private final RpcClient client;
    private final MetaServiceV2Proto.MetaServiceV2.BlockingInterface stub;
    private final int maxRetryTimes;
    private final BackendFS backendFS;
    private final ExecutorService notifierThreadPool;
    private final boolean asyncMode;

    public MetaClientV2(Conf conf, BackendFS backendFS)
    {
        int threads = conf.get(ConfKeys.RPC_CLIENT_META_NETTY_EVENT_LOOP_NUM);
        this.client = new RpcClient("meta-v2", conf, threads);
        // Builds the blocking meta-service stub on RPC channels from the shared client, so every
        // meta call in this class goes through that one client.
        this.stub = RpcClientUtils.createMetaStub(conf, e -> MetaServiceV2Proto.MetaServiceV2.newBlockingStub(client.createRpcChannel(e)));
        this.maxRetryTimes = conf.get(ConfKeys.CLIENT_RPC_MAX_RETRIES);
        this.backendFS = backendFS;
        final int notifierThreads = conf.get(ConfKeys.CLIENT_V2_ASYNC_NOTIFIER_THREADS);
        // Fixed-size pool (core equals max) with a bounded queue of 2048. Once every thread is
        // busy and the queue is full, execute throws RejectedExecutionException, which
        // submitNotificationTask catches. Threads are daemons, so pending notifications do not
        // keep the JVM alive.
        this.notifierThreadPool = new ThreadPoolExecutor(notifierThreads, notifierThreads, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(2048),
                ThreadPools.newDaemonThreadFactory("MetaClientV2-notifier"));
        this.asyncMode = conf.get(ConfKeys.CLIENT_V2_ASYNC_NOTIFIER_ENABLED);
    }

    @Override
    public FileStatus openFile(String src) throws IOException
    {
        return backendFS.getFileStatus(src);
    }

    @Override
    public FileStatus getFileStatus(String src) throws IOException
    {
        return backendFS.getFileStatus(src);
    }

    @Override
    public List<BlockInfo> getBlocks(String src, long offset, long length) throws IOException
    {
        // Asks the meta server for the blocks covering offset to offset+length of src and converts
        // the protobuf list to BlockInfo. maxRetryTimes is passed to retryableRpcCall.
        return RpcClientUtils.retryableRpcCall(() -> {
            MetaServiceV2Proto.GetBlocksRequest req = MetaServiceV2Proto.GetBlocksRequest.newBuilder()
                    .setSrc(src)
                    .setOffset(offset)
                    .setLength(length)
                    .build();
            MetaServiceV2Proto.GetBlocksResponse res = stub.getBlocks(ProtonRpcController.DEFAULT, req);
            return ProtobufUtils.toBlockInfos(res.getBlockList());
        }, maxRetryTimes);
    }

    @Override
    public void commitFile(String src, int mode, boolean createParent, CommitData commitData, long totalBytes) throws IOException
    {
        // Only commitData reaches the backend; nothing is sent to the meta server here.
        backendFS.commitFile(commitData);
    }

    @Override
    public void sync(String src) throws IOException
    {
        LOG.debug("Sync path {}", src);
    }

    @Override
    public FileStatus loadFile(String src, int mode, boolean createParent, byte[] checksum, long totalBytes) throws IOException
    {
        throw new UnsupportedOperationException("loadFile is unsupported.");
    }

    @Override
    public void delete(String src, boolean recursive) throws IOException
    {
        // The status must be read before deleting, because afterwards the path is gone and there
        // is no way to tell whether it was a directory. A failure here or in the backend delete is
        // thrown, and no notification is sent.
        FileStatus status = backendFS.getFileStatus(src);
        backendFS.delete(src, recursive);
        submitNotificationTask(() -> deleteMetaOnly(src, status.isDir()));
    }

    /**
     * Sends only the meta-server delete, choosing the directory or file RPC from isDir; the
     * backend is not touched.
     */
    public void deleteMetaOnly(String src, boolean isDir) throws IOException
    {
        if (isDir) {
            internalDeleteDir(src);
        } else {
            internalDeleteFile(src);
        }
    }

    private void internalDeleteDir(String src) throws IOException
    {
        RpcClientUtils.retryableRpcCall(() -> {
            MetaServiceV2Proto.DeleteDirRequest req = MetaServiceV2Proto.DeleteDirRequest.newBuilder()
                    .setSrc(src)
                    .build();
            stub.deleteDir(ProtonRpcController.DEFAULT, req);
            return null;
        }, maxRetryTimes);
    }

    private void internalDeleteFile(String src) throws IOException
    {
        RpcClientUtils.retryableRpcCall(() -> {
            MetaServiceV2Proto.DeleteFileRequest req = MetaServiceV2Proto.DeleteFileRequest.newBuilder()
                    .setSrc(src)
                    .build();
            stub.deleteFile(ProtonRpcController.DEFAULT, req);
            return null;
        }, maxRetryTimes);
    }

    @Override
    public boolean mkdirs(String src, int mode) throws IOException
    {
        backendFS.mkdirs(src);
        return true;
    }

    @Override
    public FileStatus loadDirs(String src, int mode, boolean createParent) throws IOException
    {
        throw new UnsupportedOperationException("loadDirs is unsupported.");
    }

    @Override
    public Iterable<FileStatus> list(String src) throws IOException
    {
        // list status from backend directly.
        return backendFS.list(src, false);
    }

    @Override
    public void rename(String src, String dst) throws IOException
    {
        // srcStatus is read before the rename for the same reason as in delete: the source path no
        // longer exists once the rename is done.
        FileStatus srcStatus = backendFS.getFileStatus(src);
        FileStatus dstStatus = backendFS.getFileStatusOrNull(dst);
        MetaURI srcPath = MetaURI.of(src);
        // Works out the path the source will have on the meta server. If dst is an existing
        // directory and src is not root, the source goes inside it: renaming /a/f onto directory
        // /b gives /b/f. Otherwise dst is used as is. The backend itself still receives the plain
        // dst.
        String finalDst = (!srcPath.isRoot() && dstStatus != null && dstStatus.isDir()) ?
                MetaURI.of(dst).child(srcPath.basename()).toUri().toString() : dst;
        backendFS.rename(src, dst);
        submitNotificationTask(() -> renameMetaOnly(src, finalDst, srcStatus.isDir()));
    }

    /**
     * Sends only the meta-server rename, choosing the directory or file RPC from isDir.
     */
    public void renameMetaOnly(String src, String dst, boolean isDir) throws IOException
    {
        if (isDir) {
            internalRenameDir(src, dst);
        } else {
            internalRenameFile(src, dst);
        }
    }

    private void internalRenameFile(String src, String dst) throws IOException
    {
        RpcClientUtils.retryableRpcCall(() -> {
            MetaServiceV2Proto.RenameFileRequest req = MetaServiceV2Proto.RenameFileRequest.newBuilder()
                    .setSrc(src)
                    .setDst(dst)
                    .build();
            stub.renameFile(ProtonRpcController.DEFAULT, req);
            return null;
        }, maxRetryTimes);
    }

    private void internalRenameDir(String src, String dst) throws IOException
    {
        RpcClientUtils.retryableRpcCall(() -> {
            MetaServiceV2Proto.RenameDirRequest req = MetaServiceV2Proto.RenameDirRequest.newBuilder()
                    .setSrc(src)
                    .setDst(dst)
                    .build();
            stub.renameDir(ProtonRpcController.DEFAULT, req);
            return null;
        }, maxRetryTimes);
    }

    /**
     * Submit notification task, ignore any errors. All exceptions will be handled and swallowed.
     */
    private void submitNotificationTask(CommonUtils.RunWithIOException task)
    {
        try {
            // Runs the task on the notifier pool with runQuietly. A rejection from a full pool is
            // thrown right here and logged at debug by the catch below.
            CompletableFuture<Void> future = CompletableFuture.runAsync(() -> CommonUtils.runQuietly(task::run), notifierThreadPool);
            // In sync mode the caller blocks until the notification finishes; any
            // CompletionException from join is also caught and logged at debug.
            if (!asyncMode) {
                // wait for it finished.
                future.join();
            }
        } catch (Exception e) {
            LOG.debug("Submit notification task failed.", e);
        }
    }

    @Override
    public void close() throws IOException
    {
        // The client is closed quietly so that shutdown of the pool still happens. shutdown lets
        // already queued notifications run but accepts no new ones.
        CommonUtils.runQuietly(client::close);
        this.notifierThreadPool.shutdown();
    }
}
