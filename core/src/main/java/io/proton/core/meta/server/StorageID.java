/*
 * An immutable pair of a storage id and the endpoint it serves on, built only through of(). It
 * does not override equals or hashCode, so two instances holding the same id and endpoint compare
 * unequal.
 */
package io.proton.core.meta.server;

import io.proton.common.util.Endpoint;
import io.proton.shaded.com.google.common.base.MoreObjects;

/**
 * A data server's storage id together with the endpoint it serves on.
 */
public class StorageID {
    private final long id;
    private final Endpoint endpoint;

    private StorageID(long id, Endpoint endpoint) {
        this.id = id;
        this.endpoint = endpoint;
    }

    public static StorageID of(long id, Endpoint endpoint) {
        return new StorageID(id, endpoint);
    }

    public long id() {
        return id;
    }

    public Endpoint endpoint() {
        return endpoint;
    }

    /**
     * Uses Guava's helper, giving text such as StorageID{id=3, endpoint=...} for logs.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("endpoint", endpoint)
                .toString();
    }
}
