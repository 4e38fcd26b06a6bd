/*
 * Formats epoch milliseconds as readable timestamps with millisecond precision, using one shared
 * formatter.
 */
package io.proton.common.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public final class TimeUtils {

    /**
     * DateTimeFormatter is immutable and thread-safe, so one instance serves all callers; the JVM
     * default zone is fixed when the class loads.
     */
    private static final DateTimeFormatter FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

    private TimeUtils() {
    }

    public static String convertToReadable(long epochMillis) {
        return FORMAT.format(Instant.ofEpochMilli(epochMillis));
    }
}
