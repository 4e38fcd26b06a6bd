/*
 * Counts block reads served over the transfer port as a single process-wide source. Callers time
 * each read with the shared timer and report the bytes sent to the meter; setUp registers both
 * under fixed names.
 */
package io.proton.core.metric;

import io.proton.common.metric.source.Source;
import io.proton.shaded.com.codahale.metrics.Meter;
import io.proton.shaded.com.codahale.metrics.Timer;

/**
 * Block reads served over the transfer port by this process.
 */
public class DataTransferMetrics extends Source {
    /**
     * One instance per class loader, so every caller feeds the same timer and meter.
     */
    private static final DataTransferMetrics INSTANCE = new DataTransferMetrics();

    private final Timer readBlockRequest = new Timer();
    private final Meter sentBytes = new Meter();

    private DataTransferMetrics() {
        super("DataTransfer");
    }

    public static DataTransferMetrics get() {
        return INSTANCE;
    }

    public Timer readBlockRequest() {
        return readBlockRequest;
    }

    /**
     * Each call adds the given count to the meter, which tracks the total and the rate of bytes
     * sent.
     */
    public void sentBytes(int bytes) {
        sentBytes.mark(bytes);
    }

    @Override
    public void setUp() {
        register("ReadBlockRequest", readBlockRequest);
        register("SentBytes", sentBytes);
    }
}
