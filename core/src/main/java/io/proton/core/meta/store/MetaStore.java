package io.proton.core.meta.store;

import io.proton.common.conf.Conf;
import io.proton.core.error.MetaException;

/**
 * Meta store is used to maintain namespace / inode tree / storage / key from persist storage.
 */
public interface MetaStore extends Store {
    /**
     * Unlike the other accessors, this one can throw MetaException.
     */
    String name() throws MetaException;

    Conf conf();

    /**
     * Each accessor returns the store for one kind of metadata.
     */
    NamespaceStore nsStore();

    InodeStore inodeStore();

    StorageStore storageStore();

    KeyStore keyStore();
}
