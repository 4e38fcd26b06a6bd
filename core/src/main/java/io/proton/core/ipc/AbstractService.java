package io.proton.core.ipc;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A component that starts and stops once. stop runs doStop even after a failed start, so a
 * subclass releases whatever its start built before failing.
 */
public abstract class AbstractService {
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean stopped = new AtomicBoolean(false);

    public void start() {
        if (started.compareAndSet(false, true)) {
            doStart();
        }
    }

    public void stop() {
        if (stopped.compareAndSet(false, true)) {
            doStop();
        }
    }

    protected abstract void doStart();

    protected abstract void doStop();
}
