/*
 * Runs a DataIpcServer on a free loopback port, over a BlockIO built from a BackendFSPool, and
 * talks to it through a blocking protobuf stub. The test writes a 50,000-byte file and asks for a
 * 10-byte range of its first block. It then polls cachedRanges until the background fill shows,
 * and evicts and unpins that block. The stub and checksum fields are set by the test so that the
 * cachedRanges helper can reuse them.
 */
package io.proton.core.data.server;

import static io.proton.core.data.DataFixture.SRC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import io.proton.common.conf.Conf;
import io.proton.common.util.Endpoint;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.data.DataFixture;
import io.proton.core.data.io.BlockIO;
import io.proton.core.data.io.BlockIOFactory;
import io.proton.core.ipc.ProtonRpcController;
import io.proton.core.ipc.client.RpcClient;
import io.proton.shaded.com.google.protobuf.ByteString;
import io.proton.shaded.com.google.protobuf.ServiceException;
import io.proton.shaded.proto.generated.BaseProto;
import io.proton.shaded.proto.generated.DataServerProto;
import io.proton.shaded.proto.generated.DataServerProto.CacheBlockRequest;
import io.proton.shaded.proto.generated.DataServerProto.CachedRangesRequest;
import io.proton.shaded.proto.generated.DataServerProto.EvictBlockRequest;
import io.proton.shaded.proto.generated.DataServerProto.UnpinBlockRequest;

import java.net.InetAddress;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The "data" service of a data server's IPC port, over a disk cache filled from the backend.
 */
public class DataServiceTest {
    /**
     * The first block covers bytes 0 to 29,999 of the 50,000-byte file, and a block offset of
     * 30,000 names the second block.
     */
    private static final int BLOCK_LEN = 30_000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DataServerProto.DataService.BlockingInterface stub;
    private ByteString checksum;

    @Test
    public void cachesEvictsAndUnpinsBlocks() throws Exception {
        Conf conf = DataFixture.conf(tmp.getRoot());
        checksum = ByteString.copyFrom(DataFixture.writeFile(conf, DataFixture.randomBytes(50_000)));
        int port = DataFixture.freePort();
        BackendFSPool pool = new BackendFSPool(conf);
        BlockIO blockIO = BlockIOFactory.create(pool, conf);
        DataIpcServer server = new DataIpcServer(conf, blockIO, InetAddress.getLoopbackAddress(), port);
        server.start();
        // The client is created for the data service name and closed by try-with-resources before
        // the server and the pool are shut down.
        try (RpcClient client = new RpcClient(DataService.SERVICE_NAME, conf, 1)) {
            stub = DataServerProto.DataService.newBlockingStub(
                client.createRpcChannel(Endpoint.of("127.0.0.1", port)));

            assertEquals(List.of(), cachedRanges(0));
            // Only bytes 100 to 109 are requested, yet the check below expects the range 0 to
            // 30,000, so the server fills the block as a whole.
            stub.asyncCacheBlock(ProtonRpcController.DEFAULT, CacheBlockRequest.newBuilder()
                .setSrc(SRC).setFileChecksum(checksum).setBlockNumBytes(BLOCK_LEN)
                .setRange(BaseProto.Range.newBuilder().setOff(100).setLen(10)).build());
            // The fill runs in the background; the whole block is cached once it is done.
            for (int i = 0; i < 300 && cachedRanges(0).isEmpty(); i++) {
                // Polls every 100 ms for up to 300 rounds, about 30 seconds, and stops as soon as
                // any range is reported.
                Thread.sleep(100);
            }
            assertEquals(List.of(BaseProto.Range.newBuilder().setOff(0).setLen(BLOCK_LEN).build()),
                cachedRanges(0));
            // A block offset of BLOCK_LEN names the second block, which nothing has cached.
            assertEquals(List.of(), cachedRanges(BLOCK_LEN));

            stub.evictBlock(ProtonRpcController.DEFAULT, EvictBlockRequest.newBuilder()
                .setSrc(SRC).setFileChecksum(checksum).setBlockNumBytes(BLOCK_LEN).build());
            // No polling is needed here: the ranges are expected to be empty as soon as evictBlock
            // returns.
            assertEquals(List.of(), cachedRanges(0));
            // Unpinning a block that was just evicted still gets a non-null response.
            assertNotNull(stub.unpinBlock(ProtonRpcController.DEFAULT, UnpinBlockRequest.newBuilder()
                .setSrc(SRC).setFileChecksum(checksum).setBlockNumBytes(BLOCK_LEN).build()));
        } finally {
            // Shutdown runs server, then blockIO, then pool, the reverse of the order in which
            // they were built.
            server.stop();
            blockIO.close();
            pool.close();
        }
    }

    /**
     * Asks which parts of the block starting at blockOffset are cached, using the stub and
     * checksum that the test set.
     */
    private List<BaseProto.Range> cachedRanges(long blockOffset) throws ServiceException {
        return stub.cachedRanges(ProtonRpcController.DEFAULT, CachedRangesRequest.newBuilder()
            .setSrc(SRC).setFileChecksum(checksum).setBlockOffsetInFile(blockOffset)
            .setBlockNumBytes(BLOCK_LEN).build()).getRangesList();
    }
}
