/*
 * Wraps work that throws checked exceptions, either logging and dropping the failure, rethrowing
 * an IOException unchecked, or ending the process.
 */
package io.proton.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CommonUtils {

    private static final Logger LOG = LoggerFactory.getLogger(CommonUtils.class);

    private CommonUtils() {
    }

    @FunctionalInterface
    public interface RunWithException {
        void run() throws Exception;
    }

    @FunctionalInterface
    public interface RunWithIOException {
        void run() throws IOException;
    }

    /**
     * Runs r and logs, instead of throwing, whatever it throws.
     */
    public static void runQuietly(RunWithException r) {
        try {
            r.run();
        } catch (Throwable t) {
            LOG.warn("Ignored error.", t);
        }
    }

    public static void uncheckedIORun(RunWithIOException r) {
        try {
            r.run();
        } catch (IOException e) {
            // Lets code that may throw IOException run where only unchecked exceptions are
            // allowed, such as lambdas.
            throw new UncheckedIOException(e);
        }
    }

    public static void abnormalExit() {
        LOG.error("Exiting the JVM abnormally.");
        // Logs first, then exits with status 1.
        System.exit(1);
    }
}
