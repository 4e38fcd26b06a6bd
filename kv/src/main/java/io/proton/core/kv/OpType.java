/*
 * Kinds of batch operation, with fixed numeric codes 0, 1 and 2 that value and of convert between.
 */
package io.proton.core.kv;

public enum OpType {
    PUT(0),
    DELETE(1),
    DELETE_RANGE(2);

    final int ordinal;

    OpType(int ordinal) {
        this.ordinal = ordinal;
    }

    public int value() {
        return ordinal;
    }

    /**
     * Maps a code back to its constant; any other number throws IllegalArgumentException.
     */
    public static OpType of(int ordinal) {
        if (ordinal == 0) {
            return PUT;
        } else if (ordinal == 1) {
            return DELETE;
        } else if (ordinal == 2) {
            return DELETE_RANGE;
        } else {
            throw new IllegalArgumentException("Unrecognized ordinal " + ordinal);
        }
    }
}
