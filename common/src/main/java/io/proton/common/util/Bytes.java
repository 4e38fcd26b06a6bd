/*
 * Converts strings, ints and longs to and from byte arrays, prints bytes readably and builds
 * composite keys from typed parts. putInt and putLong fill from the last byte back while shifting
 * the value right by 8, and toInt and toLong read from the first byte forward while shifting left,
 * so a value written by one is read back by the other. Because the byte order is big-endian,
 * non-negative longs sort numerically under compareTo.
 */
package io.proton.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

/**
 * Byte array helpers. Numbers are big-endian and arrays compare as unsigned bytes, the order of
 * RocksDB's bytewise comparator.
 */
public final class Bytes {

    public static final byte[] EMPTY_BYTES = new byte[0];

    private Bytes() {
    }

    public static byte[] toBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] toBytes(long v) {
        byte[] b = new byte[Long.BYTES];
        putLong(b, 0, v);
        return b;
    }

    public static String toString(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    public static String toString(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.UTF_8);
    }

    public static long toLong(byte[] b) {
        return toLong(b, 0);
    }

    public static long toLong(byte[] b, int off) {
        long v = 0;
        // Reads exactly eight bytes from off; an array shorter than off + 8 throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < Long.BYTES; i++) {
            // The & 0xFF stops a byte such as 0x80 from sign-extending into every high bit; bytes
            // 00 00 00 00 00 00 01 02 give 0x0102 = 258.
            v = (v << 8) | (b[off + i] & 0xFF);
        }
        return v;
    }

    public static int toInt(byte[] b, int off) {
        int v = 0;
        for (int i = 0; i < Integer.BYTES; i++) {
            v = (v << 8) | (b[off + i] & 0xFF);
        }
        return v;
    }

    public static void putByte(byte[] b, int off, byte v) {
        b[off] = v;
    }

    public static void putInt(byte[] b, int off, int v) {
        for (int i = Integer.BYTES - 1; i >= 0; i--) {
            // The cast keeps only the low 8 bits, so putInt(b, 0, 258) writes 00 00 01 02.
            b[off + i] = (byte) v;
            v >>>= 8;
        }
    }

    public static void putLong(byte[] b, int off, long v) {
        for (int i = Long.BYTES - 1; i >= 0; i--) {
            b[off + i] = (byte) v;
            v >>>= 8;
        }
    }

    public static void putBytes(byte[] dst, int off, byte[] src) {
        System.arraycopy(src, 0, dst, off, src.length);
    }

    /**
     * Unsigned lexicographic order; a proper prefix sorts first.
     */
    public static int compareTo(byte[] a, byte[] b) {
        return Arrays.compareUnsigned(a, b);
    }

    public static boolean equals(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /**
     * Printable ASCII stays as is, every other byte becomes \xNN.
     */
    public static String toReadable(byte[] b) {
        if (b == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            int c = x & 0xFF;
            // A backslash is escaped too, as \x5C, so a literal backslash in the input can't be
            // mistaken for an escape; bytes 'a', 0x00 print as a\x00.
            if (c >= ' ' && c < 0x7F && c != '\\') {
                sb.append((char) c);
            } else {
                sb.append(String.format("\\x%02X", c));
            }
        }
        return sb.toString();
    }

    public static void checkOverflow(byte[] buf, int off, int len) {
        if (buf == null) {
            throw new IndexOutOfBoundsException("Buffer is null");
        }
        // Throws IndexOutOfBoundsException when off or len is negative or off + len exceeds the
        // length, overflow included.
        Objects.checkFromIndexSize(off, len, buf.length);
    }

    /**
     * Concatenates the parts into a key that sorts part by part: a Character is one byte, a Long
     * eight big-endian bytes and a String its UTF-8 bytes, with no separators.
     */
    public static byte[] toBinary(Object... parts) {
        // Encodes every part first to learn the total size, then copies them in order;
        // toBinary('a', 5L, "x") gives 1 + 8 + 1 = 10 bytes.
        int size = 0;
        byte[][] encoded = new byte[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            Object p = parts[i];
            if (p instanceof Character) {
                // Casting through byte keeps only the low 8 bits of the char.
                encoded[i] = new byte[] {(byte) (char) p};
            } else if (p instanceof Long) {
                encoded[i] = toBytes((long) p);
            } else if (p instanceof String) {
                encoded[i] = toBytes((String) p);
            } else {
                // A null part also lands here, since instanceof is false for null.
                throw new IllegalArgumentException("Unsupported key part: " + p);
            }
            size += encoded[i].length;
        }
        byte[] key = new byte[size];
        int off = 0;
        for (byte[] e : encoded) {
            putBytes(key, off, e);
            off += e.length;
        }
        return key;
    }
}
