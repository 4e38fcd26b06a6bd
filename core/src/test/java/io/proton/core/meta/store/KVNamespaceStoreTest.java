/*
 * Creates a namespace in an in-memory MetaStore, calls MetaStore.reset, and checks that lookups by
 * the two names it was created with and by its id both fail with NOT_EXISTS. The nsStore obtained
 * before reset is reused afterwards, so it must not keep serving the dropped entries.
 */
package io.proton.core.meta.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.core.entity.Namespace;
import io.proton.core.error.MetaCode;
import io.proton.core.error.MetaException;

import org.junit.Test;

public class KVNamespaceStoreTest {

    @Test
    public void resetDropsNamespacesByNameAndById() throws Exception {
        MetaStore store = MetaStoreFactory.create(new Conf().set(ConfKeys.META_KV_STORE_IMPL, "io.proton.core.kv.mem.MemKVStore"));
        try {
            NamespaceStore nsStore = store.nsStore();
            Namespace ns = nsStore.createNs("oss", "bucket", new Conf());
            assertEquals(ns, nsStore.accessNs(ns.id()));

            store.reset();
            assertEquals(MetaCode.NOT_EXISTS, assertThrows(MetaException.class, () -> nsStore.accessNs("oss", "bucket")).code());
            assertEquals(MetaCode.NOT_EXISTS, assertThrows(MetaException.class, () -> nsStore.accessNs(ns.id())).code());
        } finally {
            store.shutdown();
        }
    }
}
