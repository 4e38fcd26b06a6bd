/*
 * Implements the metadata operations as blocking protobuf RPCs to a metadata service. Each
 * operation builds one request from its arguments, sends it through the shared stub inside
 * RpcClientUtils.retryableRpcCall with the configured retry count, and converts the response
 * through ProtobufUtils. Directory listing is paged: the ListReload inner class fetches batches of
 * at most listBatchSize entries and chains them by the server's next-marker, and LazyReloadIter
 * consumes those batches. Both constructors validate the batch size before the client can be used,
 * and close releases the RPC client.
 */
package io.proton.core.meta.client;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.LazyReloadIter;
import io.proton.common.util.Reload;
import io.proton.core.bfs.CommitData;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.FileStatus;
import io.proton.core.ipc.ProtonRpcController;
import io.proton.core.ipc.client.RpcClient;
import io.proton.core.util.ProtobufUtils;
import io.proton.core.util.RpcClientUtils;
import io.proton.shaded.com.google.common.annotations.VisibleForTesting;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.protobuf.ByteString;
import io.proton.shaded.proto.generated.MetaServerProto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.List;

public class MetaClient implements Meta {
    /**
     * Upper bound for listBatchSize, so one list RPC never asks for more than 100,000 entries.
     */
    private static final int MAX_LIST_LIMIT_COUNT = 100_000;
    private final RpcClient client;
    private final MetaServerProto.MetaService.BlockingInterface stub;
    private final int maxRetryTimes;
    /**
     * Page size sent as the limit of every list RPC, checked by the constructors to lie in
     * 1..100000.
     */
    private final int listBatchSize;

    public MetaClient(final Conf conf) {
        // Event-loop thread count for this client's RpcClient, read with getOr from the
        // meta-specific key together with the general Netty event-loop key.
        int threads = conf.getOr(ConfKeys.RPC_CLIENT_META_NETTY_EVENT_LOOP_NUM,
            ConfKeys.RPC_CLIENT_NETTY_EVENT_LOOP_NUM);
        this.client = new RpcClient("meta-v1", conf, threads);
        // Every RPC in this class goes through this one stub; the factory turns each value
        // createMetaStub passes in into a blocking stub over a channel from this client.
        this.stub =
            RpcClientUtils.createMetaStub(conf, e -> MetaServerProto.MetaService.newBlockingStub(
                client.createRpcChannel(e)));
        this.maxRetryTimes = conf.get(ConfKeys.CLIENT_RPC_MAX_RETRIES);
        this.listBatchSize = conf.get(ConfKeys.BATCH_LIST_SIZE);
        // Guava checkArgument throws IllegalArgumentException, so a batch size of 0, a negative
        // one or one above 100,000 fails construction instead of failing at the first listing.
        Preconditions
            .checkArgument(this.listBatchSize > 0,
                "List batch limit should be a positive number");
        Preconditions.checkArgument(this.listBatchSize <= MAX_LIST_LIMIT_COUNT,
            "List batch limit shouldn't be greater than %s",
            MAX_LIST_LIMIT_COUNT);
    }

    /**
     * Takes an RpcClient from the caller instead of building one, so no event-loop thread count is
     * read; stub creation and the batch-size checks match the public constructor.
     */
    @VisibleForTesting
    MetaClient(final Conf conf, final RpcClient client) {
        this.client = client;
        this.stub =
            RpcClientUtils.createMetaStub(conf, e -> MetaServerProto.MetaService.newBlockingStub(
                client.createRpcChannel(e)));
        this.maxRetryTimes = conf.get(ConfKeys.CLIENT_RPC_MAX_RETRIES);
        this.listBatchSize = conf.get(ConfKeys.BATCH_LIST_SIZE);
        Preconditions
            .checkArgument(this.listBatchSize > 0,
                "List batch limit should be a positive number");
        Preconditions.checkArgument(this.listBatchSize <= MAX_LIST_LIMIT_COUNT,
            "List batch limit shouldn't be greater than %s",
            MAX_LIST_LIMIT_COUNT);
    }

    @Override
    public FileStatus openFile(final String src) throws IOException {
        // The request is built inside the lambda, so each retry attempt sends a freshly built
        // request.
        return RpcClientUtils.retryableRpcCall(() -> {
            MetaServerProto.OpenFileRequest req = MetaServerProto.OpenFileRequest.newBuilder().setSrc(src).build();
            return ProtobufUtils
                .toFileStatus(stub.openFile(ProtonRpcController.DEFAULT, req)
                    .getFileStatus());
        }, maxRetryTimes);
    }

    @Override
    public FileStatus getFileStatus(final String src) throws IOException {
        return RpcClientUtils.retryableRpcCall(() -> {
            MetaServerProto.GetFileStatusRequest req = MetaServerProto.GetFileStatusRequest.newBuilder().setSrc(src)
                .build();
            return ProtobufUtils
                .toFileStatus(stub
                    .getFileStatus(ProtonRpcController.DEFAULT, req)
                    .getFileStatus());
        }, maxRetryTimes);
    }

    @Override
    public List<BlockInfo> getBlocks(final String src, final long offset,
                                     final long length) throws IOException {
        // Passes offset and length to the server unchanged; no range check is done on the client
        // side.
        return RpcClientUtils.retryableRpcCall(() -> {
            MetaServerProto.GetBlocksRequest req = MetaServerProto.GetBlocksRequest.newBuilder().setSrc(src)
                .setOffset(offset).setLength(length).build();
            MetaServerProto.GetBlocksResponse res =
                stub.getBlocks(ProtonRpcController.DEFAULT, req);
            return ProtobufUtils.toBlockInfos(res.getBlockList());
        }, maxRetryTimes);
    }

    @Override
    public void commitFile(final String src, final int mode,
                           boolean createParent,
                           final CommitData commitData, final long totalBytes)
        throws IOException {
        RpcClientUtils.retryableRpcCall(() -> {
            // Encoding happens inside the retried lambda, so each attempt serializes commitData
            // again into a new stream, which try-with-resources closes whether or not the RPC
            // fails.
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                CommitData.encodeTo(outputStream, commitData);
                MetaServerProto.CommitFileRequest req = MetaServerProto.CommitFileRequest.newBuilder().setSrc(src)
                    .setMode(mode).setCreateParent(createParent)
                    .setTotalBytes(totalBytes)
                    .setCommitData(ByteString.copyFrom(outputStream.toByteArray()))
                    .build();
                stub.commitFile(ProtonRpcController.DEFAULT, req);
                return null;
            }
        }, maxRetryTimes);
    }

    @Override
    public void sync(final String src) throws IOException {
        RpcClientUtils.retryableRpcCall(() -> {
            MetaServerProto.SyncRequest req = MetaServerProto.SyncRequest.newBuilder().setSrc(src).build();
            stub.sync(ProtonRpcController.DEFAULT, req);
            return null;
        }, maxRetryTimes);
    }

    @Override
    public FileStatus loadFile(final String src, final int mode,
                               boolean createParent,
                               final byte[] checksum, final long totalBytes)
        throws IOException {
        return RpcClientUtils.retryableRpcCall(() -> {
            MetaServerProto.LoadFileRequest req = MetaServerProto.LoadFileRequest.newBuilder().setSrc(src)
                .setMode(mode)
                .setCreateParent(createParent)
                .setChecksum(ByteString.copyFrom(checksum))
                .setTotalBytes(totalBytes)
                .build();
            MetaServerProto.LoadFileResponse res =
                stub.loadFile(ProtonRpcController.DEFAULT, req);
            return ProtobufUtils.toFileStatus(res.getFileStatus());
        }, maxRetryTimes);
    }

    @Override
    public void delete(final String src, final boolean recursive) throws IOException {
        RpcClientUtils.retryableRpcCall(() -> {
            MetaServerProto.DeleteRequest req = MetaServerProto.DeleteRequest.newBuilder().setSrc(src)
                .setRecursive(recursive).build();
            stub.delete(ProtonRpcController.DEFAULT, req);
            return null;
        }, maxRetryTimes);
    }

    @Override
    public boolean mkdirs(final String src, final int mode) throws IOException {
        // The create-parent flag is always sent as true, and the response's file status is read
        // and discarded; the method returns true whenever the retried call does not throw.
        RpcClientUtils.retryableRpcCall(() -> {
            MetaServerProto.MkdirsRequest req = MetaServerProto.MkdirsRequest.newBuilder().setSrc(src).setMode(mode)
                .setCreateParent(true).build();
            stub.mkdirs(ProtonRpcController.DEFAULT, req).getFileStatus();
            return null;
        }, maxRetryTimes);
        return true;
    }

    @Override
    public FileStatus loadDirs(final String src, final int mode,
                               final boolean createParent) throws IOException {
        return RpcClientUtils.retryableRpcCall(() -> {
            MetaServerProto.LoadDirsRequest req =
                MetaServerProto.LoadDirsRequest.newBuilder().setSrc(src).setMode(mode)
                    .setCreateParent(createParent).build();
            return ProtobufUtils
                .toFileStatus(stub.loadDirs(ProtonRpcController.DEFAULT, req)
                    .getFileStatus());
        }, maxRetryTimes);
    }

    @Override
    public Iterator<FileStatus> list(final String src) throws IOException {
        // The first page is fetched while the iterator is built, so an error on that first request
        // surfaces here as IOException; errors on later pages surface as UncheckedIOException from
        // fill.
        return new LazyReloadIter<>(new ListReload(src, listBatchSize));
    }

    /**
     * Holds at most one fetched but not yet handed-out page in resp; fill hands out the cached
     * page or fetches the next one using marker.
     */
    private class ListReload implements Reload<FileStatus> {

        private final String src;
        private final int limit;
        private ListResponse resp;
        private String marker;

        ListReload(String src, int limit) throws IOException {
            this.src = src;
            this.limit = limit;
            // Eager first request with an empty marker; its result stays cached so the first fill
            // call does no RPC.
            this.resp = internalList(this.src, "", this.limit);
            this.marker = resp.nextMarker();
        }

        @Override
        public boolean fill(List<FileStatus> buf) {
            // A null resp means the previous page was already handed out, so the next page is
            // requested from the stored marker; fill cannot throw checked exceptions, hence the
            // UncheckedIOException wrapping.
            if (resp == null) {
                try {
                    this.resp = internalList(this.src, this.marker, this.limit);
                    this.marker = resp.nextMarker();
                } catch (IOException e) {
                    throw new UncheckedIOException(
                        String.format("List %s encounters error.", this.src), e);
                }
            }

            // Returns true once the server reports no more entries. Example with limit 100 and a
            // server returning 100, 100 and 50 entries with hasMore true, true, false: the three
            // fill calls add 100, 100 and 50 entries and return false, false, true.
            boolean exhausted = !resp.hasMore();
            buf.addAll(resp.results());
            // Clearing the cached page makes the next fill call fetch instead of adding the same
            // entries again.
            resp = null;
            return exhausted;
        }
    }

    private ListResponse internalList(final String src, final String marker,
                                      final int limit)
        throws IOException {
        return RpcClientUtils.retryableRpcCall(() -> {
            // Protobuf builders throw NullPointerException on a null string, so a null marker is
            // sent as an empty one.
            String reqMarker = marker == null ? "" : marker;
            MetaServerProto.ListRequest req =
                MetaServerProto.ListRequest.newBuilder().setSrc(src).setMarker(reqMarker)
                    .setLimit(limit).build();
            MetaServerProto.ListResponse res =
                stub.list(ProtonRpcController.DEFAULT, req);
            return ListResponse.of(ProtobufUtils.toFileStatuses(res.getListList()),
                res.getHasMore(),
                res.getNextMarker());
        }, maxRetryTimes);
    }

    @Override
    public void rename(final String src, final String dst) throws IOException {
        RpcClientUtils.retryableRpcCall(() -> {
            MetaServerProto.RenameRequest req =
                MetaServerProto.RenameRequest.newBuilder().setSrc(src).setDst(dst).build();
            stub.rename(ProtonRpcController.DEFAULT, req);
            return null;
        }, maxRetryTimes);
    }

    @Override
    public void close() throws IOException {
        // The stub depends on this client, so no RPC method is expected to work after close.
        CommonUtils.runQuietly(client::close);
    }
}
