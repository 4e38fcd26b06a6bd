package io.proton.core.meta.store;

import io.proton.common.conf.Conf;
import io.proton.core.entity.Namespace;
import io.proton.core.error.MetaException;

import java.util.List;

/**
 * A namespace is looked up either by its id, or by its name together with its owner.
 */
public interface NamespaceStore extends Store {
    Namespace createNs(String nsName, String owner, Conf conf) throws MetaException;

    Namespace accessNs(String nsName, String owner) throws MetaException;

    Namespace accessNs(long nsId) throws MetaException;

    List<Namespace> listNamespaces();

    void dropNs(String nsName, String owner) throws MetaException;
}
