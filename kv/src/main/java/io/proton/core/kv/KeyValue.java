/*
 * Pairs one key with its value, as produced by a KVIter. The constructor and of both keep the
 * given arrays as passed, so later changes to those arrays show through key and val. toString
 * renders both through Bytes.toReadable.
 */
package io.proton.core.kv;

import io.proton.common.util.Bytes;
import io.proton.shaded.com.google.common.base.MoreObjects;

public class KeyValue {
    private final byte[] key;
    private final byte[] val;

    public KeyValue(byte[] key, byte[] val) {
        this.key = key;
        this.val = val;
    }

    public static KeyValue of(byte[] key, byte[] val) {
        return new KeyValue(key, val);
    }

    public byte[] key() {
        return key;
    }

    public byte[] val() {
        return val;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("key", Bytes.toReadable(key))
                .add("val", Bytes.toReadable(val))
                .toString();
    }
}
