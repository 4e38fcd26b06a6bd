package io.proton.common.io;

import java.io.IOException;

/**
 * Opens a new stream on each call; the caller closes it.
 */
@FunctionalInterface
public interface SeekableInputStreamProvider {
    SeekableInputStream newStream() throws IOException;
}
