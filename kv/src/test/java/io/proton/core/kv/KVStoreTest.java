/*
 * Runs one set of KVStore tests against MemKVStore, RocksDBKVStore and
 * TransactionalRocksDBKVStore. Each is opened through KVStoreFactory in a fresh temporary folder
 * with a cf1 column family besides the default one. The cases cover point and multi reads, batches
 * with range deletes, prefix scans in both directions, compare-and-set, column family isolation
 * and reset, empty RocksDB options, a batch failing partway, and data and ids surviving a reopen.
 */
package io.proton.core.kv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.proton.common.conf.Conf;
import io.proton.common.util.Bytes;
import io.proton.core.kv.mem.MemKVStore;
import io.proton.core.kv.rocksdb.RocksDBKVStore;
import io.proton.core.kv.rocksdb.TransactionalRocksDBKVStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class KVStoreTest {
    private static final byte[] CF = Bytes.toBytes("cf1");

    @Parameterized.Parameters(name = "{0}")
    public static List<Object[]> stores() {
        // Each parameter is an implementation class name, passed to KVStoreOpts.implClass in open.
        return Arrays.asList(new Object[][] {{MemKVStore.class.getName()}, {RocksDBKVStore.class.getName()},
                {TransactionalRocksDBKVStore.class.getName()}});
    }

    @Parameterized.Parameter
    public String implClass;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String dir;
    private KVStore store;

    @Before
    public void setUp() throws Exception {
        dir = tmp.newFolder().getPath();
        store = open();
    }

    @After
    public void tearDown() {
        store.shutdown();
    }

    /**
     * Builds a store on the folder in dir, so calling it again after shutdown reopens the same
     * data for the disk-backed stores.
     */
    private KVStore open() {
        // The nested table options must reach RocksDB whole, inner ';' included.
        KVStoreOpts opts = KVStoreOpts.builder().implClass(implClass).rocksDBDataDir(dir)
                .columnFamilies(Arrays.asList("cf1"))
                .addRocksDBCfOptions("cf1", "write_buffer_size=1048576;block_based_table_factory={block_size=8192;};")
                .build();
        return KVStoreFactory.create(opts, new Conf());
    }

    private static byte[] b(String s) {
        return Bytes.toBytes(s);
    }

    /**
     * Closes the iterator through try-with-resources, so callers can pass a fresh scan inline.
     */
    private static List<String> keys(KVIter iter) {
        List<String> ret = new ArrayList<>();
        try (KVIter it = iter) {
            it.forEachRemaining(kv -> ret.add(Bytes.toReadable(kv.key())));
        }
        return ret;
    }

    @Test
    public void putGetMultiGet() {
        store.put(b("k1"), b("v1"));
        assertArrayEquals(b("v1"), store.get(b("k1")));
        assertNull(store.get(b("k2")));
        // The family and key lists are parallel, and values come back in the same order, with null
        // for a missing key.
        List<byte[]> vals = store.multiGet(Arrays.asList(KVStore.DEFAULT_CF, KVStore.DEFAULT_CF),
                Arrays.asList(b("k2"), b("k1")));
        assertNull(vals.get(0));
        assertArrayEquals(b("v1"), vals.get(1));
    }

    @Test
    public void writeBatch() {
        for (String k : new String[] {"a", "b", "c", "d"}) {
            store.put(b(k), b(k));
        }
        // deleteRange(b, d) removes b and c but keeps d, so after deleting a and adding e only d
        // and e remain.
        store.writeBatch(Batch.create().put(b("e"), b("e")).delete(b("a")).deleteRange(b("b"), b("d")));
        assertEquals(Arrays.asList("d", "e"), keys(store.scan(Scan.builder().build())));
    }

    @Test
    public void scanPrefixInByteOrder() {
        // The test expects the scan to return these keys in this numeric order, while O and Q,
        // just outside the P prefix, must be left out.
        long[] ids = {1L, 0x7FL, 0x80L, 0xFFL, 0x100L, Long.MAX_VALUE};
        for (long id : ids) {
            store.put(Bytes.toBinary("P", id), b("v"));
        }
        store.put(b("O"), b("v"));
        store.put(b("Q"), b("v"));
        byte[] prefix = b("P");
        List<String> expected = new ArrayList<>();
        for (long id : ids) {
            expected.add(Bytes.toReadable(Bytes.toBinary("P", id)));
        }
        assertEquals(expected, keys(store.scan(prefix, ScanUtils.nextBinaryOfPrefix(prefix), false)));

        // The reversed scan runs from the end bound down to the prefix and must yield the same
        // keys backwards.
        Scan reversed = Scan.builder().startAt(ScanUtils.nextBinaryOfPrefix(prefix), false)
                .stopAt(prefix, true).reversed(true).build();
        Collections.reverse(expected);
        assertEquals(expected, keys(store.scan(reversed)));
    }

    @Test
    public void cas() {
        // A null expected value means the key must be absent, and a null new value deletes the
        // key, as the last two steps show.
        assertTrue(store.cas(b("k"), null, b("v1")));
        assertFalse(store.cas(b("k"), null, b("v2")));
        assertFalse(store.cas(b("k"), b("other"), b("v2")));
        assertArrayEquals(b("v1"), store.get(b("k")));
        assertTrue(store.cas(b("k"), b("v1"), null));
        assertNull(store.get(b("k")));
    }

    @Test
    public void columnFamiliesAndReset() {
        store.put(b("k"), b("default"));
        // k holds different values in cf1 and the default family, and k2 exists only in cf1.
        store.writeBatch(Batch.create().put(CF, b("k"), b("cf")).put(CF, b("k2"), b("cf")));
        assertArrayEquals(b("default"), store.get(b("k")));
        assertArrayEquals(b("cf"), store.get(CF, b("k")));
        assertNull(store.get(b("k2")));
        assertEquals(Arrays.asList("k", "k2"), keys(store.scan(CF, Scan.builder().build())));

        store.reset();
        assertNull(store.get(b("k")));
        assertTrue(keys(store.scan(CF, Scan.builder().build())).isEmpty());
    }

    @Test
    public void emptyOptionsCreateTheStoreAndNewColumnFamilies() {
        for (List<String> cfs : Arrays.asList(Arrays.asList("cf1"), Arrays.asList("cf1", "cf2"))) {
            // Both rounds use the same separate folder with empty rocksDBOptions; the second round
            // reopens it with cf2 added, so an empty options string must still allow creating a
            // new family on an existing store.
            KVStore other = KVStoreFactory.create(KVStoreOpts.builder().implClass(implClass)
                    .rocksDBDataDir(dir + "-empty-options").columnFamilies(cfs).rocksDBOptions("").build(), new Conf());
            other.put(b(cfs.get(cfs.size() - 1)), b("k"), b("v"));
            assertArrayEquals(b("v"), other.get(b(cfs.get(cfs.size() - 1)), b("k")));
            other.shutdown();
        }
    }

    @Test
    public void failedBatchLeavesItsKeysWritable() {
        // The batch fails on the unknown family after its first put; k must stay writable
        // afterwards, and the later value wins.
        assertThrows(RuntimeException.class,
                () -> store.writeBatch(Batch.create().put(b("k"), b("v1")).put(b("no-such-cf"), b("k"), b("v1"))));
        store.put(b("k"), b("v2"));
        assertArrayEquals(b("v2"), store.get(b("k")));
    }

    @Test
    public void restartKeepsDataAndIds() {
        // A new generator on the same store, reopened for the disk stores, must continue above the
        // last id handed out.
        KVStoreIdGenerator ids = new KVStoreIdGenerator(store, "test", 1);
        long first = ids.nextId();
        long second = ids.nextId();
        assertTrue(second > first);
        store.put(b("k"), b("v"));
        if (!implClass.equals(MemKVStore.class.getName())) {
            store.shutdown();
            store = open();
            assertArrayEquals(b("v"), store.get(b("k")));
        }
        assertTrue(new KVStoreIdGenerator(store, "test", 1).nextId() > second);
    }
}
