/*
 * Runs the ProtonKV client against a ProtonKVService backed by an in-memory store, served over a
 * loopback NettyRpcServer. setUp must start the server before META_SERVER_ADDRESSES can name its
 * port, and only then initialize the client; tearDown closes them in reverse order. The tests
 * cover a scan over many rows, a failed compare-and-set, client thread shutdown, and a service
 * error reaching the caller as KVException.
 */
package io.proton.core.kv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.Bytes;
import io.proton.core.ipc.server.NettyRpcServer;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ProtonKVTest {
    private ProtonKVService service;
    private NettyRpcServer server;
    private ProtonKV kv;

    @Before
    public void setUp() {
        Conf conf = new Conf().set(ConfKeys.META_KV_STORE_IMPL, "io.proton.core.kv.mem.MemKVStore");
        service = new ProtonKVService(conf);
        server = new NettyRpcServer(InetAddress.getLoopbackAddress(), 0, conf);
        server.registerService(service.name(), service.blockingService());
        server.start();
        // The port is known only after start, so the address is added afterwards to the same Conf
        // the client is initialized with.
        conf.set(ConfKeys.META_SERVER_ADDRESSES, Collections.singletonList("127.0.0.1:" + server.address().getPort()));
        kv = new ProtonKV();
        kv.initialize(null, conf);
    }

    @After
    public void tearDown() throws Exception {
        kv.shutdown();
        server.stop();
        service.close();
    }

    @Test
    public void scanPagesThroughMoreRowsThanOneAnswer() {
        Batch batch = new Batch();
        // Zero-padded keys k00000 to k02499 sort in insert order, so the scan can check each key
        // against its running index.
        for (int i = 0; i < 2500; i++) {
            batch.put(Bytes.toBytes(String.format("k%05d", i)), Bytes.toBytes("v" + i));
        }
        kv.writeBatch(batch);

        int rows = 0;
        try (KVIter iter = kv.scan(Scan.builder().build())) {
            while (iter.hasNext()) {
                assertArrayEquals(Bytes.toBytes(String.format("k%05d", rows)), iter.next().key());
                rows++;
            }
        }
        assertEquals(2500, rows);
    }

    @Test
    public void failedCasKeepsTheValue() {
        kv.put(Bytes.toBytes("k"), Bytes.toBytes("v1"));
        // The expected value "other" differs from the stored v1, so cas must return false and
        // leave v1 in place.
        assertFalse(kv.cas(Bytes.toBytes("k"), Bytes.toBytes("other"), Bytes.toBytes("v2")));
        assertArrayEquals(Bytes.toBytes("v1"), kv.get(Bytes.toBytes("k")));
    }

    @Test
    public void shutdownStopsTheClientThreads() throws Exception {
        // Threads are snapshotted before the first call, so only rpc-client-kv threads started by
        // it are checked after shutdown.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        kv.put(Bytes.toBytes("k"), Bytes.toBytes("v"));
        List<Thread> started = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("rpc-client-kv")).collect(Collectors.toList());
        assertFalse(started.isEmpty());
        kv.shutdown();
        for (Thread t : started) {
            t.join(10_000);
            assertFalse(t.getName(), t.isAlive());
        }
    }

    @Test
    public void serviceErrorReachesTheClientAsKVException() {
        // This put names "no-such-cf" as its column family, which the service does not have.
        assertThrows(KVException.class, () -> kv.put(Bytes.toBytes("no-such-cf"), Bytes.toBytes("k"), Bytes.toBytes("v")));
    }
}
