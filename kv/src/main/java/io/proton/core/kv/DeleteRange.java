/*
 * Describes a range delete bounded by start and end within one column family, as an op for a
 * Batch. write emits cf, start and end in that order, each as a Writable.writeInt length and then
 * the bytes, and read refills the fields in the same order. For example, a three-byte cf, start
 * {1} and end {2} are written as length 3 plus three bytes, length 1 plus one byte, and length 1
 * plus one byte.
 */
package io.proton.core.kv;

import io.proton.common.io.Writable;
import io.proton.common.util.Bytes;
import io.proton.shaded.com.google.common.base.MoreObjects;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

public class DeleteRange implements Op {
    private byte[] cf;
    private byte[] start;
    private byte[] end;

    /**
     * Empty instance for read to fill; until then all three arrays are null, and write would throw
     * NullPointerException on cf.length.
     */
    public DeleteRange() {
    }

    public DeleteRange(byte[] start, byte[] end) {
        this(KVStore.DEFAULT_CF, start, end);
    }

    /**
     * Package-private; from outside the package, Batch.deleteRange(cf, start, end) is the route to
     * a non-default column family.
     */
    DeleteRange(byte[] cf, byte[] start, byte[] end) {
        this.cf = cf;
        this.start = start;
        this.end = end;
    }

    public byte[] cf() {
        return cf;
    }

    public byte[] start() {
        return start;
    }

    public byte[] end() {
        return end;
    }

    @Override
    public OpType opType() {
        return OpType.DELETE_RANGE;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        Writable.writeInt(out, cf.length);
        out.write(cf);
        Writable.writeInt(out, start.length);
        out.write(start);
        Writable.writeInt(out, end.length);
        out.write(end);
    }

    @Override
    public void read(DataInput in) throws IOException {
        cf = new byte[Writable.readInt(in)];
        in.readFully(cf);
        start = new byte[Writable.readInt(in)];
        in.readFully(start);
        end = new byte[Writable.readInt(in)];
        in.readFully(end);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("cf", Bytes.toReadable(cf))
                .add("start", Bytes.toReadable(start))
                .add("end", Bytes.toReadable(end))
                .toString();
    }

    @Override
    public int hashCode() {
        return Objects.hash(Arrays.hashCode(cf), Arrays.hashCode(start), Arrays.hashCode(end));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeleteRange)) return false;
        DeleteRange that = (DeleteRange) o;
        // Compares all three arrays by content, so two ranges built from separate but equal arrays
        // are equal.
        return Arrays.equals(cf, that.cf) && Arrays.equals(start, that.start) && Arrays.equals(end, that.end);
    }
}
