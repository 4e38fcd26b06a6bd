/*
 * Runs the meta server's HTTP endpoint: a Hadoop HttpServer2 on all interfaces at the configured
 * port that serves MetaServerInfoServlet. A MetricSystem is started after the HTTP server and
 * stopped before it.
 */
package io.proton.core.http;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.metric.MetricSystem;
import io.proton.common.util.CommonUtils;
import io.proton.core.http.servlet.MetaServerInfoServlet;
import io.proton.fs.FSUtils;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.http.HttpServer2;

public class MetaHttpServer {
  private final HttpServer2 httpServer;
  private final MetricSystem metricSystem;

  public MetaHttpServer(Conf conf) throws IOException {
    int port = conf.get(ConfKeys.META_SERVER_HTTP_PORT);

    HttpServer2.Builder builder = new HttpServer2.Builder()
        .setName("metaserver")
        .setConf(FSUtils.toHadoopConf(conf))
        .addEndpoint(URI.create("http://0.0.0.0:" + port))
        .setFindPort(true);

    this.httpServer = builder.build();

    this.httpServer.addServlet(MetaServerInfoServlet.name(),
        MetaServerInfoServlet.pathSpec(), MetaServerInfoServlet.class);
    // The servlet looks up this Conf under the "conf" context attribute name; without it, its
    // requests fail with status 500.
    this.httpServer.setAttribute("conf", conf);

    this.metricSystem = new MetricSystem(conf);
  }

  public void start() throws Exception {
    this.httpServer.start();
    this.metricSystem.start();
  }

  public void stop() throws Exception {
    if (this.metricSystem != null) {
      // Each stop runs quietly, so the HTTP server is still stopped if the metrics shutdown
      // throws.
      CommonUtils.runQuietly(this.metricSystem::stop);
    }

    if (this.httpServer != null) {
      CommonUtils.runQuietly(this.httpServer::stop);
    }
  }
}
