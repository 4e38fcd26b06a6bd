/*
 * Describes a key range scan: start and stop keys, whether each is inclusive, and direction.
 * Instances come only from Builder, which defaults to an empty inclusive start, an empty exclusive
 * stop and forward order. It checks the bound order only when both keys are non-empty.
 */
package io.proton.core.kv;

import io.proton.common.util.Bytes;
import io.proton.shaded.com.google.common.base.Preconditions;

public class Scan {
    private final byte[] start;
    private final boolean includeStart;
    private final byte[] stop;
    private final boolean includeStop;
    private final boolean reversed;

    private Scan(byte[] start, boolean includeStart, byte[] stop, boolean includeStop, boolean reversed) {
        this.start = start;
        this.includeStart = includeStart;
        this.stop = stop;
        this.includeStop = includeStop;
        this.reversed = reversed;
    }

    public static Builder builder() {
        return new Builder();
    }

    public byte[] start() {
        return start;
    }

    public boolean includeStart() {
        return includeStart;
    }

    public byte[] stop() {
        return stop;
    }

    public boolean includeStop() {
        return includeStop;
    }

    public boolean reversed() {
        return reversed;
    }

    /**
     * A null key, or one equal to Bytes.EMPTY_BYTES, counts as empty.
     */
    public boolean isStartEmpty() {
        return isEmptyKey(start);
    }

    public boolean isStopEmpty() {
        return isEmptyKey(stop);
    }

    public static class Builder {
        private byte[] start = Bytes.EMPTY_BYTES;
        private boolean includeStart = true;
        private byte[] stop = Bytes.EMPTY_BYTES;
        private boolean includeStop = false;
        private boolean reversed = false;

        public Builder startAt(byte[] start) {
            return startAt(start, true);
        }

        public Builder startAt(byte[] start, boolean inclusive) {
            this.start = start;
            this.includeStart = inclusive;
            return this;
        }

        public Builder stopAt(byte[] stop) {
            return stopAt(stop, false);
        }

        public Builder stopAt(byte[] stop, boolean inclusive) {
            this.stop = stop;
            this.includeStop = inclusive;
            return this;
        }

        public Builder reversed(boolean reversed) {
            this.reversed = reversed;
            return this;
        }

        public Scan build() {
            // The order check runs only when both bounds are non-empty, so either bound may be
            // empty with any key on the other side.
            if (!isEmptyKey(this.start) && !isEmptyKey(this.stop)) {
                int cmp = Bytes.compareTo(this.start, this.stop);
                if (reversed) {
                    // Reversed scans need start above stop, and equal keys pass only when both
                    // ends are inclusive. Example: start {5} and stop {5} reversed with default
                    // flags fail, since includeStop is false and cmp is 0.
                    Preconditions.checkArgument(includeStart && includeStop ? cmp >= 0 : cmp > 0,
                            "If both start and stop are inclusive, be ensured that start >= stop; otherwise, start > stop");
                } else {
                    // Forward scans need start below stop, or equal when both ends are inclusive.
                    // Start {1} and stop {2} pass with cmp below 0, while start {2} and stop {1}
                    // throw IllegalArgumentException.
                    Preconditions.checkArgument(includeStart && includeStop ? cmp <= 0 : cmp < 0,
                            "If both start and stop are inclusive, be ensured that start <= stop; otherwise, start < stop");
                }
            }
            return new Scan(start, includeStart, stop, includeStop, reversed);
        }
    }

    private static boolean isEmptyKey(byte[] key) {
        return key == null || Bytes.equals(key, Bytes.EMPTY_BYTES);
    }
}
