package io.proton.common.metric;

import io.proton.shaded.com.codahale.metrics.Timer;

/**
 * Times a try-with-resources block into a Timer, including blocks that end with an exception.
 */
public class DurationContext implements AutoCloseable {
    private final Timer.Context context;

    public DurationContext(Timer timer) {
        this.context = timer.time();
    }

    @Override
    public void close() {
        context.stop();
    }
}
