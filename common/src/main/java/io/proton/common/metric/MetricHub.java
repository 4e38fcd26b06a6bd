package io.proton.common.metric;

import io.proton.common.metric.source.Source;
import io.proton.shaded.com.codahale.metrics.MetricRegistry;

/**
 * The process-wide registry that every metric source is published into.
 */
public final class MetricHub {
    private static final MetricRegistry REGISTRY = new MetricRegistry();

    private MetricHub() {
    }

    /**
     * Sets the source up and publishes its metrics. A source with the name of one added before
     * replaces it.
     */
    public static synchronized void addSource(Source source) {
        source.setUp();
        String prefix = source.name() + ".";
        REGISTRY.removeMatching((name, metric) -> name.startsWith(prefix));
        source.metrics().forEach((name, metric) -> REGISTRY.register(prefix + name, metric));
    }

    static MetricRegistry registry() {
        return REGISTRY;
    }
}
