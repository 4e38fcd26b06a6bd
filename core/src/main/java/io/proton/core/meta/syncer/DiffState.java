/*
 * Sorts a left/right pair by which sides are non-null. NEITHER_EXIST is returned only when both
 * arguments are null.
 */
package io.proton.core.meta.syncer;

public enum DiffState {
    BOTH_EXIST,
    NEITHER_EXIST,
    ONLY_LEFT_EXIST,
    ONLY_RIGHT_EXIST;

    public static <L, R> DiffState valueOf(L left, R right) {
        if (left == null) {
            if (right == null) {
                return NEITHER_EXIST;
            }

            return ONLY_RIGHT_EXIST;
        }

        if (right == null) {
            return ONLY_LEFT_EXIST;
        }

        return BOTH_EXIST;
    }
}
