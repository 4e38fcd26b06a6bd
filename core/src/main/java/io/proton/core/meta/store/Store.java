package io.proton.core.meta.store;

import io.proton.common.conf.Conf;
import io.proton.core.error.MetaException;

/**
 * Lifecycle shared by the meta stores: initialize before use, shutdown when done, and reset to
 * drop cached or generated state.
 */
public interface Store {
    void initialize(Conf conf) throws MetaException;

    void shutdown() throws MetaException;

    void reset() throws MetaException;
}
