package io.proton.core.meta.server;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.core.data.topology.MasterCallback;
import io.proton.core.ipc.ProtonRpcController;
import io.proton.core.ipc.client.RpcClient;
import io.proton.core.kv.KVStore;
import io.proton.core.util.RpcClientUtils;
import io.proton.shaded.com.google.protobuf.RpcController;
import io.proton.shaded.com.google.protobuf.ServiceException;
import io.proton.shaded.proto.generated.MasterProto;
import io.proton.shaded.proto.generated.MetaServerProto;

import java.io.Closeable;
import java.io.IOException;

/**
 * The data servers' "master" service. On the elected master it passes each registration and
 * heartbeat on to the meta server's "meta-admin" and returns its answer, or its error as the same
 * type (a SessionTimeoutException tells the data server to register again). Elsewhere it refuses.
 */
public class MasterService implements MasterProto.MasterService.BlockingInterface, MasterCallback, Closeable {

    private final String selfHost;
    private final RpcClient rpcClient;
    private final MetaServerProto.MetaAdminService.BlockingInterface metaAdmin;
    private volatile boolean master;

    /**
     * The cluster KV is the one the master is elected on; the selector reports the result here.
     */
    public MasterService(Conf conf, String selfHost, KVStore clusterKv) {
        this.selfHost = selfHost;
        this.rpcClient = new RpcClient("meta-admin", conf,
            conf.get(ConfKeys.RPC_CLIENT_META_ADMIN_NETTY_EVENT_LOOP_NUM));
        this.metaAdmin = RpcClientUtils.createMetaStub(conf,
            ep -> MetaServerProto.MetaAdminService.newBlockingStub(rpcClient.createRpcChannel(ep)));
    }

    @Override
    public MasterProto.HeartbeatResponse heartbeat(
        RpcController controller, MasterProto.HeartbeatRequest request) throws ServiceException {
        checkMaster();
        metaAdmin.heartbeat(ProtonRpcController.DEFAULT, MetaServerProto.HeartbeatRequest.newBuilder()
            .setHost(request.getHost())
            .setPort(request.getPort())
            .setId(request.getId())
            .setCacheStat(request.getCacheStat())
            .build());
        return MasterProto.HeartbeatResponse.getDefaultInstance();
    }

    @Override
    public MasterProto.RegisterDataServerResponse registerDataServer(
        RpcController controller, MasterProto.RegisterDataServerRequest request) throws ServiceException {
        checkMaster();
        MetaServerProto.RegisterDataServerResponse response = metaAdmin.registerDataServer(
            ProtonRpcController.DEFAULT, MetaServerProto.RegisterDataServerRequest.newBuilder()
                .setHost(request.getHost())
                .setPort(request.getPort())
                .build());
        return MasterProto.RegisterDataServerResponse.newBuilder().setId(response.getId()).build();
    }

    private void checkMaster() throws ServiceException {
        if (!master) {
            throw new ServiceException(new IOException(selfHost + " is not the master"));
        }
    }

    @Override
    public void onMasterChanged(String host) {
        this.master = selfHost.equals(host);
    }

    @Override
    public void close() throws IOException {
        rpcClient.close();
    }
}
