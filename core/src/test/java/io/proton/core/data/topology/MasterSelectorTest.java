/*
 * Tests master selection by MasterSelector instances that share one in-memory KVStore; each
 * reports the master's address through the single listener passed to its constructor. The first
 * test starts a and waits until a reports itself. It then starts b, waits until b also reports a,
 * stops a, and waits for b to report itself. The second test plants a long-expired record for a:1
 * under MasterSelector.KEY and drives a by hand with process instead of start.
 */
package io.proton.core.data.topology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.core.kv.KVStore;
import io.proton.core.kv.KVStoreFactory;
import io.proton.core.kv.KVStoreOpts;
import io.proton.core.kv.mem.MemKVStore;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;

public class MasterSelectorTest {
    /**
     * Short expire and check-round times let a takeover finish well inside the waitFor limit.
     */
    private final Conf conf = new Conf()
        .set(ConfKeys.DATA_SERVER_MASTER_EXPIRE_TIME, 500L)
        .set(ConfKeys.DATA_SERVER_MASTER_CHECK_ROUND_TIME, 50L);
    private KVStore store;

    @Before
    public void setUp() {
        store = KVStoreFactory.create(KVStoreOpts.builder().implClass(MemKVStore.class.getName()).build(), conf);
    }

    @Test
    public void followerTakesOverWhenTheMasterStops() throws Exception {
        AtomicReference<String> seenByA = new AtomicReference<>();
        AtomicReference<String> seenByB = new AtomicReference<>();
        MasterSelector a = new MasterSelector("a:1", store, conf, Collections.singletonList(seenByA::set));
        MasterSelector b = new MasterSelector("b:1", store, conf, Collections.singletonList(seenByB::set));
        a.start();
        waitFor(() -> "a:1".equals(seenByA.get()));
        b.start();
        // Waiting here makes sure b has first accepted a as master, so seeing b:1 afterwards shows
        // a takeover caused by stopping a.
        waitFor(() -> "a:1".equals(seenByB.get()));

        a.stop();
        waitFor(() -> "b:1".equals(seenByB.get()));
        b.stop();
    }

    @Test
    public void ownExpiredRecordIsReplaced() {
        // A restarted server finds the record it wrote before, long expired.
        store.put(MasterSelector.KEY, MasterSelector.toBytes("a:1", 0L));
        AtomicReference<String> seen = new AtomicReference<>();
        MasterSelector a = new MasterSelector("a:1", store, conf, Collections.singletonList(seen::set));
        a.process();
        a.process();
        assertEquals("a:1", seen.get());
    }

    /**
     * Polls every 50 ms, at most 600 times (about 30 seconds), then asserts once more, so a
     * condition that never holds fails the test instead of hanging it.
     */
    private static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.get(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.get());
    }
}
