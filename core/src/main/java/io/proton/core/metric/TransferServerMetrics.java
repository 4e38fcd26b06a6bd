/*
 * Exposes the transfer server's thread count as a gauge backed by a supplier the server provides.
 */
package io.proton.core.metric;

import io.proton.common.metric.source.Source;
import io.proton.shaded.com.codahale.metrics.Gauge;

import java.util.function.IntSupplier;

/**
 * The transfer server's state: the connections it serves now.
 */
public class TransferServerMetrics extends Source {
    /**
     * Read on every gauge read, so it must be set before the gauge is first read.
     */
    private IntSupplier transferThreads;

    public TransferServerMetrics() {
        super("TransferServer");
    }

    public void setTransferThreads(IntSupplier transferThreads) {
        this.transferThreads = transferThreads;
    }

    @Override
    public void setUp() {
        // The lambda calls the supplier each time, so the reported value is live rather than a
        // copy taken at setup.
        register("TransferThreads", (Gauge<Integer>) () -> transferThreads.getAsInt());
    }
}
