package io.proton.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies, and possibly transforms, everything in an InputStream into an OutputStream; returns the
 * number of bytes written. Neither stream is closed.
 */
@FunctionalInterface
public interface PipeIO {
    long pipeInto(InputStream in, OutputStream out) throws IOException;
}
