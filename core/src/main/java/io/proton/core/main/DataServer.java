/*
 * Runs a data server process: the constructor builds the cluster key-value store and every
 * component from the configuration, start brings them up, and join blocks until stop tears them
 * down. The cluster store is shared by the master service and the master selector, and the
 * selector also notifies the master client. The transfer server's block IO feeds both the IPC
 * server and the heartbeat's cache statistics. A running flag, guarded by the object's monitor,
 * links start, stop and join.
 */
package io.proton.core.main;

import io.proton.cache.CacheStat;
import io.proton.common.VersionInfo;
import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Endpoint;
import io.proton.core.Entrypoint;
import io.proton.core.conf.ConfUtils;
import io.proton.core.data.client.MasterClient;
import io.proton.core.data.heartbeat.Heartbeat;
import io.proton.core.data.server.DSMeta;
import io.proton.core.data.server.DataAdminServer;
import io.proton.core.data.server.DataIpcServer;
import io.proton.core.data.server.TransferServer;
import io.proton.core.data.topology.MasterCallback;
import io.proton.core.data.topology.MasterSelector;
import io.proton.core.http.DataHttpServer;
import io.proton.core.kv.KVStore;
import io.proton.core.kv.KVStoreFactory;
import io.proton.core.kv.KVStoreOpts;
import io.proton.core.meta.server.MasterService;
import io.proton.core.meta.util.DataServerHost;
import io.proton.core.util.GenericOptionsParser;
import io.proton.shaded.com.google.common.collect.Lists;

import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataServer implements Entrypoint {
  private static final Logger LOG = LoggerFactory.getLogger(DataServer.class);

  private final AtomicBoolean running = new AtomicBoolean(false);
  private final KVStore clusterKv;
  private final MasterClient masterClient;
  private final MasterSelector masterSelector;
  private final TransferServer transferServer;
  private final Heartbeat heartbeat;
  private final DataHttpServer httpServer;
  private final DataIpcServer ipcServer;
  private final DataAdminServer adminServer;

  /**
   * The cluster store is created first because the master service and the master selector built
   * below both take it.
   */
  private DataServer(Conf conf) {
    this.clusterKv = KVStoreFactory.create(
      KVStoreOpts.builder()
        .implClass(conf.get(ConfKeys.CLUSTER_KV_STORE_IMPL))
        .build(),
      conf);

    // An unresolvable bind address fails construction with an unchecked exception that wraps the
    // lookup error.
    InetAddress bindAddr = null;
    try {
      bindAddr = InetAddress.getByName(conf.get(ConfKeys.DATA_SERVER_BIND_ADDR));
    } catch (UnknownHostException e) {
      throw new UncheckedIOException(e);
    }

    // The admin endpoint's name identifies this server to the master service and the master
    // selector.
    Endpoint adminEndpoint = Endpoint.of(
      DataServerHost.host(conf, bindAddr),
      conf.get(ConfKeys.DATA_SERVER_ADMIN_PORT));

    MasterService masterService = new MasterService(
      conf, adminEndpoint.name(), clusterKv);

    this.masterClient = new MasterClient(conf);

    this.masterSelector = new MasterSelector(adminEndpoint.name(),
      clusterKv, conf, Lists.<MasterCallback>newArrayList(masterService, masterClient));

    this.transferServer = new TransferServer(
      conf, bindAddr, conf.get(ConfKeys.DATA_SERVER_PORT));

    // The lambda is evaluated on each call, so heartbeats report the transfer server's current
    // cache statistics.
    Supplier<CacheStat> cacheStat = () -> transferServer.blockIO().cacheStat();
    // The heartbeat advertises the admin endpoint's host together with the data port, not the
    // admin port.
    this.heartbeat = new Heartbeat(conf, Endpoint.of(adminEndpoint.host(),
      conf.get(ConfKeys.DATA_SERVER_PORT)), masterClient, cacheStat);

    this.httpServer = new DataHttpServer(conf, bindAddr,
      conf.get(ConfKeys.DATA_SERVER_HTTP_PORT));
    this.ipcServer = new DataIpcServer(conf, transferServer.blockIO(),
      bindAddr, conf.get(ConfKeys.DATA_SERVER_IPC_PORT));
    this.adminServer = new DataAdminServer(conf, bindAddr,
      conf.get(ConfKeys.DATA_SERVER_ADMIN_PORT), masterService);
  }

  public static DataServer create(Conf conf) {
    return new DataServer(conf);
  }

  @Override
  public synchronized void start() {
    if (running.compareAndSet(false, true)) {
      try {
        this.transferServer.start();
        this.httpServer.start();
        this.ipcServer.start();
        this.adminServer.start();
        this.masterSelector.start();
        this.heartbeat.start();
        LOG.info("Started the data server successfully.");
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  @Override
  public synchronized void stop() {
    if (this.heartbeat != null) {
      CommonUtils.runQuietly(this.heartbeat::stop);
    }
    CommonUtils.runQuietly(this.masterSelector::stop);
    CommonUtils.runQuietly(this.adminServer::stop);
    CommonUtils.runQuietly(this.ipcServer::stop);
    CommonUtils.runQuietly(this.httpServer::stop);
    CommonUtils.runQuietly(this.transferServer::stop);
    CommonUtils.runQuietly(this.masterClient::close);
    CommonUtils.runQuietly(this.clusterKv::shutdown);

    // Clearing the flag and notifying while holding the monitor wakes any thread blocked in join.
    running.set(false);
    this.notifyAll();
  }

  @Override
  public synchronized void join() {
    while (running.get()) {
      try {
        this.wait();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new RuntimeException(e);
      }
    }
  }

  public DSMeta dsMeta() {
    return this.heartbeat == null ? null : this.heartbeat.dsMeta();
  }

  public static void main(String[] args) {
    try {
      LOG.info("STARTING service " + DataServer.class.getSimpleName());

      VersionInfo.logVersion();

      GenericOptionsParser parser = GenericOptionsParser.of(
        ConfUtils.serverConf(), args);

      DataServer main = new DataServer(parser.conf());
      // SIGTERM runs stop, which closes the servers, the block cache and the KV stores.
      Runtime.getRuntime().addShutdownHook(new Thread(main::stop, "data-server-shutdown"));
      main.start();
      main.join();
    } catch (Throwable e) {
      LOG.error("Fatal error to exit the JVM.", e);
      // Any throwable from setup, start or join is logged, and the process then ends through
      // abnormalExit.
      CommonUtils.abnormalExit();
    }
  }
}
