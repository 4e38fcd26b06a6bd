/*
 * Times and records one metadata operation from creation to close. A factory captures the caller's
 * remote address from RpcContext and the start time. The caller marks the outcome with
 * setSucceeded. close then feeds the op count and latency to the metric source and writes one
 * tab-separated audit line. Because succeeded starts false, an operation that leaves by exception
 * before setSucceeded(true) is counted and logged as failed.
 */
package io.proton.core.meta.audit;

import io.proton.core.ipc.server.RpcContext;
import io.proton.core.meta.server.MetaOp;
import io.proton.core.metric.MetaOpSource;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.net.SocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditContext implements AutoCloseable {
    /**
     * The ".audit" suffix gives audit lines a logger name of their own, apart from the plain class
     * logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(AuditContext.class.getName() + ".audit");

    private final MetaOpSource metric;
    private final String username;
    private final SocketAddress addr;
    private final MetaOp metaOp;
    private final String src;
    private final String dst;
    private final long startTsNano;

    private boolean succeeded = false;

    private AuditContext(MetaOpSource metric, String username, SocketAddress addr,
                         MetaOp metaOp, String src, String dst) {
        Preconditions.checkNotNull(metric, "Meta op metric source cannot be null");
        Preconditions.checkNotNull(username, "Username cannot be null");
        Preconditions.checkNotNull(addr, "Address cannot be null");
        Preconditions.checkNotNull(metaOp, "Meta operation cannot be null");

        this.metric = metric;
        this.username = username;
        this.addr = addr;
        this.metaOp = metaOp;
        this.src = src;
        this.dst = dst;
        // nanoTime is monotonic, so the elapsed time in close is unaffected by wall-clock changes
        // and covers the span from the factory call to close.
        this.startTsNano = System.nanoTime();
    }

    public void setSucceeded(boolean succeeded) {
        this.succeeded = succeeded;
    }

    static public AuditContext of(MetaOpSource metric, String username, MetaOp metaOp, String src) {
        return of(metric, username, metaOp, src, null);
    }

    static public AuditContext of(MetaOpSource metric, String username, MetaOp metaOp, String src, String dst) {
        // The address comes from RpcContext rather than a parameter; if it yields null, the
        // constructor's check throws NullPointerException.
        return new AuditContext(metric, username, RpcContext.getRemoteAddr(), metaOp, src, dst);
    }

    @Override
    public void close() throws Exception {
        // Nanoseconds become fractional milliseconds: 1,234,567 ns gives 1.234567, so the metric
        // receives the truncated 1 and the log shows "1.23ms".
        double elapsedMillis = (System.nanoTime() - startTsNano) / 1000000.0;

        metric.incrOp(metaOp, succeeded);
        metric.updateOpLatency(metaOp, (long) elapsedMillis);

        StringBuilder sb = new StringBuilder();

        sb.append("ugi=").append(username).append("\t")
                .append("ip=").append(addr).append("\t")
                .append("cmd=").append(metaOp.opName()).append("\t");

        // src and dst are optional fields; the single-path factory passes a null dst, so its line
        // has no dst= entry.
        if (src != null) {
            sb.append("src=").append(src).append("\t");
        }

        if (dst != null) {
            sb.append("dst=").append(dst).append("\t");
        }

        sb.append("succeeded=").append(succeeded).append("\t")
                .append("time elapsed=").append(String.format("%.2f", elapsedMillis)).append("ms");

        LOG.info(sb.toString());
    }
}
