package io.proton.common.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over the batches of a Reload, fetching the next batch only when the current one is
 * used up.
 */
public class LazyReloadIter<T> implements Iterator<T> {

    private final Reload<T> reload;
    private final List<T> buf = new ArrayList<>();
    private int pos;
    private boolean exhausted;

    public LazyReloadIter(Reload<T> reload) {
        this.reload = reload;
    }

    @Override
    public boolean hasNext() {
        // A batch may be empty without the source being used up, so keep filling.
        while (pos == buf.size() && !exhausted) {
            buf.clear();
            pos = 0;
            exhausted = reload.fill(buf);
        }
        return pos < buf.size();
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return buf.get(pos++);
    }
}
