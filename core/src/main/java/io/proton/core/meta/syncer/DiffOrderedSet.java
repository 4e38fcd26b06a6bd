/*
 * Merges two sequences of named nodes into one lazy sequence of Diff pairs, in the way a sorted
 * merge join works. Nodes whose names match are paired, and any other node is emitted with null on
 * the missing side. Matches are found only when both inputs are sorted ascending by name. Each
 * call to iterator() on the result of create() starts fresh iterators over both inputs.
 */
package io.proton.core.meta.syncer;

import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class DiffOrderedSet<L, R> {
    private static final Comparator<String> NAME_ORDER = String::compareTo;

    private final Iterable<DiffNode<L>> lefts;
    private final Iterable<DiffNode<R>> rights;

    private DiffOrderedSet(Iterable<DiffNode<L>> lefts, Iterable<DiffNode<R>> rights) {
        this.lefts = lefts;
        this.rights = rights;
    }

    public static <L, R> DiffOrderedSet<L, R> of(Iterable<DiffNode<L>> lefts, Iterable<DiffNode<R>> rights) {
        return new DiffOrderedSet<>(lefts, rights);
    }

    public Iterable<Diff<L, R>> create() {
        return () -> {
            final Iterator<DiffNode<L>> leftIterator = lefts.iterator();
            final Iterator<DiffNode<R>> rightIterator = rights.iterator();
            return new Iterator<Diff<L, R>>() {
                // Lookahead buffers that hold a node already pulled from its input but not yet
                // emitted. A null buffer is refilled on the next call.
                private DiffNode<L> left = null;
                private DiffNode<R> right = null;

                @Override
                public boolean hasNext() {
                    return hasLeft() || hasRight();
                }

                private boolean hasLeft() {
                    return left != null || leftIterator.hasNext();
                }

                private boolean hasRight() {
                    return right != null || rightIterator.hasNext();
                }

                @Override
                public Diff<L, R> next() {
                    // Example with lefts a, c and rights b, c. First b is compared with a and (a,
                    // null) is emitted. Then b is compared with c and (null, b) is emitted.
                    // Finally c equals c and (c, c) is emitted.
                    if (hasNext()) {
                        if (left == null && leftIterator.hasNext()) {
                            left = leftIterator.next();
                        }

                        if (right == null && rightIterator.hasNext()) {
                            right = rightIterator.next();
                        }

                        Diff<L, R> res = null;
                        if (left != null && right != null) {
                            // The right name is compared against the left. A negative result means
                            // the right name sorts first, so it is emitted alone and left stays
                            // buffered for the next call.
                            int ret = NAME_ORDER.compare(right.name(), left.name());
                            if (ret < 0) {
                                res = Diff.of(null, right.node());
                                right = null;
                            } else if (ret == 0) {
                                res = Diff.of(left.node(), right.node());
                                left = null;
                                right = null;
                            } else {
                                res = Diff.of(left.node(), null);
                                left = null;
                            }
                        } else if (right != null) {
                            res = Diff.of(null, right.node());
                            right = null;
                        } else if (left != null) {
                            res = Diff.of(left.node(), null);
                            left = null;
                        }

                        return res;
                    }

                    throw new NoSuchElementException();
                }
            };
        };
    }
}
