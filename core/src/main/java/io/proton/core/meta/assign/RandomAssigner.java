/*
 * Chooses replica servers by first taking usable favored nodes, then filling any remaining slots
 * with uniformly random picks. The random picks come only from OK servers that are not excluded
 * and not already chosen. The server view is set by initialize and read on every assignment.
 */
package io.proton.core.meta.assign;

import io.proton.common.conf.Conf;
import io.proton.core.entity.BlockLocation;
import io.proton.core.meta.server.DataServerInfo;
import io.proton.core.meta.server.DataServerState;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

public class RandomAssigner implements Assigner {
  private DataServerView dsViewer;

  @Override
  public void initialize(Conf conf, DataServerView dsViewer) {
    this.dsViewer = dsViewer;
  }

  @Override
  public List<BlockLocation> assignBlock(int replication,
                                         List<BlockLocation> favoredNodes,
                                         List<BlockLocation> excludedNodes) {
    // The returned list follows the set's iteration order, not the order in which servers were
    // chosen.
    return chooseAvailServers(replication, favoredNodes, excludedNodes).stream()
        .map(d -> d.toBlockLocation())
        .collect(Collectors.toList());
  }

  private Set<DataServerInfo> chooseAvailServers(int replication,
                                                 List<BlockLocation> favoredNodes,
                                                 List<BlockLocation> excludedNodes) {
    Set<DataServerInfo> candidates = AssignUtils.chooseCandidates(dsViewer, replication, favoredNodes, excludedNodes);
    if (candidates.size() < replication) {
      // The pool holds OK servers that are neither chosen nor excluded. Exclusion is matched on
      // each server's BlockLocation.
      DataServerInfo[] available = dsViewer.servers().stream()
          .filter(ds -> ds.state() == DataServerState.OK
              && !candidates.contains(ds)
              && !excludedNodes.contains(ds.toBlockLocation()))
          .collect(Collectors.toList())
          .toArray(new DataServerInfo[0]);
      // If the pool is smaller than the shortfall, the loop stops when bound reaches zero. The
      // result then has fewer than replication servers.
      int bound = available.length;
      // Pick random servers without repetition by swapping each chosen one past the bound.
      while (candidates.size() < replication && bound > 0) {
        // With pool [A,B,C] and bound 3, picking index 0 takes A and moves C into slot 0. That
        // leaves [C,B] for the next pick with bound 2.
        int chosen = ThreadLocalRandom.current().nextInt(bound);
        DataServerInfo server = available[chosen];
        available[chosen] = available[bound - 1];
        --bound;
        candidates.add(server);
      }
    }

    return candidates;
  }
}
