/*
 * Starts a DataHttpServer bound to the IPv6 loopback on a free port and checks that GET /jmx
 * answers 200; the finally block stops the server even when the request fails.
 */
package io.proton.core.http;

import static org.junit.Assert.assertEquals;

import io.proton.common.conf.Conf;
import io.proton.core.data.DataFixture;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

import org.junit.Test;

public class DataHttpServerTest {

    @Test
    public void servesMetricsOnAnIpv6BindAddress() throws Exception {
        InetAddress loopback = InetAddress.getByName("::1");
        int port = DataFixture.freePort();
        DataHttpServer server = new DataHttpServer(new Conf(), loopback, port);
        server.start();
        try {
            // An IPv6 literal must be written in brackets as the URL host.
            HttpURLConnection conn = (HttpURLConnection) new URL("http://[::1]:" + port + "/jmx").openConnection();
            assertEquals(200, conn.getResponseCode());
        } finally {
            server.stop();
        }
    }
}
