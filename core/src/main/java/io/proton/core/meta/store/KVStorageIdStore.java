/*
 * Keeps storage ids both in the KV store and in a concurrent map. initialize fills the map from
 * the stored 'S' keys and sets up the id generator, so it must run before create. After that,
 * reads come only from the map, and each write or removal touches the KV store first and then the
 * map.
 */
package io.proton.core.meta.store;

import io.proton.common.conf.Conf;
import io.proton.common.util.Bytes;
import io.proton.common.util.Endpoint;
import io.proton.core.error.MetaException;
import io.proton.core.kv.IdGenerator;
import io.proton.core.kv.KVIter;
import io.proton.core.kv.KVStore;
import io.proton.core.kv.KVStoreIdGenerator;
import io.proton.core.kv.KeyValue;
import io.proton.core.meta.server.StorageID;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Storage ids in the default column family, key 'S' + id, value the endpoint "host:port". Every
 * block read resolves its locations here, so all ids are also kept in memory.
 */
public class KVStorageIdStore implements StorageStore {
    /**
     * The name passed to the id generator for the ids handed out here.
     */
    private static final String STORAGE_ID_NAME = "storage";

    private final KVStore kvStore;
    private final Map<Long, StorageID> storageIds = new ConcurrentHashMap<>();
    /**
     * Set only in initialize, which is why reset checks for null before using it.
     */
    private IdGenerator idGenerator;

    public KVStorageIdStore(KVStore kvStore) {
        this.kvStore = kvStore;
    }

    @Override
    public void initialize(Conf conf) throws MetaException {
        this.idGenerator = new KVStoreIdGenerator(kvStore, STORAGE_ID_NAME, 1L);
        // The range from 'S' to 'T' covers the keys that storageKey builds, one per stored id.
        try (KVIter iter = kvStore.scan(KVStore.DEFAULT_CF, Bytes.toBinary('S'), Bytes.toBinary('T'), false)) {
            while (iter.hasNext()) {
                KeyValue kv = iter.next();
                // The id follows the one-byte 'S' prefix, hence offset 1.
                long id = Bytes.toLong(kv.key(), 1);
                storageIds.put(id, StorageID.of(id, Endpoint.of(Bytes.toString(kv.val()))));
            }
        }
    }

    @Override
    public StorageID storageID(long id) {
        return storageIds.get(id);
    }

    @Override
    public StorageID create(Endpoint endpoint) {
        StorageID sid = StorageID.of(idGenerator.nextId(), endpoint);
        update(sid);
        return sid;
    }

    @Override
    public void update(StorageID sid) {
        // The endpoint is stored as its name() text, which Endpoint.of parses back in initialize.
        kvStore.put(storageKey(sid.id()), Bytes.toBytes(sid.endpoint().name()));
        storageIds.put(sid.id(), sid);
    }

    @Override
    public List<StorageID> list() {
        // Returns a copy, so callers cannot change the map; the order follows the hash map, not
        // the ids.
        return new ArrayList<>(storageIds.values());
    }

    @Override
    public void remove(long id) {
        kvStore.delete(storageKey(id));
        storageIds.remove(id);
    }

    @Override
    public void shutdown() throws MetaException {
        // Only the in-memory map is dropped; the entries in the KV store stay.
        storageIds.clear();
    }

    @Override
    public void reset() throws MetaException {
        // Clears cached ids and resets the generator, but the KV entries are left in place.
        storageIds.clear();
        if (idGenerator != null) {
            idGenerator.reset();
        }
    }

    private static byte[] storageKey(long id) {
        return Bytes.toBinary('S', id);
    }
}
