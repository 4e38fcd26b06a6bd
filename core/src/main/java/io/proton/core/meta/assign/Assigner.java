package io.proton.core.meta.assign;

import io.proton.common.conf.Conf;
import io.proton.core.entity.BlockLocation;
import io.proton.shaded.com.google.common.collect.Lists;

import java.util.List;

/**
 * Strategy for choosing the data servers that hold one block's replicas. initialize supplies the
 * server view that assignBlock reads, so it must run before any assignment, as AssignerFactory
 * does.
 */
public interface Assigner {
    void initialize(Conf conf, DataServerView dsViewer);

    default List<BlockLocation> assignBlock(int replication, List<BlockLocation> favoredNodes) {
        // The two-argument form excludes no nodes.
        return assignBlock(replication, favoredNodes, Lists.newArrayList());
    }

    List<BlockLocation> assignBlock(int replication, List<BlockLocation> favoredNodes, List<BlockLocation> excludedNodes);
}
