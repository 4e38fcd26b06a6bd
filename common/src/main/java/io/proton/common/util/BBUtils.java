package io.proton.common.util;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public final class BBUtils {

    private BBUtils() {
    }

    /**
     * Returns the next len bytes of src as a slice and moves src's position past them.
     */
    public static ByteBuffer read(ByteBuffer src, int len) {
        if (len < 0 || src.remaining() < len) {
            throw new BufferUnderflowException();
        }
        ByteBuffer slice = src.slice();
        slice.limit(len);
        src.position(src.position() + len);
        return slice;
    }
}
