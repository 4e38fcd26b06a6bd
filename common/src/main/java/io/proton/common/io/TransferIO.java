package io.proton.common.io;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.WritableByteChannel;

/**
 * A source that sends bytes straight to a channel (zero-copy where the platform allows it).
 */
public interface TransferIO extends Closeable {

    /**
     * Sends up to len bytes starting at pos to dst and returns how many were sent.
     */
    long transferTo(long pos, long len, WritableByteChannel dst) throws IOException;
}
