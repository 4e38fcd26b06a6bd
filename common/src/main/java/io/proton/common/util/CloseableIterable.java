/*
 * An Iterable holding a resource; close throws no checked exception.
 */
package io.proton.common.util;

import java.io.Closeable;

public interface CloseableIterable<T> extends Iterable<T>, Closeable {

    @Override
    void close();
}
