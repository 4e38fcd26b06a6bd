/*
 * Times one metadata sync operation from construction and writes one tab-separated audit line on
 * close(). The line goes to a logger named after this class plus ".audit" and carries the owner,
 * the remote address, the operation name, the sync type, the path, the outcome and the elapsed
 * milliseconds. It fits try-with-resources: the caller runs the sync, calls setSyncResult on
 * success, and close() reports whichever state was reached.
 */
package io.proton.core.meta.syncer;

import io.proton.core.ipc.server.RpcContext;
import io.proton.core.meta.store.Context;
import io.proton.shaded.com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaSyncContext implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(MetaSyncContext.class.getName() + ".audit");

    private final Context ctx;
    private final SyncType type;
    private final String path;
    private final long startTsNano;

    /**
     * succeeded stays false unless setSyncResult is called, so a context closed after an exception
     * logs succeeded=false.
     */
    private boolean succeeded = false;
    private MetaSyncResult syncResult;

    private MetaSyncContext(Context ctx, SyncType type, String path) {
        Preconditions.checkNotNull(ctx, "Context cannot be null");
        Preconditions.checkNotNull(type, "Sync type cannot be null");
        Preconditions.checkNotNull(path, "Sync path cannot be null");

        this.ctx = ctx;
        this.type = type;
        this.path = path;
        this.startTsNano = System.nanoTime();
    }

    public static MetaSyncContext of(Context ctx, SyncType type, String path) {
        return new MetaSyncContext(ctx, type, path);
    }

    public void setSyncResult(MetaSyncResult syncResult) {
        this.syncResult = syncResult;
        this.succeeded = true;
    }

    @Override
    public void close() {
        // The nanosecond difference is divided by one million to get milliseconds. For example,
        // 2,345,678 ns becomes 2.345678 and is printed as 2.35.
        double elapsedMillis = (System.nanoTime() - startTsNano) / 1000000.0;
        StringBuilder sb = new StringBuilder();
        sb.append("ugi=").append(ctx.owner()).append("\t")
                .append("ip=").append(RpcContext.getRemoteAddr()).append("\t")
                .append("cmd=").append(ctx.metaOp().opName()).append("\t")
                .append("type=").append(type).append("\t")
                .append("path=").append(path).append("\t");

        // Without a result, only succeeded and the elapsed time are logged. setSyncResult(null)
        // also lands here, but with succeeded=true.
        if (syncResult == null) {
            sb.append("succeeded=").append(succeeded).append("\t")
                    .append("time elapsed=").append(String.format("%.2f", elapsedMillis)).append("ms");
            LOG.info(sb.toString());
        } else {
            // A negative syncSize, as in DEFAULT (-1, SKIP), marks a skipped sync. That case
            // writes only a debug message and no audit line.
            if (syncResult.syncSize() >= 0) {
                sb.append("syncSize=").append(syncResult.syncSize()).append("\t")
                        .append("syncState=").append(syncResult.syncState()).append("\t")
                        .append("succeeded=").append(succeeded).append("\t")
                        .append("time elapsed=").append(String.format("%.2f", elapsedMillis)).append("ms");
                LOG.info(sb.toString());
            } else {
                LOG.debug("The current syncing operation of {} is still in meta syncing window, skip syncing meta.",
                        path);
            }
        }
    }

    public static class MetaSyncResult {
        /**
         * Sentinel result whose negative size makes close() take the skip path.
         */
        public static final MetaSyncResult DEFAULT = new MetaSyncResult(-1, SyncState.SKIP);
        private final int syncSize;
        private final SyncState syncState;
        public MetaSyncResult(int syncSize, SyncState syncState) {
            this.syncSize = syncSize;
            this.syncState = syncState;
        }

        public SyncState syncState() {
            return syncState;
        }

        public int syncSize() {
            return syncSize;
        }
    }

    /**
     * Mirrors DiffState, with the two sides named meta and BFS, plus SKIP for a sync that did not
     * run.
     */
    public enum SyncState {
        BOTH_EXIST,
        NEITHER_EXIST,
        ONLY_META_EXIST,
        ONLY_BFS_EXIST,
        SKIP
    }
}
