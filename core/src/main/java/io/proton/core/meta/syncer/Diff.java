package io.proton.core.meta.syncer;

/**
 * A pair from DiffOrderedSet: the meta side on the left, the backend side on the right, either of
 * which may be null.
 */
public class Diff<L, R> {
    private final L left;
    private final R right;

    private Diff(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public static <L, R> Diff<L, R> of(L left, R right) {
        return new Diff<>(left, right);
    }

    public L left() {
        return left;
    }

    public R right() {
        return right;
    }

    public DiffState state() {
        return DiffState.valueOf(left, right);
    }
}
