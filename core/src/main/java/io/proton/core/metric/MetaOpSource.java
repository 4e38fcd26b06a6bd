/*
 * Collects metrics per metadata operation: for every MetaOp, a call meter, a failure meter and a
 * latency histogram. All three maps are filled in the constructor for each enum value, so incrOp
 * and updateOpLatency always find an entry. singleton lazily builds the single instance and adds
 * it to MetricHub, and setUp registers each metric under the operation name plus a suffix.
 */
package io.proton.core.metric;

import io.proton.common.metric.MetricHub;
import io.proton.common.metric.source.Source;
import io.proton.core.meta.server.MetaOp;
import io.proton.shaded.com.codahale.metrics.ExponentiallyDecayingReservoir;
import io.proton.shaded.com.codahale.metrics.Histogram;
import io.proton.shaded.com.codahale.metrics.Meter;

import java.util.HashMap;
import java.util.Map;

public class MetaOpSource extends Source {

    private static final String NAME = "MetaOp";
    private final Map<MetaOp, Meter> failureMeter = new HashMap<>();
    private final Map<MetaOp, Histogram> timeHistogram = new HashMap<>();
    private final Map<MetaOp, Meter> opMeter = new HashMap<>();
    /**
     * Created and read only inside the synchronized singleton method.
     */
    private static MetaOpSource INSTANCE = null;

    public synchronized static MetaOpSource singleton() {
        if (INSTANCE == null) {
            INSTANCE = new MetaOpSource();
            MetricHub.addSource(INSTANCE);
        }
        return INSTANCE;
    }

    private MetaOpSource() {
        super(NAME);
        for (MetaOp op : MetaOp.values()) {
            failureMeter.put(op, new Meter());
            timeHistogram.put(op, new Histogram(new ExponentiallyDecayingReservoir()));
            opMeter.put(op, new Meter());
        }
    }

    public void incrOp(MetaOp op, boolean success) {
        opMeter.get(op).mark(1);
        // A failed call is marked in both meters, so the Failure meter counts a subset of the Rate
        // meter.
        if (!success) {failureMeter.get(op).mark(1);}
    }

    /**
     * The decaying reservoir weights recent samples more heavily; the unit is whatever the caller
     * measured.
     */
    public void updateOpLatency(MetaOp op, long elapsedTime) {
        timeHistogram.get(op).update(elapsedTime);
    }

    @Override
    public void setUp() {
        for (MetaOp op : MetaOp.values()) {
            // Each operation yields three names, its name followed by Failure, Time and Rate.
            register(op.opName() + "Failure", failureMeter.get(op));
            register(op.opName() + "Time", timeHistogram.get(op));
            register(op.opName() + "Rate", opMeter.get(op));
        }
    }
}
