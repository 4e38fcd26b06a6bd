/*
 * Wires a data server's heartbeat end to end over two loopback RPC servers. The first serves a
 * MetaAdminService over a KVStorageIdStore, the second serves a MasterService as "master", and a
 * MasterClient points at the second. Heartbeat.doHeartbeat sends through that client, and the
 * tests read the outcome from metaAdmin's data server group. MasterService answers only after
 * onMasterChanged names its own address "self:1"; before that, registration throws IOException.
 * Each beat uses a new Heartbeat, and the tests expect the same id again on the next one.
 */
package io.proton.core.meta.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import io.proton.cache.CacheStat;
import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.Endpoint;
import io.proton.core.data.client.MasterClient;
import io.proton.core.data.heartbeat.Heartbeat;
import io.proton.core.data.server.DSMeta;
import io.proton.core.ipc.server.NettyRpcServer;
import io.proton.core.kv.KVStore;
import io.proton.core.kv.KVStoreFactory;
import io.proton.core.kv.KVStoreOpts;
import io.proton.core.kv.mem.MemKVStore;
import io.proton.core.meta.store.KVStorageIdStore;
import io.proton.core.meta.store.PackUtil;
import io.proton.shaded.com.google.protobuf.BlockingService;
import io.proton.shaded.proto.generated.MasterProto;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A data server's heartbeat through MasterClient, the "master" service and "meta-admin".
 */
public class MasterServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Conf conf = new Conf();
    private final Endpoint dataEndpoint = Endpoint.of("127.0.0.1", 9600);
    private MetaAdminService metaAdmin;
    private NettyRpcServer metaServer;
    private MasterService masterService;
    private NettyRpcServer adminServer;
    private MasterClient masterClient;

    @Before
    public void setUp() throws Exception {
        KVStore kv = KVStoreFactory.create(KVStoreOpts.builder().implClass(MemKVStore.class.getName()).build(), conf);
        KVStorageIdStore store = new KVStorageIdStore(kv);
        store.initialize(conf);
        metaAdmin = new MetaAdminService(conf, store);
        metaServer = serve(metaAdmin.name(), metaAdmin.blockingService());
        // The meta server address goes into conf before MasterService and MasterClient are built
        // from that same Conf.
        conf.set(ConfKeys.META_SERVER_ADDRESSES,
            Collections.singletonList("127.0.0.1:" + metaServer.address().getPort()));
        // The data server's meta directory is the temporary folder, where the second test plants a
        // dataserver.meta file.
        conf.set(ConfKeys.DATA_SERVER_META_DIR, tmp.getRoot().getPath());

        // "self:1" is this service's own address, so later onMasterChanged("self:1") calls make it
        // the master.
        masterService = new MasterService(conf, "self:1", kv);
        adminServer = serve("master", MasterProto.MasterService.newReflectiveBlockingService(masterService));
        masterClient = new MasterClient(conf);
        // The client gets the master's address directly, with no selector involved.
        masterClient.onMasterChanged("127.0.0.1:" + adminServer.address().getPort());
    }

    @After
    public void tearDown() throws Exception {
        masterClient.close();
        adminServer.stop();
        masterService.close();
        metaServer.stop();
        metaAdmin.close();
    }

    @Test
    public void beatsReachTheMetaServerAndTheIdSurvivesARestart() {
        // No onMasterChanged call has named "self:1" yet, so the service does not act as master
        // and registration fails.
        assertThrows(IOException.class, () -> masterClient.registerDataServer(dataEndpoint));
        masterService.onMasterChanged("self:1");

        long id = beat().getDsId();
        assertEquals(DataServerState.OK, metaAdmin.dataServerGroup().find(id).state());
        assertEquals(dataEndpoint, metaAdmin.dataServerGroup().find(id).endpoint());
        assertEquals(id, beat().getDsId());
    }

    @Test
    public void sessionTimeoutMakesTheDataServerRegisterAgain() throws Exception {
        masterService.onMasterChanged("self:1");
        // A meta file with id 99, which the meta server never issued, stands for a data server
        // whose session is gone; the beat must register again, get a new id, and keep it on the
        // next beat.
        Files.write(tmp.getRoot().toPath().resolve("dataserver.meta"), PackUtil.packDSMeta(new DSMeta(99)));

        long id = beat().getDsId();
        assertNotEquals(99, id);
        assertEquals(id, beat().getDsId());
        assertEquals(DataServerState.OK, metaAdmin.dataServerGroup().find(id).state());
    }

    /**
     * One beat of a freshly started data server.
     */
    private DSMeta beat() {
        // A fresh Heartbeat per call means a repeated id shows it survives a restart of the data
        // server side; stop follows a single doHeartbeat.
        Heartbeat heartbeat = new Heartbeat(conf, dataEndpoint, masterClient, () -> new CacheStat("cache", 100, 10));
        heartbeat.doHeartbeat();
        heartbeat.stop();
        return heartbeat.dsMeta();
    }

    /**
     * Port 0 lets each server take any free loopback port.
     */
    private NettyRpcServer serve(String name, BlockingService service) {
        NettyRpcServer server = new NettyRpcServer(InetAddress.getLoopbackAddress(), 0, conf);
        server.registerService(name, service);
        server.start();
        return server;
    }
}
