/*
 * Builds the block transfer service in dependency order: a backend file system pool, a BlockIO
 * over that pool, and a SocketListener serving that BlockIO. It also registers metric sources for
 * live transfer threads, block cache statistics and data transfer metrics. doStart runs the
 * listener on a daemon thread whose uncaught error ends the process. doStop stops the listener and
 * then closes the BlockIO and the pool, the reverse of construction order.
 */
package io.proton.core.data.server;

import io.proton.common.conf.Conf;
import io.proton.common.metric.MetricHub;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.ThreadPools;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.data.io.BlockIO;
import io.proton.core.data.io.BlockIOFactory;
import io.proton.core.ipc.AbstractService;
import io.proton.core.metric.DataTransferMetrics;
import io.proton.core.metric.TransferServerMetrics;
import io.proton.core.metric.source.CacheStatSource;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service responsible for transferring blocks, runs a {@link SocketListener}.
 */
public class TransferServer extends AbstractService {
    private static final Logger LOG = LoggerFactory.getLogger(TransferServer.class);

    private static final String LISTENER_NAME = "TransferServer-Listener";

    // Initialization Order: backendFSPool -> blockIO -> socketListener
    private final BackendFSPool backendFSPool;
    private final BlockIO blockIO;
    private final SocketListener listener;

    private final TransferServerMetrics metrics;

    public TransferServer(Conf conf, InetAddress bindAddr, int port) {
        this.backendFSPool = new BackendFSPool(conf);
        this.blockIO = BlockIOFactory.create(backendFSPool, conf);
        this.listener = new SocketListener(conf, blockIO, bindAddr, port);

        this.metrics = new TransferServerMetrics();
        // The gauge reads the listener's live transfer count each time metrics are sampled.
        this.metrics.setTransferThreads(listener::transferThreads);

        MetricHub.addSource(this.metrics);
        MetricHub.addSource(new CacheStatSource("BlockCache", blockIO::cacheStat));
        MetricHub.addSource(DataTransferMetrics.get());
    }

    @Override
    protected void doStart() {
        // If the listener thread dies with an uncaught error, exit the process.
        Thread.UncaughtExceptionHandler handler = (t, e) -> {
            LOG.error("Fatal error in {}, now shutdown the data server.", LISTENER_NAME, e);
            CommonUtils.abnormalExit();
        };

        ThreadPools.newDaemonThread(LISTENER_NAME, listener, handler).start();
    }

    public BlockIO blockIO() {
        return blockIO;
    }

    @Override
    protected void doStop() {
        // Each step runs quietly, so a failure in one still lets the later closes happen.
        CommonUtils.runQuietly(listener::stop);
        CommonUtils.runQuietly(blockIO::close);
        CommonUtils.runQuietly(backendFSPool::close);
    }
}
