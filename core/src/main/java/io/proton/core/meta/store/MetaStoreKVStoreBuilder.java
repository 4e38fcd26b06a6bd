package io.proton.core.meta.store;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.core.kv.KVStore;
import io.proton.core.kv.KVStoreFactory;
import io.proton.core.kv.KVStoreOpts;
import io.proton.shaded.com.google.common.collect.ImmutableList;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Gives every caller in the process the same KV store: the "kv" service and the meta store share
 * it, RocksDB locks its directory against a second open, and two in-memory stores would diverge.
 * Each caller gets its own handle; the store shuts down when the last handle does, and the next
 * createKVStore opens it again.
 */
public final class MetaStoreKVStoreBuilder {
    private static final List<String> COLUMN_FAMILIES = ImmutableList.of("inode", "block", "key-info", "key-block");

    private static KVStore store;
    private static int handles;

    private MetaStoreKVStoreBuilder() {
    }

    public static synchronized KVStore createKVStore(Conf conf) {
        if (store == null) {
            store = KVStoreFactory.create(KVStoreOpts.builder()
                .implClass(conf.get(ConfKeys.META_KV_STORE_IMPL))
                .rocksDBDataDir(conf.get(ConfKeys.META_KV_STORE_DIR))
                .rocksDBOptions(conf.get(ConfKeys.META_KV_STORE_ROCKSDB_OPTIONS))
                .columnFamilies(COLUMN_FAMILIES)
                .build(), conf);
        }
        handles++;
        KVStore shared = store;
        AtomicBoolean released = new AtomicBoolean(false);
        return (KVStore) Proxy.newProxyInstance(KVStore.class.getClassLoader(), new Class<?>[] {KVStore.class},
            (proxy, method, args) -> {
                if (method.getName().equals("shutdown")) {
                    if (released.compareAndSet(false, true)) {
                        release();
                    }
                    return null;
                }
                try {
                    return method.invoke(shared, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
    }

    private static synchronized void release() {
        if (--handles == 0) {
            KVStore last = store;
            store = null;
            last.shutdown();
        }
    }
}
