/*
 * Tracks the data servers known to the meta server by registering them, recording their heartbeats
 * and cache statistics, and reporting a snapshot of all of them. Registration and heartbeat RPCs
 * are turned into endpoint, storage ID and cache-stat values and handed to one DataServerGroup
 * built over the given StorageStore. A single-thread scheduler runs that group's expiration check
 * at a fixed rate from construction onward, so close must be called to stop it. Registration and
 * heartbeat failures reach the caller wrapped in ServiceException.
 */
package io.proton.core.meta.server;

import io.proton.cache.CacheStat;
import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Endpoint;
import io.proton.common.util.ThreadPools;
import io.proton.core.meta.store.StorageStore;
import io.proton.core.statistic.DataServerView;
import io.proton.core.util.ProtobufUtils;
import io.proton.shaded.com.google.protobuf.BlockingService;
import io.proton.shaded.com.google.protobuf.RpcController;
import io.proton.shaded.com.google.protobuf.ServiceException;
import io.proton.shaded.proto.generated.BaseProto;
import io.proton.shaded.proto.generated.MetaServerProto;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class MetaAdminService implements MetaServerProto.MetaAdminService.BlockingInterface, MetaService {

    private final DataServerGroup dataServerGroup;
    private final ScheduledExecutorService scheduler;
    private final ScheduledFuture<?> scheduledFuture;

    /**
     * Reads the expiry timeout, session timeout and check interval from Conf; the interval is
     * treated as milliseconds, and the first expiration pass starts with zero delay, right after
     * construction. A non-positive interval makes scheduleAtFixedRate throw
     * IllegalArgumentException.
     */
    public MetaAdminService(Conf conf, StorageStore store) {
        long maxExpiredTimeout = conf.get(ConfKeys.DATA_SERVER_EXPIRED_TIMEOUT);
        long maxSessionTimeout = conf.get(ConfKeys.DATA_SERVER_MAX_SESSION_TIMEOUT);
        long expireCheckInterval = conf.get(ConfKeys.DATA_SERVER_CHECK_EXPIRE_INTERVAL);

        this.dataServerGroup = new DataServerGroup(maxExpiredTimeout, maxSessionTimeout, store);

        this.scheduler = ThreadPools.newScheduleWorkerPool("expire-data-server", 1);
        this.scheduledFuture =
            scheduler.scheduleAtFixedRate(
                this.dataServerGroup::doExpiration,
                0,
                expireCheckInterval,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Pairs the request id with its host:port into a StorageID, converts the protobuf cache stat,
     * and records both in the group; the response carries no fields.
     */
    @Override
    public MetaServerProto.HeartbeatResponse heartbeat(
        RpcController controller,
        MetaServerProto.HeartbeatRequest request) throws ServiceException {
        try {
            String host = request.getHost();
            int port = request.getPort();
            BaseProto.CacheStat cacheStat = request.getCacheStat();
            long id = request.getId();
            Endpoint endpoint = Endpoint.of(host, port);
            CacheStat cStat = ProtobufUtils.toCacheStat(cacheStat);
            StorageID storage = StorageID.of(id, endpoint);
            dataServerGroup.updateHeartbeat(storage, cStat);
            return MetaServerProto.HeartbeatResponse.newBuilder().build();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * The id returned to the caller is whatever the group assigns for this endpoint; heartbeat
     * requests later carry an id that is paired with an endpoint again.
     */
    @Override
    public MetaServerProto.RegisterDataServerResponse registerDataServer(RpcController controller,
        MetaServerProto.RegisterDataServerRequest request) throws ServiceException {
        try {
            String host = request.getHost();
            int port = request.getPort();
            Endpoint endpoint = Endpoint.of(host, port);
            long dsId = dataServerGroup.registerDataServer(endpoint);
            return MetaServerProto.RegisterDataServerResponse.newBuilder().setId(dsId).build();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Maps every server in the group to a view of its endpoint, cache stat, state and last tick
     * time. Unlike the other RPCs it has no try/catch, so a runtime exception escapes unwrapped.
     */
    @Override
    public MetaServerProto.ClusterInfoResponse clusterInfo(RpcController controller,
        MetaServerProto.ClusterInfoRequest request)
        throws ServiceException {

        List<DataServerView> dataServerViews = dataServerGroup().servers().stream()
            .map(dataServerInfo -> DataServerView.builder()
                .endpoint(dataServerInfo.endpoint())
                .cacheStat(dataServerInfo.cacheStat())
                .dataServerState(dataServerInfo.state())
                .lastTickTimeMills(dataServerInfo.lastTickTimeMills())
                .build()).collect(Collectors.toList());
        BaseProto.ClusterInfo clusterInfoPB = BaseProto.ClusterInfo.newBuilder()
            .addAllDataServerView(
                ProtobufUtils.toDataServerViewsPB(dataServerViews))
            .build();
        return MetaServerProto.ClusterInfoResponse.newBuilder().setClusterInfo(clusterInfoPB).build();
    }

    public DataServerGroup dataServerGroup() {
        return dataServerGroup;
    }

    /**
     * cancel(false) lets an expiration pass already running finish before the scheduler is shut
     * down.
     */
    @Override
    public void close() {
        CommonUtils.runQuietly(() -> scheduledFuture.cancel(false));
        CommonUtils.runQuietly(scheduler::shutdown);
    }

    @Override
    public String name() {
        return "meta-admin";
    }

    /**
     * Exposes this object as a reflective protobuf service, so incoming admin RPCs are dispatched
     * to the methods above.
     */
    @Override
    public BlockingService blockingService() {
        return MetaServerProto.MetaAdminService.newReflectiveBlockingService(this);
    }
}
