/*
 * Checks that BlockMetaStore gives each BlockKey a stable id. Different offsets get different ids,
 * and an equal key built anew gets the same id. The ids survive closing and reopening the store on
 * the same meta dir, and a changed file checksum yields an id unlike both earlier ones.
 */
package io.proton.core.data.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.core.data.io.BlockKey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BlockMetaStoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keepsOneIdPerBlockAcrossRestart() throws Exception {
        Conf conf = new Conf().set(ConfKeys.DATA_SERVER_META_DIR, tmp.getRoot().getPath());
        BlockKey a = BlockKey.of("obj://b/f", new byte[] {1}, 0, 100);
        BlockKey b = BlockKey.of("obj://b/f", new byte[] {1}, 100, 100);
        BlockKey changed = BlockKey.of("obj://b/f", new byte[] {2}, 0, 100);

        BlockMetaStore store = new BlockMetaStore();
        store.initialize(conf);
        long idA = store.blockId(a);
        long idB = store.blockId(b);
        assertNotEquals(idA, idB);
        // A freshly built key with equal fields maps to idA, so the id depends on the key's
        // content, not its identity.
        assertEquals(idA, store.blockId(BlockKey.of("obj://b/f", new byte[] {1}, 0, 100)));
        store.close();

        store = new BlockMetaStore();
        store.initialize(conf);
        assertEquals(idA, store.blockId(a));
        assertEquals(idB, store.blockId(b));
        long idChanged = store.blockId(changed);
        assertNotEquals(idA, idChanged);
        assertNotEquals(idB, idChanged);
        store.close();
    }
}
