/*
 * Collects put, delete and delete-range operations in call order so a KVStore can apply them
 * together through writeBatch. Each builder method wraps its arguments in a Put, Delete or
 * DeleteRange and returns the same batch for chaining. Overloads without a column family use
 * KVStore.DEFAULT_CF through the op constructors.
 */
package io.proton.core.kv;

import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

public class Batch {
    private final List<Op> ops = Lists.newArrayList();

    public static Batch create() {
        return new Batch();
    }

    public Batch put(byte[] key, byte[] val) {
        ops.add(new Put(key, val));
        return this;
    }

    public Batch put(byte[] cf, byte[] key, byte[] val) {
        ops.add(new Put(cf, key, val));
        return this;
    }

    public Batch delete(byte[] key) {
        ops.add(new Delete(key));
        return this;
    }

    public Batch delete(byte[] cf, byte[] key) {
        ops.add(new Delete(cf, key));
        return this;
    }

    public Batch deleteRange(byte[] start, byte[] end) {
        ops.add(new DeleteRange(start, end));
        return this;
    }

    public Batch deleteRange(byte[] cf, byte[] start, byte[] end) {
        ops.add(new DeleteRange(cf, start, end));
        return this;
    }

    /**
     * Returns the live internal list, not a copy, so changes made through it change the batch.
     */
    public List<Op> ops() {
        return ops;
    }

    @Override public String toString() {
        MoreObjects.ToStringHelper ret = MoreObjects.toStringHelper(this);
        ops.forEach(op -> ret.addValue(op.toString()));
        return ret.toString();
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Batch)) return false;
        Batch that = (Batch) o;
        // Two batches are equal only if they hold equal ops in the same order, and the op classes
        // compare array contents.
        return ops.equals(that.ops);
    }

    @Override public int hashCode() {
        return Objects.hash(ops);
    }
}
