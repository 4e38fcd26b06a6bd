/*
 * Keeps one Codahale Timer per key-value store operation, exposes each through an accessor of the
 * same name, and registers all seven under matching names when setUp runs.
 */
package io.proton.core.metric;

import io.proton.common.metric.source.Source;
import io.proton.shaded.com.codahale.metrics.Timer;

public class KVStoreSource extends Source {

    /**
     * Each Timer is created once per instance and never replaced, so an accessor returns the same
     * Timer that setUp registers, whether it is called before or after setUp.
     */
    private final Timer get = new Timer();
    private final Timer multiGet = new Timer();
    private final Timer put = new Timer();
    private final Timer writeBatch = new Timer();
    private final Timer delete = new Timer();
    private final Timer scan = new Timer();
    private final Timer cas = new Timer();

    public KVStoreSource(String name) {
        super(name);
    }

    public Timer get() {
        return get;
    }

    public Timer multiGet() {
        return multiGet;
    }

    public Timer put() {
        return put;
    }

    public Timer writeBatch() {
        return writeBatch;
    }

    public Timer delete() {
        return delete;
    }

    public Timer scan() {
        return scan;
    }


    public Timer cas() {
        return cas;
    }

    @Override
    public void setUp() {
        // The string passed here is the registered metric name; it is set separately from the
        // accessor name, so renaming one does not change the other.
        register("get", get);
        register("multiGet", multiGet);
        register("put", put);
        register("writeBatch", writeBatch);
        register("delete", delete);
        register("scan", scan);
        register("cas", cas);
    }
}
