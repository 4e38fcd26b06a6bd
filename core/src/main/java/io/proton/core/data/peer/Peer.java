package io.proton.core.data.peer;

import io.proton.common.io.TransferIO;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One end of a block transfer connection. Reads and writes block, each within its timeout.
 */
public interface Peer extends Closeable {
    InputStream inputStream();

    OutputStream outputStream();

    /**
     * Sends len bytes of io starting at pos, zero-copy where the platform allows it.
     */
    void transferFrom(TransferIO io, long pos, long len) throws IOException;

    boolean isClosed();
}
