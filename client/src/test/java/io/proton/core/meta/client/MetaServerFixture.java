package io.proton.core.meta.client;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;

/**
 * Configuration of a MetaServer on free loopback ports with an in-memory KV store and the
 * local-directory object store under the given root.
 */
final class MetaServerFixture {
    private MetaServerFixture() {
    }

    static Conf conf(String objectRoot) throws IOException {
        int port = freePort();
        return new Conf()
            .set(ConfKeys.META_SERVER_BIND_ADDR, "127.0.0.1")
            .set(ConfKeys.META_SERVER_PORT, port)
            .set(ConfKeys.META_SERVER_HTTP_PORT, freePort())
            .set(ConfKeys.META_SERVER_ADDRESSES, Collections.singletonList("127.0.0.1:" + port))
            .set(ConfKeys.META_KV_STORE_IMPL, "io.proton.core.kv.mem.MemKVStore")
            .set(ConfKeys.STUB_OBJECT_STORAGE_ROOT, objectRoot);
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
