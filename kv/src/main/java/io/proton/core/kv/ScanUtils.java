/*
 * Builds the key just past a prefix by dropping trailing 0xFF bytes and adding one to the last
 * remaining byte.
 */
package io.proton.core.kv;

import io.proton.common.util.Bytes;

public class ScanUtils {
    private ScanUtils() {
    }

    public static byte[] nextBinaryOfPrefix(byte[] array) {
        int plusIndex = array.length - 1;
        while (plusIndex >= 0 && array[plusIndex] == ((byte)0xFF)) {
            plusIndex--;
        }
        // An input of all 0xFF bytes, or an empty input, yields EMPTY_BYTES. Example: {0x01, 0xFF}
        // becomes {0x02}.
        if (plusIndex < 0) {
            return Bytes.EMPTY_BYTES;
        }
        byte[] next = new byte[plusIndex + 1];
        System.arraycopy(array, 0, next, 0, plusIndex);
        next[plusIndex] = (byte)(array[plusIndex] + 1);
        return next;
    }
}
