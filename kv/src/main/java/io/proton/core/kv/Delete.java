/*
 * A single-key delete operation that can be placed in a Batch and serialized. write emits the
 * column family and then the key, each as a Writable.writeInt length followed by the raw bytes.
 * read consumes the same sequence into fresh arrays, so the two field orders must stay identical.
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

public class Delete implements Op {
    private byte[] cf;
    private byte[] key;

    /**
     * Empty instance for deserialization; its fields stay null until read fills them.
     */
    public Delete() {
    }

    public Delete(byte[] key) {
        this(KVStore.DEFAULT_CF, key);
    }

    /**
     * Package-private, so callers outside this package set a column family only through
     * Batch.delete(cf, key).
     */
    Delete(byte[] cf, byte[] key) {
        this.cf = cf;
        this.key = key;
    }

    @Override
    public OpType opType() {
        return OpType.DELETE;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        Writable.writeInt(out, cf.length);
        out.write(cf);
        Writable.writeInt(out, key.length);
        out.write(key);
    }

    @Override
    public void read(DataInput in) throws IOException {
        cf = new byte[Writable.readInt(in)];
        in.readFully(cf);
        key = new byte[Writable.readInt(in)];
        in.readFully(key);
    }

    public byte[] cf() {
        return cf;
    }

    public byte[] key() {
        return key;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("cf", Bytes.toReadable(cf))
                .add("key", Bytes.toReadable(key))
                .toString();
    }

    @Override
    public int hashCode() {
        // Hashes array contents rather than identities, to match equals.
        return Objects.hash(Arrays.hashCode(cf), Arrays.hashCode(key));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Delete)) return false;
        Delete that = (Delete) o;
        return Arrays.equals(cf, that.cf) && Arrays.equals(key, that.key);
    }
}
