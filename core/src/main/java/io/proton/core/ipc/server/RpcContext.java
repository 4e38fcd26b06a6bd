package io.proton.core.ipc.server;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * The address of the caller whose request the current thread serves.
 */
public final class RpcContext {
    /**
     * Returned outside an RPC, e.g. for calls made inside the server process.
     */
    private static final SocketAddress LOCAL = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);

    private static final ThreadLocal<SocketAddress> REMOTE_ADDR = new ThreadLocal<>();

    private RpcContext() {
    }

    public static SocketAddress getRemoteAddr() {
        SocketAddress addr = REMOTE_ADDR.get();
        return addr != null ? addr : LOCAL;
    }

    static void set(SocketAddress addr) {
        REMOTE_ADDR.set(addr);
    }

    static void clear() {
        REMOTE_ADDR.remove();
    }
}
