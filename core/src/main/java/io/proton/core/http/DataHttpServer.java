/*
 * Wraps a Hadoop HttpServer2 named "dataserver" on a caller-given address and port, together with
 * a MetricSystem. start brings up HTTP first and then metrics, and stop shuts them down in reverse
 * order, ignoring failures.
 */
package io.proton.core.http;

import io.proton.common.conf.Conf;
import io.proton.common.metric.MetricSystem;
import io.proton.common.util.CommonUtils;
import io.proton.fs.FSUtils;
import io.proton.shaded.com.google.common.net.InetAddresses;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.URI;

import org.apache.hadoop.http.HttpServer2;

public class DataHttpServer {
  private final HttpServer2 httpServer;
  private final MetricSystem metricSystem;

  public DataHttpServer(Conf conf, InetAddress bindAddr, int port) {
    try {
      // InetAddresses.toUriString puts IPv6 addresses in brackets so the URI parses. setFindPort
      // lets HttpServer2 try later ports when the requested one is taken.
      HttpServer2.Builder builder = new HttpServer2.Builder()
          .setName("dataserver")
          .setConf(FSUtils.toHadoopConf(conf))
          .addEndpoint(URI.create(String.format("http://%s:%d", InetAddresses.toUriString(bindAddr), port)))
          .setFindPort(true);
      this.httpServer = builder.build();
    } catch (IOException ex) {
        // Wrapping keeps the constructor free of checked exceptions, so callers see a build
        // failure as an UncheckedIOException.
        throw new UncheckedIOException(ex);
    }

    this.metricSystem = new MetricSystem(conf);
  }

  public void start() throws Exception {
    this.httpServer.start();
    this.metricSystem.start();
  }

  public void stop() throws Exception {
    if (this.metricSystem != null) {
      // runQuietly swallows errors from each stop, so a failing metrics shutdown still lets the
      // HTTP server stop.
      CommonUtils.runQuietly(this.metricSystem::stop);
    }

    if (this.httpServer != null) {
      CommonUtils.runQuietly(this.httpServer::stop);
    }
  }
}
