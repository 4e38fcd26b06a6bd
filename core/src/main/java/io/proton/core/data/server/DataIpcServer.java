/*
 * Runs an RPC server on the given address and port that exposes a DataService, built over the
 * given BlockIO, under DataService.SERVICE_NAME. Stopping shuts down the server and then closes
 * the DataService.
 */
package io.proton.core.data.server;

import io.proton.common.conf.Conf;
import io.proton.common.util.CommonUtils;
import io.proton.core.data.io.BlockIO;
import io.proton.core.ipc.AbstractService;
import io.proton.core.ipc.server.NettyRpcServer;
import io.proton.core.ipc.server.RpcServer;
import io.proton.shaded.com.google.common.collect.ImmutableMap;
import io.proton.shaded.com.google.protobuf.BlockingService;
import io.proton.shaded.proto.generated.DataServerProto;

import java.net.InetAddress;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataIpcServer extends AbstractService {

    private static final Logger LOG = LoggerFactory.getLogger(DataIpcServer.class);

    private final Conf conf;

    private final InetAddress bindAddr;

    private final int port;

    private final DataService dataService;

    private RpcServer rpcServer;

    public DataIpcServer(
            Conf conf, BlockIO blockIO, InetAddress bindAddr, int port) {
        this.conf = conf;
        this.bindAddr = bindAddr;
        this.port = port;
        // This class creates the DataService and closes it in doStop; the BlockIO itself is not
        // closed here.
        this.dataService = new DataService(blockIO);
    }

    public void doStart() {
        try {
            Map<String, BlockingService> serviceMap = ImmutableMap.of(
                    DataService.SERVICE_NAME, DataServerProto.DataService.newReflectiveBlockingService(dataService));

            // The server is created in doStart, so rpcServer is null until start succeeds this
            // far.
            rpcServer = new NettyRpcServer(bindAddr, port, conf);
            for (Map.Entry<String, BlockingService> e : serviceMap.entrySet()) {
                rpcServer.registerService(e.getKey(), e.getValue());
            }
            rpcServer.start();

            LOG.info("Started data ipc server successfully.");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected void doStop() {
        // The null check covers a stop before start or after a failed build.
        if (rpcServer != null) {
            CommonUtils.runQuietly(((AbstractService) rpcServer)::stop);
        }

        // Runs even if stopping the server failed, since both calls run quietly.
        CommonUtils.runQuietly(dataService::close);
    }
}
