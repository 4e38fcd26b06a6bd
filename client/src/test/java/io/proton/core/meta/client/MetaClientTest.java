/*
 * Starts one MetaServer on loopback with an in-memory KV store and drives MetaClient and the admin
 * stub against it. The tests cover commit, status and block placement, paged listing, rename and
 * delete, loading files written straight to the backend, and expiry of a data server that stops
 * beating. All fields are static and shared by every test: one server, one client, one backend FS
 * and data server ds1, which a background task keeps beating every 200 ms for the whole class. The
 * tests share one bucket, so each works under its own top-level directory (/a, /l, /ld, /exp and
 * so on).
 */
package io.proton.core.meta.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.conf.NsConfKeys;
import io.proton.common.object.exceptions.SessionTimeoutException;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Endpoint;
import io.proton.common.util.ThreadPools;
import io.proton.core.bfs.BackendFS;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.bfs.FSOutputStream;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.FileStatus;
import io.proton.core.error.MetaCode;
import io.proton.core.error.MetaException;
import io.proton.core.ipc.ProtonRpcController;
import io.proton.core.ipc.client.RpcClient;
import io.proton.core.main.MetaServer;
import io.proton.shaded.com.google.protobuf.ServiceException;
import io.proton.shaded.proto.generated.BaseProto;
import io.proton.shaded.proto.generated.MetaServerProto;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The meta-v1 and meta-admin jobs through MetaClient and the admin stub, against a MetaServer on
 * loopback over the local-directory object store.
 */
public class MetaClientTest {
    /**
     * Paths given to the client carry this prefix, while bfs takes bucket-relative paths such as
     * "/l/e3". The per-namespace keys in setUp are spelled with the same scheme and bucket.
     */
    private static final String NS = "oss://bucket";

    /**
     * One folder tree for the whole class; setUp's newFolder becomes the object store root.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static MetaServer server;
    private static MetaClient client;
    private static BackendFSPool bfsPool;
    private static BackendFS bfs;
    private static RpcClient adminClient;
    private static MetaServerProto.MetaAdminService.BlockingInterface admin;
    private static ScheduledExecutorService beats;
    /**
     * Id the admin service assigned to the data server registered on port 9601.
     */
    private static long ds1;

    @BeforeClass
    public static void setUp() throws Exception {
        // BATCH_LIST_SIZE 2 makes the five-file listing come back in three pages. The short
        // data-server timeouts and the 100 ms check interval let the expiry test see a server
        // expire and be dropped within its waits. The 1024-byte block size makes a 2500-byte file
        // span three blocks.
        Conf conf = MetaServerFixture.conf(tmp.newFolder().getPath())
            .set(ConfKeys.BATCH_LIST_SIZE, 2)
            .set(ConfKeys.DATA_SERVER_EXPIRED_TIMEOUT, 2000L)
            .set(ConfKeys.DATA_SERVER_MAX_SESSION_TIMEOUT, 3000L)
            .set(ConfKeys.DATA_SERVER_CHECK_EXPIRE_INTERVAL, 100L)
            .set(ConfKeys.DATA_ENTRANCE_DENY_LIST.format("oss", "bucket"), Collections.singletonList("/deny"))
            .set(NsConfKeys.NS_BLOCK_SIZE.key() + ".oss.bucket", "1024");
        // Read before the server starts so the admin stub can reach the same port.
        int port = conf.get(ConfKeys.META_SERVER_PORT);
        server = MetaServer.create(conf);
        server.start();
        client = new MetaClient(conf);
        bfsPool = new BackendFSPool(conf);
        bfs = bfsPool.getOrCreate(NS);
        adminClient = new RpcClient("meta-admin", conf, 1);
        admin = MetaServerProto.MetaAdminService.newBlockingStub(
            adminClient.createRpcChannel(Endpoint.of("127.0.0.1", port)));

        // The first beat is sent at once, so ds1 reports capacity before any test commits a file.
        ds1 = register(9601);
        beat(ds1, 9601, 1L << 30);
        beats = ThreadPools.newScheduleWorkerPool("test-beats", 1);
        // runQuietly keeps a failed beat from throwing out of the task; an exception would stop
        // the fixed-rate schedule, and ds1 would then expire.
        beats.scheduleAtFixedRate(() -> CommonUtils.runQuietly(() -> beat(ds1, 9601, 1L << 30)),
            200, 200, TimeUnit.MILLISECONDS);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Beats stop first, so none is sent through the admin client after it is closed.
        beats.shutdownNow();
        adminClient.close();
        client.close();
        bfsPool.close();
        server.stop();
    }

    @Test
    public void testCommitStatusBlocks() throws Exception {
        // The mode is passed as the plain int 755 and read back unchanged.
        assertTrue(client.mkdirs(NS + "/a/b", 755));
        FileStatus dir = client.getFileStatus(NS + "/a/b");
        assertTrue(dir.isDir());
        assertEquals(755, dir.mode());

        // commit returns the backend's checksum, which the meta server must report unchanged
        // through openFile.
        byte[] checksum = commit("/a/b/f", 2500);
        assertEquals(2500, client.getFileStatus(NS + "/a/b/f").length());
        FileStatus opened = client.openFile(NS + "/a/b/f");
        assertEquals(2500, opened.length());
        assertArrayEquals(checksum, opened.checksum());

        // Bytes 1000..2099 lie in the blocks at 0, 1024 and 2048; the last one holds 452 bytes.
        List<BlockInfo> blocks = client.getBlocks(NS + "/a/b/f", 1000, 1100);
        assertEquals(Arrays.asList(0L, 1024L, 2048L), blocks.stream().map(BlockInfo::offset).collect(Collectors.toList()));
        assertEquals(452, blocks.get(2).numBytes());
        // ds1 is the only data server still listed here, since the expiry test waits until ds2 has
        // been dropped, so every block is placed on it.
        for (BlockInfo block : blocks) {
            assertEquals(1, block.locations().length);
            assertEquals(ds1, block.locations()[0].id());
            assertEquals(9601, block.locations()[0].port());
        }

        // Blocks of a denied path are not cached anywhere.
        commit("/deny/f", 100);
        // 100 bytes fit in one 1024-byte block, so get(0) is the whole file.
        assertEquals(0, client.getBlocks(NS + "/deny/f", 0, 100).get(0).locations().length);

        assertThrows(FileNotFoundException.class, () -> client.getFileStatus(NS + "/a/missing"));
        // A file cannot be committed under a file.
        IOException e = assertThrows(IOException.class, () -> commit("/g", "/a/b/f/g", 10));
        // The client wraps the server's MetaException as the cause of the IOException it throws.
        assertEquals(MetaCode.PARENT_NOT_DIR, ((MetaException) e.getCause()).code());
    }

    @Test
    public void testListRenameDelete() throws Exception {
        // Five 10-byte files, f0 to f4, all in one directory.
        for (int i = 0; i < 5; i++) {
            commit("/l/f" + i, 10);
        }
        // Three pages of BATCH_LIST_SIZE 2, each asked for with the marker of the last.
        assertEquals(Arrays.asList("f0", "f1", "f2", "f3", "f4"), list("/l"));

        // Two paths under one parent: the locks on both links are taken in path order.
        client.rename(NS + "/l/f3", NS + "/l/e3");
        // Entries come back sorted by name, so e3 now lists first.
        assertEquals(Arrays.asList("e3", "f0", "f1", "f2", "f4"), list("/l"));
        assertThrows(FileNotFoundException.class, () -> client.getFileStatus(NS + "/l/f3"));
        // The backend holds the data under the new name, not only the meta entry.
        assertEquals(10, bfs.getFileStatus("/l/e3").length());

        // A directory rename to a missing dst takes the dst name itself.
        client.rename(NS + "/l", NS + "/m");
        client.mkdirs(NS + "/into", 755);
        client.rename(NS + "/m", NS + "/into");
        // /into already exists, so /m moves under it and keeps its own name.
        assertEquals(Arrays.asList("e3", "f0", "f1", "f2", "f4"), list("/into/m"));

        // A non-recursive delete of a non-empty directory fails.
        assertThrows(IOException.class, () -> client.delete(NS + "/into/m", false));
        client.delete(NS + "/into/m/f0", false);
        client.delete(NS + "/into", true);
        assertThrows(FileNotFoundException.class, () -> client.getFileStatus(NS + "/into/m/f1"));
    }

    @Test
    public void testLoadAndSync() throws Exception {
        put("/ld/d/f", 100);
        // With createParent true, /ld is brought into the meta server along with /ld/d.
        assertTrue(client.loadDirs(NS + "/ld/d", 755, true).isDir());
        FileStatus backend = bfs.getFileStatus("/ld/d/f");
        // Checksum and length come from the backend, so the loaded entry matches the bytes that
        // put wrote; mode 644 is then read back.
        FileStatus loaded = client.loadFile(NS + "/ld/d/f", 644, false, backend.checksum(), backend.length());
        assertEquals(100, loaded.length());
        assertEquals(644, client.getFileStatus(NS + "/ld/d/f").mode());

        // The backend file grows to 300 bytes while the meta server still records 100.
        put("/ld/d/f", 300);
        client.sync(NS + "/ld/d/f");
        assertEquals(300, client.getFileStatus(NS + "/ld/d/f").length());
        // A length of -1 asks for blocks to the end of the file; 300 bytes fit in the single first
        // block.
        assertEquals(300, client.getBlocks(NS + "/ld/d/f", 0, -1).get(0).numBytes());
    }

    @Test
    public void testExpiredServerLosesItsBlocks() throws Exception {
        // ds2 has more room, so the block goes there, then ds2 stops beating.
        long ds2 = register(9602);
        beat(ds2, 9602, 2L << 30);
        commit("/exp/f", 100);
        assertEquals(ds2, client.getBlocks(NS + "/exp/f", 0, 100).get(0).locations()[0].id());
        // Both servers are OK while ds2's single beat is still fresh; states are sorted, so order
        // is fixed.
        assertEquals(Arrays.asList("OK", "OK"), states());

        // Only ds1 keeps beating, so ds2 alone turns EXPIRED.
        waitFor(() -> states().contains("EXPIRED"));
        // Once its session times out it is dropped, and the block is assigned to ds1 again.
        waitFor(() -> client.getBlocks(NS + "/exp/f", 0, 100).get(0).locations()[0].id() == ds1);
        // Only ds1 is left in the cluster view.
        assertEquals(Collections.singletonList("OK"), states());
        // A beat after that tells the data server to register again.
        ServiceException e = assertThrows(ServiceException.class, () -> beat(ds2, 9602, 2L << 30));
        assertTrue(e.getCause() instanceof SessionTimeoutException);
    }

    /**
     * Returns the id the admin service assigns; callers pass it to every later beat.
     */
    private static long register(int port) throws Exception {
        return admin.registerDataServer(ProtonRpcController.DEFAULT,
            MetaServerProto.RegisterDataServerRequest.newBuilder().setHost("127.0.0.1").setPort(port).build()).getId();
    }

    /**
     * Reports one "disk" cache whose totalBytes is the capacity the server compares when placing
     * blocks.
     */
    private static void beat(long id, int port, long totalBytes) throws Exception {
        admin.heartbeat(ProtonRpcController.DEFAULT, MetaServerProto.HeartbeatRequest.newBuilder()
            .setId(id).setHost("127.0.0.1").setPort(port)
            .setCacheStat(BaseProto.CacheStat.newBuilder().setName("disk").setTotalBytes(totalBytes))
            .build());
    }

    /**
     * Names are sorted, so assertions do not depend on the order the server lists servers.
     */
    private static List<String> states() throws Exception {
        return admin.clusterInfo(ProtonRpcController.DEFAULT, MetaServerProto.ClusterInfoRequest.getDefaultInstance())
            .getClusterInfo().getDataServerViewList().stream()
            .map(v -> v.getDataServerState().name()).sorted().collect(Collectors.toList());
    }

    /**
     * Writes a file straight into the bucket, unknown to the meta server.
     */
    private static void put(String path, int length) throws IOException {
        FSOutputStream out = bfs.create(path, true, true);
        out.write(new byte[length]);
        out.close();
    }

    /**
     * Backend and meta paths are the same for every caller but the PARENT_NOT_DIR case.
     */
    private static byte[] commit(String path, int length) throws IOException {
        return commit(path, path, length);
    }

    /**
     * Writes the file at backendPath, then commits it through the meta server as src.
     */
    private static byte[] commit(String backendPath, String src, int length) throws IOException {
        // The stream's commitData is read only after close, then passed to commitFile.
        FSOutputStream out = bfs.create(backendPath, true, false);
        out.write(new byte[length]);
        out.close();
        // The commit data travels to the meta server, which completes the upload.
        client.commitFile(NS + src, 644, true, out.commitData(), length);
        // The checksum is read at src, not backendPath, so it only resolves after a successful
        // commit; the failing case throws earlier.
        return bfs.getFileStatus(src).checksum();
    }

    private static List<String> list(String dir) throws IOException {
        List<String> names = new ArrayList<>();
        client.list(NS + dir).forEachRemaining(s -> names.add(s.src().substring(s.src().lastIndexOf('/') + 1)));
        return names;
    }

    /**
     * Polls every 100 ms for up to 60 s. assertTrue fails the test once the deadline has passed,
     * and an exception from the condition ends the wait at once.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.call()) {
            assertTrue("Timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
    }
}
