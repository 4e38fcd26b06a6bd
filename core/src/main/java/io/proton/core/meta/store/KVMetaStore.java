/*
 * Builds the metadata store: it creates one KVStore from the configuration and layers the
 * namespace, storage-id, inode and key stores on top of it. initialize creates them in dependency
 * order, because later stores take earlier ones in their constructors. A failure at any step
 * force-shuts down whatever was already created and then rethrows. The accessors return these
 * components.
 */
package io.proton.core.meta.store;

import io.proton.common.conf.Conf;
import io.proton.common.util.CommonUtils;
import io.proton.core.error.MetaException;
import io.proton.core.kv.KVStore;
import io.proton.shaded.com.google.common.collect.Lists;

import java.util.concurrent.atomic.AtomicBoolean;

public class KVMetaStore implements MetaStore {
    public static final String NAME = "kvMetaStore";

    private final AtomicBoolean isRunning = new AtomicBoolean(false);

    private KVStore kvStore;
    private Conf conf;
    private KVNamespaceStore nsStore;
    private KVStorageIdStore storageStore;
    private KVInodeStore inodeStore;
    private KeyStore keyStore;

    @Override
    public void initialize(Conf conf) throws MetaException {
        try {
            this.conf = conf;
            this.kvStore = MetaStoreKVStoreBuilder.createKVStore(conf);

            this.nsStore = new KVNamespaceStore(kvStore);
            this.nsStore.initialize(conf);

            this.storageStore = new KVStorageIdStore(kvStore);
            this.storageStore.initialize(conf);

            this.inodeStore = new KVInodeStore(kvStore, this.nsStore, this.storageStore);
            this.inodeStore.initialize(conf);

            this.keyStore = new KVKeyStore(kvStore, this.storageStore, this.nsStore);
            this.keyStore.initialize(conf);
        } catch (Exception e) {
            // force is needed because isRunning is still false at this point, and a plain shutdown
            // would skip the cleanup.
            shutdown(true);
            throw e;
        }
        isRunning.set(true);
    }

    @Override
    public String name() throws MetaException {
        return NAME;
    }

    @Override
    public void shutdown() throws MetaException {
        shutdown(false);
    }

    private void shutdown(boolean force) throws MetaException {
        // compareAndSet makes a normal shutdown run only once, even when it is called repeatedly
        // or from several threads.
        if (force || isRunning.compareAndSet(true, false)) {
            if (kvStore != null) {
                kvStore.shutdown();
            }

            // Stores that were not created before a failure are still null in this list and are
            // skipped.
            for (Store store : Lists.newArrayList(storageStore, nsStore, inodeStore, keyStore)) {
                if (store != null) {
                    store.shutdown();
                }
            }
        }
    }

    @Override
    public void reset() throws MetaException {
        if (kvStore != null) {
            CommonUtils.runQuietly(() -> kvStore.reset());
        }

        // Each reset runs quietly, so one failing component does not stop the others from
        // resetting.
        for (Store store : Lists.newArrayList(storageStore, nsStore, inodeStore, keyStore)) {
            if (store != null) {
                CommonUtils.runQuietly(store::reset);
            }
        }
    }

    @Override
    public Conf conf() {
        return this.conf;
    }

    @Override
    public NamespaceStore nsStore() {
        return this.nsStore;
    }

    @Override
    public InodeStore inodeStore() {
        return this.inodeStore;
    }

    @Override
    public StorageStore storageStore() {
        return this.storageStore;
    }

    @Override
    public KeyStore keyStore() {
        return this.keyStore;
    }
}
