/*
 * Persists namespaces in the KV default column family and keeps them in two in-memory caches, one
 * by id and one by encoded scheme and name. initialize loads every stored namespace into both
 * caches and creates the id generator; lookups and listing then answer from the caches only,
 * without touching the KV store. createNs writes the namespace record and its root inode in one
 * batch and then updates the caches. dropNs deletes the record, range-deletes the namespace's
 * inodes, entries and blocks in the inode store's families, and then evicts the namespace from the
 * caches.
 */
package io.proton.core.meta.store;

import io.proton.common.conf.Conf;
import io.proton.common.util.Bytes;
import io.proton.common.util.Constants;
import io.proton.core.entity.Namespace;
import io.proton.core.error.MetaCode;
import io.proton.core.error.MetaException;
import io.proton.core.kv.Batch;
import io.proton.core.kv.IdGenerator;
import io.proton.core.kv.KVIter;
import io.proton.core.kv.KVStore;
import io.proton.core.kv.KVStoreIdGenerator;
import io.proton.core.kv.KeyValue;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KVNamespaceStore implements NamespaceStore {
    private static final Logger LOG = LoggerFactory.getLogger(KVNamespaceStore.class);

    private static final String NAMESPACE_ID_NAME = "nsid";

    private final Map<Long, Namespace> nsIdMap;
    /**
     * A byte[] key compares by identity in a hash map, so a skip-list ordered by Bytes::compareTo
     * is used to match keys by content. This also makes listing return namespaces in key order.
     */
    private final ConcurrentNavigableMap<byte[], Namespace> nsKeyMap;

    private final AtomicBoolean isRunning = new AtomicBoolean(false);

    private final KVStore kvStore;
    private IdGenerator nsIdGenerator;

    public KVNamespaceStore(KVStore kvStore) {
        this.nsIdMap = new ConcurrentHashMap<>();
        this.nsKeyMap = new ConcurrentSkipListMap<>(Bytes::compareTo);
        this.kvStore = kvStore;
    }

    @Override
    public void initialize(Conf conf) throws MetaException {
        List<Namespace> namespaces = innerListNamespaces();
        namespaces.forEach(ns -> {
            nsIdMap.put(ns.id(), ns);
            nsKeyMap.put(namespaceKey(ns.scheme(), ns.name()), ns);
        });

        this.nsIdGenerator = new KVStoreIdGenerator(kvStore, NAMESPACE_ID_NAME, 1L);

        isRunning.set(true);
    }

    private List<Namespace> innerListNamespaces() {
        // Every key whose leading component is 'N' sorts between the 'N' key and the 'O' key,
        // which here means every namespace record.
        byte[] prefix = minNamespaceKey();
        byte[] endKey = maxNamespaceKey();
        List<Namespace> nss = Lists.newArrayList();
        try (KVIter iter = kvStore.scan(KVStore.DEFAULT_CF, prefix, endKey, false)) {
            while (iter.hasNext()) {
                KeyValue kv = iter.next();
                nss.add(PackUtil.unpackNamespace(kv.val()));
            }
        }

        return nss;
    }

    @Override
    public synchronized Namespace createNs(String scheme, String name, Conf nsConf) throws MetaException {
        checkState();

        LOG.debug("Start create namespace, scheme: {}, name: {}, props: {}.", scheme, name, nsConf.unmodifiableMap());

        byte[] nsKey = namespaceKey(scheme, name);
        // The duplicate check consults only the cache; creations run one at a time.
        if (nsKeyMap.containsKey(nsKey)) {
            throw new MetaException(MetaCode.ALREADY_EXISTS, "Namespace %s://%s already exists.", scheme, name);
        }

        // The id is drawn before the write, so a failed writeBatch leaves a gap in namespace ids.
        Namespace ns = Namespace.of(nsIdGenerator.nextId(), scheme, name, nsConf);
        long curTs = System.currentTimeMillis();
        // Each new namespace gets a committed root directory whose parent is itself, stored under
        // the root inode key of the new namespace id.
        INodeInfo rootInode = INodeInfo.builder()
                .inode(InodeStore.ROOT_INODE)
                .parentInode(InodeStore.ROOT_INODE)
                .name(InodeStore.ROOT_NAME)
                .setDir()
                .inodeState(INodeState.COMMITTED)
                .mode(InodeStore.ROOT_MODE)
                .group(InodeStore.DEFAULT_ROOT_GROUP)
                .owner(InodeStore.DEFAULT_ROOT_OWNER)
                .accessTime(curTs)
                .modifiedTime(curTs)
                .length(0L)
                .checksum(Constants.MAGIC_CHECKSUM)
                .build();

        Batch batch = Batch.create().put(KVStore.DEFAULT_CF, nsKey, PackUtil.packNamespace(ns))
                .put(KVInodeStore.INODE_CF, KVInodeStore.inodeKey(ns.id(), InodeStore.ROOT_INODE), PackUtil.packInode(rootInode));
        kvStore.writeBatch(batch);

        // The caches are updated only after writeBatch returns, so a failed write leaves them
        // unchanged.
        nsKeyMap.put(nsKey, ns);
        nsIdMap.put(ns.id(), ns);
        LOG.debug("Create namespace succeed, scheme: {}, name: {}, props: {}.", scheme, name, nsConf.unmodifiableMap());
        return ns;
    }

    @Override
    public Namespace accessNs(String scheme, String name) throws MetaException {
        checkState();
        byte[] nsKey = namespaceKey(scheme, name);
        Namespace ns = nsKeyMap.get(nsKey);
        if (ns == null) {
            throw new MetaException(MetaCode.NOT_EXISTS, "Namespace %s://%s does not exist.", scheme, name);
        }
        return ns;
    }

    @Override
    public Namespace accessNs(long nsId) throws MetaException {
        checkState();
        Namespace ns = nsIdMap.get(nsId);
        if (ns == null) {
            throw new MetaException(MetaCode.NOT_EXISTS, "Namespace doesn't exist, nsId: %s.", nsId);
        }
        return ns;
    }

    @Override
    public List<Namespace> listNamespaces() {
        checkState();
        return new ArrayList<>(nsKeyMap.values());
    }

    @Override
    public void dropNs(String scheme, String name) {
        checkState();
        LOG.info("Start drop namespace, scheme: {}, name: {}.", scheme, name);
        byte[] nsKey = namespaceKey(scheme, name);
        Namespace ns = nsKeyMap.get(nsKey);
        // An unknown namespace does nothing, but the success message is still logged.
        if (ns != null) {
            Batch batch = Batch.create()
                    .delete(KVStore.DEFAULT_CF, nsKey)
                    .deleteRange(KVInodeStore.INODE_CF, KVInodeStore.minInodeKey(ns.id()), KVInodeStore.maxInodeKey(ns.id()))
                    .deleteRange(KVInodeStore.INODE_CF, KVInodeStore.minEntryKey(ns.id()), KVInodeStore.maxEntryKey(ns.id()))
                    .deleteRange(KVInodeStore.BLOCK_CF, KVInodeStore.minBlockKey(ns.id()), KVInodeStore.maxBlockKey(ns.id()));
            kvStore.writeBatch(batch);

            nsKeyMap.remove(nsKey);
            nsIdMap.remove(ns.id());
        }
        LOG.info("Drop namespace succeed, scheme: {}, name: {}.", scheme, name);
    }

    @Override
    public void reset() throws MetaException {
        // reset empties the caches without clearing the running flag, so later lookups report
        // NOT_EXISTS until the caches are reloaded.
        nsKeyMap.clear();
        nsIdMap.clear();
    }

    @Override
    public void shutdown() throws MetaException {
        if (isRunning.compareAndSet(true, false)) {
            nsKeyMap.clear();
            nsIdMap.clear();
        }
    }

    private void checkState() {
        Preconditions.checkState(isRunning.get(), "KV metastore is not available");
    }

    private static byte[] namespaceKey(String scheme, String name) {
        // | 'N' | scheme://name |
        return Bytes.toBinary('N', String.format("%s://%s", scheme, name));
    }

    private static byte[] minNamespaceKey() {
        return Bytes.toBinary('N');
    }

    private static byte[] maxNamespaceKey() {
        return Bytes.toBinary('O');
    }
}
