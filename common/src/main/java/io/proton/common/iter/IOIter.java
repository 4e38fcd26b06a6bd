package io.proton.common.iter;

import java.io.Closeable;
import java.io.IOException;

/**
 * An iterator whose steps may fail with IOException; closing it releases what it reads from.
 */
public interface IOIter<T> extends Closeable {

    boolean hasNext() throws IOException;

    T next() throws IOException;
}
