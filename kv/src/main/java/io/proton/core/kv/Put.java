/*
 * A single key-value write for a Batch, holding column family, key and value arrays. write emits
 * cf, key and val in that order, each as a Writable.writeInt length followed by the bytes. read
 * restores them in the same order into new arrays, so a Put read from another Put's output
 * compares equal to it.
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

public class Put implements Op {
    private byte[] cf;
    private byte[] key;
    private byte[] val;

    /**
     * For deserialization only; all three arrays are null until read runs.
     */
    public Put() {
    }

    public Put(byte[] key, byte[] val) {
        this(KVStore.DEFAULT_CF, key, val);
    }

    /**
     * Package-private; other packages reach a non-default column family through Batch.put(cf, key,
     * val).
     */
    Put(byte[] cf, byte[] key, byte[] val) {
        this.cf = cf;
        this.key = key;
        this.val = val;
    }

    @Override public OpType opType() {
        return OpType.PUT;
    }

    public byte[] cf() {
        return cf;
    }

    public byte[] key() {
        return key;
    }

    public byte[] val() {
        return val;
    }

    @Override public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("cf", Bytes.toReadable(cf))
                .add("key", Bytes.toReadable(key))
                .add("val", Bytes.toReadable(val))
                .toString();
    }

    @Override
    public void write(DataOutput out) throws IOException {
        Writable.writeInt(out, cf.length);
        out.write(cf);
        Writable.writeInt(out, key.length);
        out.write(key);
        Writable.writeInt(out, val.length);
        out.write(val);
    }

    @Override
    public void read(DataInput in) throws IOException {
        cf = new byte[Writable.readInt(in)];
        in.readFully(cf);
        key = new byte[Writable.readInt(in)];
        in.readFully(key);
        // A zero length yields an empty array, not null.
        val = new byte[Writable.readInt(in)];
        in.readFully(val);
    }

    @Override public int hashCode() {
        return Objects.hash(Arrays.hashCode(cf), Arrays.hashCode(key), Arrays.hashCode(val));
    }

    /**
     * Compares array contents, so equality does not depend on array identity.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Put)) return false;
        Put that = (Put) o;
        return Arrays.equals(cf, that.cf) && Arrays.equals(key, that.key) && Arrays.equals(val, that.val);
    }
}
