/*
 * Sends data-server registration and heartbeat RPCs to whichever master is current.
 * onMasterChanged swaps the master endpoint and its blocking stub under the write lock. Each RPC
 * holds the read lock for the whole call, so calls can run together but never see the stub
 * replaced mid-call. Until a master is set, or after it is cleared with null, every call fails
 * with an IOException from checkMaster.
 */
package io.proton.core.data.client;

import io.proton.cache.CacheStat;
import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Endpoint;
import io.proton.core.data.topology.MasterCallback;
import io.proton.core.ipc.ProtonRpcController;
import io.proton.core.ipc.client.RpcClient;
import io.proton.core.util.ErrorUtils;
import io.proton.core.util.ProtobufUtils;
import io.proton.shaded.com.google.protobuf.ServiceException;
import io.proton.shaded.proto.generated.MasterProto;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MasterClient implements Closeable, MasterCallback {
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private final RpcClient rpcClient;
    /**
     * Null until onMasterChanged receives a non-null address; it is always replaced together with
     * master.
     */
    private MasterProto.MasterService.BlockingInterface stub;
    private Endpoint master;

    public MasterClient(Conf conf) {
        this.rpcClient = new RpcClient(
            "master",
            conf,
            conf.get(ConfKeys.RPC_CLIENT_META_ADMIN_NETTY_EVENT_LOOP_NUM));
    }

    /**
     * Reports the server id, its endpoint and cache statistics. A ServiceException is rethrown as
     * the exception ErrorUtils derives from it, not wrapped as registerDataServer does.
     */
    public void heartbeat(long dsId, Endpoint endpoint, CacheStat cacheStat) throws IOException {
        Lock lock = this.lock.readLock();
        lock.lock();
        MasterProto.HeartbeatRequest request = MasterProto.HeartbeatRequest.newBuilder()
            .setHost(endpoint.host())
            .setPort(endpoint.port())
            .setId(dsId)
            .setCacheStat(ProtobufUtils.toCacheStatPB(cacheStat))
            .build();
        try {
            checkMaster();
            stub.heartbeat(ProtonRpcController.DEFAULT, request);
        } catch (ServiceException e) {
            throw ErrorUtils.unwrapServiceException(e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the id the master assigns to this endpoint; RPC failures are wrapped in a plain
     * IOException.
     */
    public long registerDataServer(Endpoint endpoint) throws IOException {
        Lock lock = this.lock.readLock();
        lock.lock();
        MasterProto.RegisterDataServerRequest request = MasterProto.RegisterDataServerRequest.newBuilder()
            .setHost(endpoint.host())
            .setPort(endpoint.port())
            .build();
        try {
            checkMaster();
            MasterProto.RegisterDataServerResponse response = stub.registerDataServer(ProtonRpcController.DEFAULT, request);
            return response.getId();
        } catch (ServiceException e) {
            throw new IOException(e);
        } finally {
            lock.unlock();
        }
    }

    private void checkMaster() throws IOException {
        if (stub == null) {
            throw new IOException("No master is selected");
        }
    }

    @Override
    public void close() throws IOException {
        // Closes the shared RPC client from which every stub's channel was created.
        CommonUtils.runQuietly(rpcClient::close);
    }

    @Override
    public String toString() {
        return String.format("%s@%s", getClass().getSimpleName(), master);
    }

    @Override
    public void onMasterChanged(String master) {
        Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            // Clearing both fields makes later calls fail in checkMaster instead of reaching a
            // stale master.
            if (master == null) {
                this.master = null;
                this.stub = null;
                return;
            }
            this.master = Endpoint.of(master);
            // A new channel is built from the shared rpcClient each time the master changes.
            this.stub = MasterProto.MasterService.newBlockingStub(rpcClient.createRpcChannel(this.master));
        } finally {
            lock.unlock();
        }
    }
}
