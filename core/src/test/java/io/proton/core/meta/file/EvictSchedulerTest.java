/*
 * Checks that EvictScheduler.doEviction removes a key whose access time is before a given cutoff
 * and keeps one whose access time was updated after it. Both keys are created in one namespace.
 * The test then sleeps until the clock passes the cutoff, touches one key, and calls doEviction
 * directly. The finally block closes the namespace group and shuts the store down even when an
 * assertion fails.
 */
package io.proton.core.meta.file;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.entity.MetaURI;
import io.proton.common.lock.SimpleIdLocks;
import io.proton.core.entity.Consistency;
import io.proton.core.entity.Namespace;
import io.proton.core.meta.server.NamespaceGroup;
import io.proton.core.meta.store.Context;
import io.proton.core.meta.store.KeyInfo;
import io.proton.core.meta.store.KeyStore;
import io.proton.core.meta.store.MetaStore;
import io.proton.core.meta.store.MetaStoreFactory;

import java.util.Collections;

import org.junit.Test;

public class EvictSchedulerTest {

    @Test
    public void evictsOnlyKeysNotAccessedSinceTheCutoff() throws Exception {
        Conf conf = new Conf().set(ConfKeys.META_KV_STORE_IMPL, "io.proton.core.kv.mem.MemKVStore");
        MetaStore store = MetaStoreFactory.create(conf);
        NamespaceGroup nsGroup = new NamespaceGroup(conf, store.nsStore());
        KeyStore keys = store.keyStore();
        Namespace ns = nsGroup.getOrCreate(MetaURI.of("local://evict"), Consistency.STRONG);
        try (EvictScheduler evictor = new EvictScheduler(new SimpleIdLocks<>(), nsGroup, keys, 3_600_000L, 3_600_000L)) {
            KeyInfo stale = keys.create(Context.DEFAULT, ns.id(), "/stale", new byte[] {1}, Collections.emptyList());
            keys.create(Context.DEFAULT, ns.id(), "/read", new byte[] {1}, Collections.emptyList());
            // cutoff is one past the stale key's access time, so that key falls before it; the
            // wait makes sure the later update on /read gets a time at or after cutoff.
            long cutoff = stale.accessTime() + 1;
            while (System.currentTimeMillis() < cutoff) {
                Thread.sleep(1);
            }
            // Reading a key moves it past the cutoff.
            keys.updateAccessTime(Context.DEFAULT, ns.id(), "/read");

            evictor.doEviction(cutoff);
            assertNull(keys.accessKeyOrNull(Context.DEFAULT, ns.id(), "/stale"));
            assertNotNull(keys.accessKeyOrNull(Context.DEFAULT, ns.id(), "/read"));
        } finally {
            nsGroup.close();
            store.shutdown();
        }
    }
}
