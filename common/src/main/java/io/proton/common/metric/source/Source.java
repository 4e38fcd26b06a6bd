package io.proton.common.metric.source;

import io.proton.shaded.com.codahale.metrics.Metric;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named group of metrics. setUp registers them; MetricHub publishes each as
 * {@code <source name>.<metric name>}.
 */
public abstract class Source {
    private final String name;
    private final Map<String, Metric> metrics = new LinkedHashMap<>();

    protected Source(String name) {
        this.name = name;
    }

    public abstract void setUp();

    protected <M extends Metric> M register(String metricName, M metric) {
        metrics.put(metricName, metric);
        return metric;
    }

    public String name() {
        return name;
    }

    /**
     * What setUp registered, by metric name.
     */
    public Map<String, Metric> metrics() {
        return Collections.unmodifiableMap(metrics);
    }
}
