/*
 * Loads the store class named in opts by reflection, creates it with its no-arg constructor, wraps
 * it in a DelegateKVStore and initializes it through the wrapper, which it returns.
 */
package io.proton.core.kv;

import io.proton.common.conf.Conf;
import io.proton.shaded.com.google.common.base.Preconditions;

public class KVStoreFactory {
    private KVStoreFactory() {}

    public static KVStore create(KVStoreOpts opts, Conf conf) {
        Preconditions.checkNotNull(opts, "KVStore options cannot be null");
        try {
            Class<?> clazz = Class.forName(opts.implClass());
            KVStore inner = (KVStore) clazz.getDeclaredConstructor().newInstance();
            KVStore store = new DelegateKVStore(inner);
            store.initialize(opts, conf);
            return store;
        } catch (Exception e) {
            // Any failure in loading, construction or initialize, including KVException, surfaces
            // as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }
}
