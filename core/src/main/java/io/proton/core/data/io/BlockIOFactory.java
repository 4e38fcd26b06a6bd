/*
 * Every BlockIO it creates is a CacheBlockIO over the given pool and configuration.
 */
package io.proton.core.data.io;

import io.proton.common.conf.Conf;
import io.proton.core.bfs.BackendFSPool;

public final class BlockIOFactory {

    private BlockIOFactory() {
    }

    public static BlockIO create(BackendFSPool bfsPool, Conf conf) {
        return new CacheBlockIO(bfsPool, conf);
    }
}
