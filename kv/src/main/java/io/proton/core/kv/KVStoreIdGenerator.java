/*
 * Hands out ids from blocks of 1000 reserved through a KVStore counter keyed by the generator's
 * name. When no block is held or the current one is used up, nextId raises the stored counter by
 * the block size and starts a new FreeId just below it. Both public methods are synchronized on
 * the instance.
 */
package io.proton.core.kv;

import io.proton.common.util.Bytes;
import io.proton.common.util.CommonUtils;
import io.proton.shaded.com.google.common.base.Preconditions;

public class KVStoreIdGenerator implements IdGenerator {
    private static final long ALLOC_ID_BATCH_SIZE = 1000;
    private final KVStore kvStore;
    private final String name;
    private final long initVal;
    private FreeId freeId;

    public KVStoreIdGenerator(KVStore kvStore, String name, long initVal) {
        Preconditions.checkNotNull(kvStore, "KVStore cannot be null");
        Preconditions.checkNotNull(name, "Name cannot be null");
        Preconditions.checkArgument(initVal >= 0, "Init value should not be a negative number");
        this.kvStore = kvStore;
        this.name = name;
        this.initVal = initVal;
    }

    @Override
    public synchronized long nextId() {
        // Example: initVal 0 and no stored counter give a stored value of 1000 and ids 0 to 999;
        // the 1001st call stores 2000 and starts at 1000.
        if (freeId == null || freeId.nextId() >= freeId.maxId()) {
            long maxId = increment(name, initVal, ALLOC_ID_BATCH_SIZE);
            long next = maxId - ALLOC_ID_BATCH_SIZE;
            freeId = new FreeId(next, maxId);
        }
        long id = freeId.nextId();
        freeId.advance();
        return id;
    }

    @Override
    public synchronized void reset() {
        // Runs only once a block has been reserved; if the delete succeeds, the next nextId
        // restarts from initVal.
        if (freeId != null) {
            CommonUtils.runQuietly(() -> kvStore.delete(counterKey(name)));
            freeId = null;
        }
    }

    private long increment(String name, long initial, long delta) {
        byte[] key = counterKey(name);
        byte[] buf = kvStore.get(key);
        long value = buf == null ? initial : Bytes.toLong(buf);
        if (delta != 0) {
            value += delta;
            kvStore.put(key, Bytes.toBytes(value));
        }
        return value;
    }

    private static byte[] counterKey(String key) {
        return Bytes.toBinary("C", key);
    }
}
