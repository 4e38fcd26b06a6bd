package io.proton.common.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that can report and change its position.
 */
public abstract class SeekableInputStream extends InputStream {

    public abstract long pos() throws IOException;

    public abstract void seek(long newPos) throws IOException;
}
