/*
 * Turns data-server RPC requests into BlockIO calls. Each handler rebuilds a BlockKey from the
 * request's source, file checksum bytes, block offset in file and block size, calls the matching
 * BlockIO operation and returns a response. All but cachedRanges return an empty response.
 */
package io.proton.core.data.server;

import io.proton.common.util.Range;
import io.proton.core.data.io.BlockIO;
import io.proton.core.data.io.BlockKey;
import io.proton.shaded.com.google.protobuf.RpcController;
import io.proton.shaded.proto.generated.BaseProto;
import io.proton.shaded.proto.generated.DataServerProto;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

public class DataService implements DataServerProto.DataService.BlockingInterface, Closeable {

    /**
     * Name the IPC server registers this service under.
     */
    public static final String SERVICE_NAME = "data";

    private final BlockIO blockIO;

    public DataService(BlockIO blockIO) {
        this.blockIO = blockIO;
    }

    /**
     * Nothing is released here; the BlockIO passed in is not closed by this class.
     */
    @Override
    public void close() throws IOException {
    }

    public DataServerProto.CacheBlockResponse asyncCacheBlock(
            RpcController controller,
            DataServerProto.CacheBlockRequest request) {
        BlockKey key = BlockKey.of(
                request.getSrc(), request.getFileChecksum().toByteArray(),
                request.getBlockOffsetInFile(), request.getBlockNumBytes());
        Range range = Range.of(request.getRange().getOff(), request.getRange().getLen());
        // Passes blocking as false, so the RPC asks for a non-blocking fill of the block.
        blockIO.cacheBlock(key, range, false);

        return DataServerProto.CacheBlockResponse.newBuilder().build();
    }

    public DataServerProto.EvictBlockResponse evictBlock(
            RpcController controller,
            DataServerProto.EvictBlockRequest request) {
        BlockKey key = BlockKey.of(
                request.getSrc(), request.getFileChecksum().toByteArray(),
                request.getBlockOffsetInFile(), request.getBlockNumBytes());
        // Eviction is by the same key fields, so the request must describe the block as it was
        // cached.
        blockIO.evictBlock(key);

        return DataServerProto.EvictBlockResponse.newBuilder().build();
    }

    public DataServerProto.UnpinBlockResponse unpinBlock(
            RpcController controller,
            DataServerProto.UnpinBlockRequest request) {
        BlockKey key = BlockKey.of(
                request.getSrc(), request.getFileChecksum().toByteArray(),
                request.getBlockOffsetInFile(), request.getBlockNumBytes());
        // Forwards the unpin; what it does depends on the BlockIO given.
        blockIO.unpin(key);

        return DataServerProto.UnpinBlockResponse.newBuilder().build();
    }

    public DataServerProto.CachedRangesResponse cachedRanges(
            RpcController controller,
            DataServerProto.CachedRangesRequest request) {
        BlockKey key = BlockKey.of(
                request.getSrc(), request.getFileChecksum().toByteArray(),
                request.getBlockOffsetInFile(), request.getBlockNumBytes());
        List<Range> ranges = blockIO.cachedRanges(key);

        // Each Range becomes a proto Range with the same off and len; an empty list gives a
        // response with no ranges.
        return DataServerProto.CachedRangesResponse.newBuilder()
                .addAllRanges(ranges.stream().map(t -> BaseProto.Range.newBuilder()
                        .setOff(t.off()).setLen(t.len())
                        .build()).collect(Collectors.toList()))
                .build();
    }
}
