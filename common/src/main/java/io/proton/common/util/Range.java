package io.proton.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The half-open byte range [off, off + len).
 */
public final class Range {

    private final long off;
    private final long len;

    private Range(long off, long len) {
        this.off = off;
        this.len = len;
    }

    public static Range of(long off, long len) {
        return new Range(off, len);
    }

    /**
     * Cuts [0, total) into ranges of size bytes; the last one may be shorter.
     */
    public static List<Range> split(long total, long size) {
        List<Range> ranges = new ArrayList<>();
        for (long off = 0; off < total; off += size) {
            ranges.add(of(off, Math.min(size, total - off)));
        }
        return ranges;
    }

    public long off() {
        return off;
    }

    public long len() {
        return len;
    }

    public long end() {
        return off + len;
    }

    /**
     * Widens the range so that both ends fall on multiples of unit.
     */
    public Range alignTo(int unit) {
        long start = off - off % unit;
        long stop = (end() + unit - 1) / unit * unit;
        return of(start, stop - start);
    }

    public boolean overlap(Range o) {
        return off < o.end() && o.off < end();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Range)) {
            return false;
        }
        Range that = (Range) o;
        return off == that.off && len == that.len;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(off) * 31 + Long.hashCode(len);
    }

    @Override
    public String toString() {
        return "[" + off + ", " + end() + ")";
    }
}
