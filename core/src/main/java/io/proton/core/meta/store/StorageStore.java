package io.proton.core.meta.store;

import io.proton.common.util.Endpoint;
import io.proton.core.meta.server.StorageID;

import java.util.List;

/**
 * Persistent registry of data server storage ids and the endpoint each one was last seen at.
 */
public interface StorageStore extends Store {
    /**
     * Returns null for an id that was never created.
     */
    StorageID storageID(long id);

    /**
     * Allocates a new id for the endpoint and stores it.
     */
    StorageID create(Endpoint endpoint);

    /**
     * Stores a new endpoint for an existing id.
     */
    void update(StorageID storageID);

    List<StorageID> list();

    void remove(long id);
}
