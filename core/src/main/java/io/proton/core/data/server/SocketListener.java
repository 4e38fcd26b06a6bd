/*
 * Accepts TCP connections on one address and port and gives each one to a DataTransfer running on
 * its own daemon thread, while capping how many transfers are live at once. The accept loop
 * reserves a slot in a shared AtomicInteger for each connection. The loop gives the slot back
 * itself if the cap is exceeded or setup fails; otherwise the DataTransfer gives it back when its
 * run ends. stop clears the running flag and interrupts the thread recorded at the start of run.
 */
package io.proton.core.data.server;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.ThreadPools;
import io.proton.core.data.io.BlockIO;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread responsible for listening on a TCP socket.  Creates DataTransfer threads.
 */
public class SocketListener implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(SocketListener.class);

    /**
     * Backlog of pending connections passed to bind.
     */
    private static final int BACK_LOG = 256;

    private final Conf conf;
    private final BlockIO blockIO;
    /**
     * Socket read and write timeouts in milliseconds from config, passed to each SocketPeer.
     */
    private final int sockReadTimeout;
    private final int sockWriteTimeout;
    private final int maxTransferThreads;
    /**
     * Shared with every DataTransfer started here; transferThreads() exposes it as a gauge.
     */
    private final AtomicInteger curTransferThreads;
    private final InetAddress bindAddr;
    private final int port;

    /**
     * Volatile so that a stop call from another thread is seen by the accept loop.
     */
    private volatile boolean running = true;
    /**
     * Set at the start of run; if stop is called before run starts, it only clears the flag.
     */
    private volatile Thread runThread;

    public SocketListener(Conf conf, BlockIO blockIO, InetAddress bindAddr, int port) {
        this.conf = conf;
        this.blockIO = blockIO;
        this.sockReadTimeout = conf.get(ConfKeys.DATA_SERVER_SOCKET_READ_TIMEOUT_MS);
        this.sockWriteTimeout = conf.get(ConfKeys.DATA_SERVER_SOCKET_WRITE_TIMEOUT_MS);
        this.maxTransferThreads = conf.get(ConfKeys.DATA_SERVER_MAX_TRANSFER_THREADS);
        this.curTransferThreads = new AtomicInteger(0);
        this.bindAddr = bindAddr;
        this.port = port;
    }

    /**
     * Opens a listening socket, and accepts incoming DataTransfer connections.
     */
    @Override
    public void run() {
        runThread = Thread.currentThread();
        try (ServerSocketChannel serverChannel = ServerSocketChannel.open()) {
            serverChannel.bind(new InetSocketAddress(bindAddr, port), BACK_LOG);

            LOG.info("{} started on {}:{}",
                SocketListener.class.getSimpleName(), bindAddr, port);

            while (running) {
                SocketChannel socketCh = acceptSocket(serverChannel);
                // Null after an accept failure or an out-of-memory pause; the loop checks running
                // again and retries.
                if (socketCh == null) {
                    continue;
                }

                // Reserve first, then check: with a max of 4 and four transfers live, the fifth
                // increment gives 5 > 4, so it is undone and the socket is closed. Reserving first
                // means concurrent releases can never let more than the max through.
                int curTransferId = curTransferThreads.incrementAndGet();
                if (curTransferId > maxTransferThreads) {
                    LOG.warn("Current transfer threads {} exceed the threshold {}, force close {}",
                        curTransferId, maxTransferThreads, socketCh);
                    curTransferThreads.decrementAndGet();
                    CommonUtils.runQuietly(socketCh::close);
                    continue;
                }

                // A connection that cannot be set up is dropped alone, giving its slot back.
                DataTransfer transfer;
                try {
                    transfer = DataTransfer.create(
                        conf, curTransferThreads, blockIO, socketCh, sockReadTimeout, sockWriteTimeout);
                } catch (IOException e) {
                    LOG.warn("Failed to set up the connection {}, closing it", socketCh, e);
                    curTransferThreads.decrementAndGet();
                    CommonUtils.runQuietly(socketCh::close);
                    continue;
                }
                // The thread name uses the live count at accept time, so names can repeat over
                // time.
                ThreadPools.newDaemonThread("Transfer#" + curTransferId, transfer, null).start();
            }
        } catch (IOException e) {
            // Failure to open or bind the server socket leaves run as an UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }

    public int transferThreads() {
        return curTransferThreads.get();
    }

    public void stop() {
        running = false;
        if (runThread != null) {
            // Interrupting a thread blocked in accept closes the server channel and throws
            // ClosedByInterruptException. acceptSocket turns that into null, and the loop then
            // sees running is false and exits.
            runThread.interrupt();
        }
    }

    private SocketChannel acceptSocket(ServerSocketChannel serverChannel) {
        SocketChannel channel = null;
        try {
            channel = serverChannel.accept();
            // Accepted channels are switched to non-blocking mode with TCP_NODELAY and keepalive
            // enabled before SocketPeer wraps them.
            channel.configureBlocking(false);
            channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
            channel.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
        } catch (IOException e) {
            // A channel that was accepted but could not be configured is closed and not returned.
            if (channel != null) {
                CommonUtils.runQuietly(channel::close);
                channel = null;
            }
        } catch (OutOfMemoryError e) {
            try {
                // On out-of-memory, pauses 30 seconds (30 * 1000 ms) before returning; an
                // interrupt during the pause is swallowed.
                Thread.sleep(30 * 1000);
            } catch (InterruptedException ie) {
                // Ignore the interrupt signal
            }
        } catch (Throwable t) {
            // Any other error is rethrown and ends the listener thread.
            throw new RuntimeException(t);
        }

        return channel;
    }
}
