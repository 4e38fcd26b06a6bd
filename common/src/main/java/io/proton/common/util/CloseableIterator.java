/*
 * Wraps iterators that hold resources so that closing a derived iterator closes its source.
 * transform applies a function lazily on each next, concat walks a closeable iterator of closeable
 * iterators, and withClose adapts a plain Iterator.
 */
package io.proton.common.util;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;

public interface CloseableIterator<T> extends Iterator<T>, Closeable {

    /**
     * Narrowed to throw no IOException, so callers in lambdas and finally blocks need no catch.
     */
    @Override
    void close();

    /**
     * A lazy view whose close closes this iterator.
     */
    default <R> CloseableIterator<R> transform(Function<? super T, ? extends R> fn) {
        return transform(this, fn);
    }

    /**
     * Drains the remaining elements.
     */
    default List<T> toList() {
        // Starts at the current position and leaves the iterator open; the caller still closes it.
        List<T> list = new ArrayList<>();
        forEachRemaining(list::add);
        return list;
    }

    static <F, T> CloseableIterator<T> transform(CloseableIterator<F> from, Function<? super F, ? extends T> fn) {
        return new CloseableIterator<T>() {
            @Override
            public boolean hasNext() {
                return from.hasNext();
            }

            @Override
            public T next() {
                // fn runs once per element, only when that element is fetched.
                return fn.apply(from.next());
            }

            @Override
            public void close() {
                from.close();
            }
        };
    }

    /**
     * Flattens the inner iterators lazily. Each inner iterator is closed as soon as it is used up,
     * on the thread that drains it; close closes the current inner iterator and the outer one.
     */
    static <T> CloseableIterator<T> concat(CloseableIterator<? extends CloseableIterator<? extends T>> iters) {
        return new CloseableIterator<T>() {
            private CloseableIterator<? extends T> current;

            @Override
            public boolean hasNext() {
                // Loops past empty inner iterators: for inners [] then [a], the first is closed
                // and the second is checked before true is returned.
                while (current == null || !current.hasNext()) {
                    if (current != null) {
                        CloseableIterator<? extends T> used = current;
                        // Cleared before closing, so that if close throws, the outer close won't
                        // close the same inner iterator twice.
                        current = null;
                        used.close();
                    }
                    if (!iters.hasNext()) {
                        return false;
                    }
                    current = iters.next();
                }
                return true;
            }

            @Override
            public T next() {
                // Calling hasNext here advances to a non-empty inner iterator, so current is set
                // whenever next reaches its return.
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return current.next();
            }

            @Override
            public void close() {
                // The finally closes the outer iterator even when closing the inner one throws.
                try {
                    if (current != null) {
                        current.close();
                        current = null;
                    }
                } finally {
                    iters.close();
                }
            }
        };
    }

    /**
     * Wraps an iterator that holds no resources; close does nothing.
     */
    static <T> CloseableIterator<T> withClose(Iterator<T> it) {
        return new CloseableIterator<T>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public T next() {
                return it.next();
            }

            @Override
            public void close() {
            }
        };
    }

    static <T> CloseableIterator<T> empty() {
        return withClose(Collections.emptyIterator());
    }
}
