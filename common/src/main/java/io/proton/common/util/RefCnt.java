/*
 * Tracks owners of a resource in an atomic count. Both retain and release change the count in
 * compare-and-set loops and throw once it has reached 0, so a released object can't come back.
 */
package io.proton.common.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A reference-counted resource. The count starts at 1, held by the creator; the release that
 * drops it to 0 calls deallocate.
 */
public abstract class RefCnt {

    private final AtomicInteger refCnt = new AtomicInteger(1);

    public int retain() {
        // Retries when another thread changed the count between the read and the compareAndSet.
        while (true) {
            int cnt = refCnt.get();
            if (cnt <= 0) {
                throw new IllegalStateException("Cannot retain a released object: " + this);
            }
            if (refCnt.compareAndSet(cnt, cnt + 1)) {
                return cnt + 1;
            }
        }
    }

    public int release() {
        while (true) {
            int cnt = refCnt.get();
            if (cnt <= 0) {
                throw new IllegalStateException("Cannot release a released object: " + this);
            }
            if (refCnt.compareAndSet(cnt, cnt - 1)) {
                // Only the thread whose compareAndSet moved the count from 1 to 0 gets here, so
                // deallocate runs once.
                if (cnt == 1) {
                    deallocate();
                }
                return cnt - 1;
            }
        }
    }

    protected abstract void deallocate();
}
