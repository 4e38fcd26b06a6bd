package io.proton.common.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An object that writes its fields to a DataOutput and reads them back in the same order.
 */
public interface Writable {

    void write(DataOutput out) throws IOException;

    void read(DataInput in) throws IOException;

    /**
     * Writes a non-negative int, such as a length or a count, as 4 big-endian bytes.
     */
    static void writeInt(DataOutput out, int v) throws IOException {
        out.writeInt(v);
    }

    static int readInt(DataInput in) throws IOException {
        int v = in.readInt();
        if (v < 0) {
            throw new IOException("Negative value read: " + v);
        }
        return v;
    }

    /**
     * Writes mark before v, so a reader that passes another mark, or reads at a wrong offset,
     * fails instead of taking unrelated bytes for the value.
     */
    static void writeInt(DataOutput out, int v, int mark) throws IOException {
        out.writeInt(mark);
        writeInt(out, v);
    }

    static int readInt(DataInput in, int mark) throws IOException {
        int m = in.readInt();
        if (m != mark) {
            throw new IOException(String.format("Unexpected mark %d, expected %d", m, mark));
        }
        return readInt(in);
    }
}
