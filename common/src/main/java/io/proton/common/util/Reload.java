package io.proton.common.util;

import java.util.List;

/**
 * Supplies the elements of a LazyReloadIter batch by batch.
 */
@FunctionalInterface
public interface Reload<T> {

    /**
     * Adds the next batch, possibly empty, to buf and returns true when the source is used up.
     * The elements added by that last call still count.
     */
    boolean fill(List<T> buf);
}
