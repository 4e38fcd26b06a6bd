package io.proton.core.meta.store;

import io.proton.common.conf.Conf;
import io.proton.core.entity.Namespace;
import io.proton.core.error.MetaException;

import java.util.List;

/**
 * A namespace is looked up either by its id, or by its scheme together with its name.
 */
public interface NamespaceStore extends Store {
    Namespace createNs(String scheme, String name, Conf conf) throws MetaException;

    Namespace accessNs(String scheme, String name) throws MetaException;

    Namespace accessNs(long nsId) throws MetaException;

    List<Namespace> listNamespaces();

    void dropNs(String scheme, String name) throws MetaException;
}
