/*
 * Periodically reports this data server's id, endpoint and cache statistics to the master through
 * MasterClient. start schedules doHeartbeat at a fixed rate on a one-thread scheduler, starting at
 * once. The first run creates the server metadata through DSMetaUtil before sending. A session
 * timeout deletes the stored metadata and creates it again. Other failures are only logged, so the
 * schedule keeps running. stop cancels the task and shuts the scheduler down.
 */
package io.proton.core.data.heartbeat;

import io.proton.cache.CacheStat;
import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.object.exceptions.SessionTimeoutException;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Endpoint;
import io.proton.common.util.ThreadPools;
import io.proton.core.data.client.MasterClient;
import io.proton.core.data.server.DSMeta;
import io.proton.core.data.server.DSMetaUtil;
import io.proton.shaded.com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Heartbeat {
    private static final Logger LOG = LoggerFactory.getLogger(Heartbeat.class);

    private final Conf conf;
    private final Endpoint endpoint;
    private final MasterClient masterClient;
    private final ScheduledExecutorService scheduler;
    /**
     * Called on every tick, so each heartbeat carries current statistics.
     */
    private final Supplier<CacheStat> cacheStat;

    private DSMeta dsMeta;
    private ScheduledFuture<?> scheduledFuture;

    public Heartbeat(Conf conf, Endpoint endpoint, MasterClient masterClient, Supplier<CacheStat> cacheStat) {
        this.conf = conf;
        this.endpoint = endpoint;
        this.masterClient = masterClient;
        this.scheduler = ThreadPools.newScheduleWorkerPool("heartbeat-scheduler", 1);
        this.cacheStat = cacheStat;
    }

    public synchronized void start() {
        LOG.info("Starting heartbeat for endpoint {}", endpoint);
        // The period is DATA_SERVER_TICK_TIME in milliseconds, with no initial delay.
        scheduledFuture = scheduler.scheduleAtFixedRate(
            this::doHeartbeat,
            0,
            conf.get(ConfKeys.DATA_SERVER_TICK_TIME),
            TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (scheduledFuture != null) {
            // cancel(true) also interrupts a heartbeat that is running.
            CommonUtils.runQuietly(() -> scheduledFuture.cancel(true));
        }
        CommonUtils.runQuietly(scheduler::shutdown);
    }

    public DSMeta dsMeta() {
        return dsMeta;
    }

    @VisibleForTesting
    void initMeta() throws IOException {
        // Replaces dsMeta with what DSMetaUtil.create builds from the configuration, the master
        // client and the endpoint.
        this.dsMeta = DSMetaUtil.create(conf, masterClient, endpoint);
    }

    public void doHeartbeat() {
        try {
            if (dsMeta == null) {
                initMeta();
            }
            // Skipped whenever initMeta throws, so no heartbeat is sent without an id.
            masterClient.heartbeat(dsMeta.getDsId(), endpoint, cacheStat.get());
            LOG.info("Send the heartbeat message to meta server successfully.");
        } catch (IOException e) {
            if (e instanceof SessionTimeoutException) {
                // Stored metadata is removed so that initMeta builds fresh metadata; no heartbeat
                // is resent in this tick, and the next tick uses the new id.
                DSMetaUtil.delete(conf);
                try {
                    // retry
                    initMeta();
                } catch (Throwable ee) {
                    LOG.warn("Failed to create ds meta from {}, cause:{}", endpoint, ee.getMessage());
                }
            } else {
                LOG.warn("Failed to send heartbeat from {} to meta server, cause:{}", endpoint, e.getMessage());
            }
        } catch (Throwable e) {
            LOG.warn("Failed to send heartbeat from {} to meta server, cause:{}", endpoint, e.getMessage());
        }
    }
}
