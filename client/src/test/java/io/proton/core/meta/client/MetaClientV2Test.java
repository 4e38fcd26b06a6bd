package io.proton.core.meta.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.conf.NsConfKeys;
import io.proton.common.util.Endpoint;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.bfs.FSOutputStream;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.FileStatus;
import io.proton.core.error.MetaCode;
import io.proton.core.error.MetaException;
import io.proton.core.ipc.ProtonRpcController;
import io.proton.core.ipc.client.RpcClient;
import io.proton.core.main.MetaServer;
import io.proton.shaded.proto.generated.BaseProto;
import io.proton.shaded.proto.generated.MetaServerProto;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The meta-v2 jobs through MetaClientV2, against a MetaServer on loopback over the local-directory
 * object store. Notifications are synchronous, so the meta server has them when a call returns.
 */
public class MetaClientV2Test {
    /**
     * Matches the ".oss.strong" key suffix below; every write goes to this namespace's backend.
     */
    private static final String NS = "oss://strong";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Conf conf;
    private static MetaServer server;
    private static BackendFSPool bfsPool;
    private static MetaClientV2 client;
    private static long dsId;

    @BeforeClass
    public static void setUp() throws Exception {
        // The 1024-byte block size is set only for strong; the weak namespace exists only to be
        // rejected with INCOMPATIBLE_CONSISTENCY.
        conf = MetaServerFixture.conf(tmp.newFolder().getPath())
            .set(ConfKeys.CLIENT_V2_ASYNC_NOTIFIER_ENABLED, false)
            .set(NsConfKeys.NS_CONSISTENCY.key() + ".oss.strong", "STRONG")
            .set(NsConfKeys.NS_CONSISTENCY.key() + ".oss.weak", "WEAK")
            .set(NsConfKeys.NS_BLOCK_SIZE.key() + ".oss.strong", "1024");
        int port = conf.get(ConfKeys.META_SERVER_PORT);
        server = MetaServer.create(conf);
        server.start();
        bfsPool = new BackendFSPool(conf);
        // The client is bound to one backend FS, so every path it handles must be under NS.
        client = new MetaClientV2(conf, bfsPool.getOrCreate(NS));

        // A single registration and beat give the cluster one data server with capacity. The admin
        // client is closed right away, because no test calls the admin service.
        RpcClient adminClient = new RpcClient("meta-admin", conf, 1);
        MetaServerProto.MetaAdminService.BlockingInterface admin = MetaServerProto.MetaAdminService.newBlockingStub(
            adminClient.createRpcChannel(Endpoint.of("127.0.0.1", port)));
        dsId = admin.registerDataServer(ProtonRpcController.DEFAULT,
            MetaServerProto.RegisterDataServerRequest.newBuilder().setHost("127.0.0.1").setPort(9601).build()).getId();
        admin.heartbeat(ProtonRpcController.DEFAULT, MetaServerProto.HeartbeatRequest.newBuilder()
            .setId(dsId).setHost("127.0.0.1").setPort(9601)
            .setCacheStat(BaseProto.CacheStat.newBuilder().setName("disk").setTotalBytes(1L << 30))
            .build());
        adminClient.close();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The client closes first so its notifier pool is drained while the server is still up.
        client.close();
        bfsPool.close();
        server.stop();
    }

    @Test
    public void testStatusListAndBlocks() throws Exception {
        assertTrue(client.mkdirs(NS + "/a/b", 755));
        assertTrue(client.getFileStatus(NS + "/a/b").isDir());
        byte[] checksum = write("/a/b/f", 2500, (byte) 0);
        FileStatus status = client.getFileStatus(NS + "/a/b/f");
        assertEquals(2500, status.length());
        assertArrayEquals(checksum, status.checksum());
        List<String> listed = new ArrayList<>();
        client.list(NS + "/a/b").forEachRemaining(s -> listed.add(s.src()));
        assertEquals(Collections.singletonList(NS + "/a/b/f"), listed);

        // A length of -1 covers the whole file: 2500 bytes over 1024-byte blocks gives offsets 0,
        // 1024 and 2048.
        List<BlockInfo> blocks = client.getBlocks(NS + "/a/b/f", 0, -1);
        assertEquals(Arrays.asList(0L, 1024L, 2048L), blocks.stream().map(BlockInfo::offset).collect(Collectors.toList()));
        for (BlockInfo block : blocks) {
            assertEquals(dsId, block.locations()[0].id());
            assertEquals(9601, block.locations()[0].port());
        }
        // The same assignment until the backend file changes.
        assertEquals(ids(blocks), ids(client.getBlocks(NS + "/a/b/f", 0, -1)));
        write("/a/b/f", 2500, (byte) 1);
        List<Long> fresh = ids(client.getBlocks(NS + "/a/b/f", 0, -1));
        assertFalse(fresh.stream().anyMatch(ids(blocks)::contains));

        assertThrows(UnsupportedOperationException.class, () -> client.loadFile(NS + "/a/b/f", 644, false, checksum, 2500));
        assertThrows(UnsupportedOperationException.class, () -> client.loadDirs(NS + "/a", 755, false));
        // A namespace configured weak belongs to meta-v1.
        IOException e = assertThrows(IOException.class, () -> client.getBlocks("oss://weak/f", 0, -1));
        // The server's MetaException arrives as the cause of the IOException.
        assertEquals(MetaCode.INCOMPATIBLE_CONSISTENCY, ((MetaException) e.getCause()).code());
    }

    @Test
    public void testRenameAndDeleteMoveOrDropKeys() throws Exception {
        write("/r/f", 100, (byte) 0);
        List<Long> ids = ids(client.getBlocks(NS + "/r/f", 0, -1));

        client.rename(NS + "/r/f", NS + "/r/g");
        // The rename notification moves the key, so the new path returns the same block ids.
        assertEquals(ids, ids(client.getBlocks(NS + "/r/g", 0, -1)));
        // getBlocks asks the meta server, which no longer knows the old path.
        assertThrows(FileNotFoundException.class, () -> client.getBlocks(NS + "/r/f", 0, -1));
        // A directory rename carries the keys of the files under it.
        client.rename(NS + "/r", NS + "/s");
        assertEquals(ids, ids(client.getBlocks(NS + "/s/g", 0, -1)));
        // Into an existing directory, under the source's name.
        client.mkdirs(NS + "/into", 755);
        client.rename(NS + "/s", NS + "/into");
        assertEquals(ids, ids(client.getBlocks(NS + "/into/s/g", 0, -1)));

        // Had the key survived, the same content would get the same blocks back.
        client.delete(NS + "/into/s/g", false);
        write("/into/s/g", 100, (byte) 0);
        List<Long> recreated = ids(client.getBlocks(NS + "/into/s/g", 0, -1));
        // The file delete dropped the key, so identical content gets new ids.
        assertNotEquals(ids, recreated);
        client.delete(NS + "/into", true);
        write("/into/s/g", 100, (byte) 0);
        // A recursive delete also drops the keys of files under the directory.
        assertNotEquals(recreated, ids(client.getBlocks(NS + "/into/s/g", 0, -1)));
    }

    @Test
    public void closeSendsQueuedNotifications() throws Exception {
        write("/q/f", 100, (byte) 0);
        List<Long> ids = ids(client.getBlocks(NS + "/q/f", 0, -1));
        // The second client shares the backend FS of the first, but its rename only queues the
        // notification.
        MetaClientV2 async = new MetaClientV2(conf.copy().set(ConfKeys.CLIENT_V2_ASYNC_NOTIFIER_ENABLED, true),
            bfsPool.getOrCreate(NS));
        async.rename(NS + "/q/f", NS + "/q/g");
        // close waits for the queue to drain, so the shared synchronous client sees the ids under
        // /q/g afterwards.
        async.close();
        assertEquals(ids, ids(client.getBlocks(NS + "/q/g", 0, -1)));
    }

    /**
     * Writes the file in the backend and commits it there through the client.
     */
    private static byte[] write(String path, int length, byte fill) throws IOException {
        FSOutputStream out = bfsPool.getOrCreate(NS).create(path, true, false);
        byte[] data = new byte[length];
        // The fill byte lets a test change content while keeping the length.
        Arrays.fill(data, fill);
        out.write(data);
        out.close();
        client.commitFile(NS + path, 644, true, out.commitData(), length);
        // In MetaClientV2 the status comes from the backend, so this checksum reflects the bytes
        // just committed.
        return client.getFileStatus(NS + path).checksum();
    }

    private static List<Long> ids(List<BlockInfo> blocks) {
        // Keeps the order getBlocks returned, so two lists compare equal only with the same ids in
        // the same order.
        return blocks.stream().map(BlockInfo::blockId).collect(Collectors.toList());
    }
}
