package io.proton.core.bfs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stream that writes a new file of a BackendFS.
 */
public abstract class FSOutputStream extends OutputStream {
    /**
     * Bytes written so far.
     */
    public abstract long pos() throws IOException;

    public abstract boolean autoCommit();

    /**
     * What commitFile or abortFile takes once the stream is closed; null with autoCommit.
     */
    public abstract CommitData commitData() throws IOException;
}
