/*
 * Holds the stored metadata of one key: its numeric id, its name, its last access time, its length
 * and its content checksum. Instances are made only through the nested Builder, and build()
 * enforces the field rules before the private constructor runs. Builder.copy seeds a builder from
 * an existing instance so one field can be changed and the result rebuilt. equals, hashCode and
 * toString treat the checksum array by content rather than by array identity.
 */
package io.proton.core.meta.store;

import io.proton.common.util.Bytes;
import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Objects;

public class KeyInfo {
    private final long keyId;
    private final String key;
    private final long accessTime;
    private final long length;
    private final byte[] checksum;

    private KeyInfo(
            long keyId,
            String key,
            long accessTime,
            long length,
            byte[] checksum) {
        this.keyId = keyId;
        this.key = key;
        this.accessTime = accessTime;
        this.length = length;
        this.checksum = checksum;
    }

    public long keyId() {
        return keyId;
    }

    public String key() {
        return key;
    }

    public long accessTime() {
        return accessTime;
    }

    public long length() {
        return length;
    }

    public byte[] checksum() {
        return checksum;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the checksum by its bytes, so two instances that equals() accepts
        // also hash the same.
        return Objects.hash(keyId, key, accessTime, length, Arrays.hashCode(checksum));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof KeyInfo)) {
            return false;
        }

        KeyInfo that = (KeyInfo) o;
        // The primitive fields are boxed for Objects.equals, and the checksum is compared element
        // by element, so separately allocated arrays with identical bytes still count as equal.
        return Objects.equals(this.keyId, that.keyId())
                && Objects.equals(this.key, that.key())
                && Objects.equals(this.accessTime, that.accessTime())
                && Objects.equals(this.length, that.length())
                && Arrays.equals(this.checksum, that.checksum());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("keyId", keyId)
                .add("key", key)
                .add("accessTime", accessTime)
                .add("length", length)
                .add("checksum", Bytes.toReadable(checksum))
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private long keyId;
        private String key;
        private long accessTime;
        private long length;
        private byte[] checksum;

        public Builder keyId(long keyId) {
            this.keyId = keyId;
            return this;
        }

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder accessTime(long accessTime) {
            this.accessTime = accessTime;
            return this;
        }

        public Builder length(long length) {
            this.length = length;
            return this;
        }

        public Builder checksum(byte[] checksum) {
            this.checksum = checksum;
            return this;
        }

        /**
         * All five fields are taken from the given instance, and the checksum array reference is
         * reused as is.
         */
        public Builder copy(KeyInfo o) {
            this.keyId = o.keyId;
            this.key = o.key;
            this.accessTime = o.accessTime;
            this.length = o.length;
            this.checksum = o.checksum;

            return this;
        }

        public KeyInfo build() {
            // keyId must be at least KeyStore.FIRST_KEY_ID (1), so a builder whose keyId was never
            // set (0) fails here. key and checksum must be set (NullPointerException otherwise),
            // and accessTime and length may be zero but not negative (IllegalArgumentException).
            Preconditions.checkArgument(keyId >= KeyStore.FIRST_KEY_ID, "key id must be >= %s", KeyStore.FIRST_KEY_ID);
            Preconditions.checkNotNull(key, "key cannot be null");
            Preconditions.checkArgument(accessTime >= 0, "access time must be >= 0");
            Preconditions.checkArgument(length >= 0, "length must be >= 0");
            Preconditions.checkNotNull(checksum, "checksum cannot be null");

            return new KeyInfo(
                    keyId,
                    key,
                    accessTime,
                    length,
                    checksum);
        }
    }
}
