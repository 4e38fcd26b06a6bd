/*
 * A named node that sorts by plain string order of its name.
 */
package io.proton.core.meta.syncer;

public interface DiffNode<T> extends Comparable<DiffNode<T>> {
    String name();

    T node();

    @Override
    default int compareTo(DiffNode<T> o) {
        return this.name().compareTo(o.name());
    }

}
