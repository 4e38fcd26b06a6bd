/*
 * Loads the MetaStore class named by METASTORE_IMPL, creates it through its no-argument
 * constructor and initializes it with the same Conf. Any failure is rethrown as an unchecked
 * RuntimeException.
 */
package io.proton.core.meta.store;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;

public class MetaStoreFactory {
    private MetaStoreFactory() {
    }

    public static MetaStore create(Conf conf) {
        try {
            Class<?> clazz = Class.forName(conf.get(ConfKeys.METASTORE_IMPL));
            MetaStore store = (MetaStore) clazz.getDeclaredConstructor().newInstance();
            store.initialize(conf);
            return store;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
