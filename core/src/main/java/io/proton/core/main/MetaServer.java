/*
 * Runs a metadata server process: start builds the key-value service, the meta store, an admin
 * service and two meta service versions, registers each by name on one RPC server, and starts it
 * along with an HTTP server. The admin service's data server view feeds both the block assigner
 * and the meta services, which also share the namespace group and the backend file system pool.
 * stop releases whatever was created, and join blocks until stop runs.
 */
package io.proton.core.main;

import io.proton.common.VersionInfo;
import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.CommonUtils;
import io.proton.core.Entrypoint;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.conf.ConfUtils;
import io.proton.core.http.MetaHttpServer;
import io.proton.core.ipc.AbstractService;
import io.proton.core.ipc.server.NettyRpcServer;
import io.proton.core.ipc.server.RpcServer;
import io.proton.core.kv.ProtonKVService;
import io.proton.core.meta.assign.Assigner;
import io.proton.core.meta.assign.AssignerFactory;
import io.proton.core.meta.assign.DataServerView;
import io.proton.core.meta.server.MetaAdminService;
import io.proton.core.meta.server.MetaService;
import io.proton.core.meta.server.MetaServiceV1;
import io.proton.core.meta.server.MetaServiceV2;
import io.proton.core.meta.server.NamespaceGroup;
import io.proton.core.meta.store.MetaStore;
import io.proton.core.meta.store.MetaStoreFactory;
import io.proton.core.util.GenericOptionsParser;
import io.proton.shaded.com.google.common.collect.Lists;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaServer implements Entrypoint {
  private static final Logger LOG = LoggerFactory.getLogger(MetaServer.class);

  /**
   * The flag is set only after both servers have started, so join returns at once if start has not
   * completed.
   */
  private final AtomicBoolean running = new AtomicBoolean(false);
  private final Conf conf;
  /**
   * Holds services in creation order; startServer registers them in that order and stop closes
   * them in that order.
   */
  private final List<MetaService> services = Lists.newArrayList();
  private RpcServer rpcServer;
  private MetaHttpServer httpServer;
  private MetaStore metaStore;
  private NamespaceGroup nsGroup;
  private BackendFSPool bfsPool;

  private MetaServer(Conf conf) {
    this.conf = conf;
  }

  public static MetaServer create(Conf conf) {
    return new MetaServer(conf);
  }

  @Override
  public synchronized void start() {
    try {
      services.add(new ProtonKVService(conf));
      // The meta store shares the KV store of the "kv" service.
      metaStore = MetaStoreFactory.create(conf);
      MetaAdminService admin = new MetaAdminService(conf, metaStore.storageStore());
      services.add(admin);
      // Blocks are assigned from the data servers that register and beat through "meta-admin".
      DataServerView dsView = admin.dataServerGroup();
      Assigner assigner = AssignerFactory.create(conf, dsView);
      nsGroup = new NamespaceGroup(conf, metaStore.nsStore());
      bfsPool = new BackendFSPool(conf);
      services.add(new MetaServiceV1(conf, nsGroup, metaStore.inodeStore(), assigner, dsView, bfsPool));
      services.add(new MetaServiceV2(conf, nsGroup, metaStore.keyStore(), assigner, dsView, bfsPool));

      startServer();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private void startServer() throws Exception {
    String bindAddr = conf.get(ConfKeys.META_SERVER_BIND_ADDR);
    int port = conf.get(ConfKeys.META_SERVER_PORT);
    this.rpcServer = new NettyRpcServer(InetAddress.getByName(bindAddr), port, conf);
    for (MetaService service : services) {
      rpcServer.registerService(service.name(), service.blockingService());
    }
    this.rpcServer.start();

    this.httpServer = new MetaHttpServer(conf);
    this.httpServer.start();

    running.set(true);
    LOG.info("Started the meta server successfully.");
  }

  @Override
  public synchronized void stop() {
    if (rpcServer != null) {
      // stop is reached through AbstractService, so the RPC server must be an instance of that
      // class.
      CommonUtils.runQuietly(((AbstractService) rpcServer)::stop);
    }
    if (httpServer != null) {
      CommonUtils.runQuietly(httpServer::stop);
    }
    for (MetaService service : services) {
      CommonUtils.runQuietly(service::close);
    }
    if (nsGroup != null) {
      CommonUtils.runQuietly(nsGroup::close);
    }
    if (bfsPool != null) {
      CommonUtils.runQuietly(bfsPool::close);
    }
    if (metaStore != null) {
      CommonUtils.runQuietly(metaStore::shutdown);
    }

    // Clearing the flag and notifying while holding the monitor wakes any thread waiting in join.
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

  public static void main(String[] args) {
    try {
      LOG.info("STARTING service " + MetaServer.class.getSimpleName());

      VersionInfo.logVersion();

      GenericOptionsParser parser = GenericOptionsParser.of(
        ConfUtils.serverConf(), args);

      MetaServer main = new MetaServer(parser.conf());
      // SIGTERM runs stop, which closes the servers and the KV store.
      Runtime.getRuntime().addShutdownHook(new Thread(main::stop, "meta-server-shutdown"));
      main.start();
      main.join();
    } catch (Throwable e) {
      // Any throwable from setup, start or join is logged, and the process then ends through
      // abnormalExit.
      LOG.error("Fatal error to exit the JVM.", e);
      CommonUtils.abnormalExit();
    }
  }
}
