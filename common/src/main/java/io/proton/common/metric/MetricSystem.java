package io.proton.common.metric;

import io.proton.common.conf.Conf;
import io.proton.shaded.com.codahale.metrics.jmx.JmxReporter;

/**
 * Reports MetricHub's metrics as JMX MBeans of the platform MBean server (domain "proton"), which
 * the HTTP servers' /jmx page lists. Sources added after start are reported too.
 */
public class MetricSystem {
    private final JmxReporter reporter;

    public MetricSystem(Conf conf) {
        this.reporter = JmxReporter.forRegistry(MetricHub.registry()).inDomain("proton").build();
    }

    public void start() {
        reporter.start();
    }

    public void stop() {
        reporter.stop();
    }
}
