/*
 * Checks that the meta server's HTTP endpoint /v1/info returns JSON holding the build version from
 * VersionInfo and the meta server address taken from the Conf.
 */
package io.proton.core.http;

import static org.junit.Assert.assertTrue;

import io.proton.common.VersionInfo;
import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;

public class MetaHttpServerTest {

    @Test
    public void infoReturnsVersionAndMetaAddress() throws Exception {
        int port;
        // Opening a socket on port 0 lets the OS choose a free port, which is released again
        // before MetaHttpServer binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Conf conf = new Conf()
            .set(ConfKeys.META_SERVER_HTTP_PORT, port)
            .set(ConfKeys.META_SERVER_ADDRESSES, Collections.singletonList("127.0.0.1:9999"));
        MetaHttpServer server = new MetaHttpServer(conf);
        server.start();
        try (InputStream in = new URL("http://127.0.0.1:" + port + "/v1/info").openStream()) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The JSON body is the assertion message, so a failure shows what the server actually
            // returned.
            assertTrue(json, json.contains("\"version\":\"" + VersionInfo.version() + "\""));
            assertTrue(json, json.contains("\"metaServerAddress\":\"127.0.0.1:9999\""));
        } finally {
            server.stop();
        }
    }
}
