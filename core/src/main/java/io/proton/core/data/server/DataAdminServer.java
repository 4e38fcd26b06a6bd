/*
 * Runs an RPC server on the given address and port that exposes the supplied master service under
 * the name "master". Stopping shuts down the server and then closes the master service.
 */
package io.proton.core.data.server;

import io.proton.common.conf.Conf;
import io.proton.common.util.CommonUtils;
import io.proton.core.ipc.AbstractService;
import io.proton.core.ipc.server.NettyRpcServer;
import io.proton.core.ipc.server.RpcServer;
import io.proton.core.meta.server.MasterService;
import io.proton.shaded.com.google.common.collect.ImmutableMap;
import io.proton.shaded.com.google.protobuf.BlockingService;
import io.proton.shaded.proto.generated.MasterProto;

import java.net.InetAddress;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataAdminServer extends AbstractService {

    private static final Logger LOG = LoggerFactory.getLogger(DataAdminServer.class);

    private final Conf conf;

    private final InetAddress bindAddr;

    private final int port;

    private final MasterService masterService;

    private RpcServer rpcServer;

    public DataAdminServer(
            Conf conf, InetAddress bindAddr, int port, MasterService masterService) {
        this.conf = conf;
        this.bindAddr = bindAddr;
        this.port = port;
        this.masterService = masterService;
    }

    /**
     * The server is built here rather than in the constructor, so rpcServer stays null until
     * start; any failure, including from registration or start, is rethrown as a RuntimeException.
     */
    public void doStart() {
        try {
            Map<String, BlockingService> serviceMap = ImmutableMap.of(
                    "master", MasterProto.MasterService.newReflectiveBlockingService(masterService));

            rpcServer = new NettyRpcServer(bindAddr, port, conf);
            for (Map.Entry<String, BlockingService> e : serviceMap.entrySet()) {
                rpcServer.registerService(e.getKey(), e.getValue());
            }
            rpcServer.start();

            LOG.info("Started data admin server successfully.");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected void doStop() {
        // The null check covers a stop before start or after the server could not be built.
        if (rpcServer != null) {
            // The cast relies on the server built in doStart being an AbstractService.
            CommonUtils.runQuietly(((AbstractService) rpcServer)::stop);
        }

        // Runs even if stopping the server failed, since both calls run quietly.
        CommonUtils.runQuietly(masterService::close);
    }
}
