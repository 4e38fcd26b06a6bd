/*
 * Chooses replica servers by ranking them. Usable favored nodes are gathered first. When there are
 * too few, the shortfall is filled from the best-ranked other OK servers. When there are too many,
 * only the best-ranked favored ones are kept. Ranking puts OK before EXPIRED state, then more
 * remaining cache bytes first. The server view is set by initialize and read on every assignment.
 */
package io.proton.core.meta.assign;

import io.proton.cache.CacheStat;
import io.proton.common.conf.Conf;
import io.proton.core.entity.BlockLocation;
import io.proton.core.meta.server.DataServerInfo;
import io.proton.core.meta.server.DataServerState;
import io.proton.shaded.com.google.common.base.MoreObjects;

import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public class SimpleAssigner implements Assigner {
  private DataServerView dsViewer;
  private final AtomicBoolean isInit = new AtomicBoolean(false);

  @Override
  public void initialize(Conf conf, DataServerView dsViewer) {
    this.dsViewer = dsViewer;
    isInit.set(true);
  }

  @Override
  public List<BlockLocation> assignBlock(int replication,
                                         List<BlockLocation> favoredNodes,
                                         List<BlockLocation> excludedNodes) {
    return chooseAvailServers(replication, favoredNodes, excludedNodes).stream()
                      .map(d -> d.toBlockLocation())
        .collect(Collectors.toList());
  }

  private Set<DataServerInfo> chooseAvailServers(int replication,
                                                 List<BlockLocation> favoredNodes,
                                                 List<BlockLocation> excludedNodes) {
    // Take every usable favored node first; the set is trimmed to the best ones below if too large.
    Set<DataServerInfo> candidates = AssignUtils.chooseCandidates(dsViewer, favoredNodes.size(), favoredNodes, excludedNodes);
    // The fill pool leaves out servers that are not OK, those already picked as favored, and
    // excluded locations.
    List<DataServerInfo> availableNodes = dsViewer.servers().stream()
        .filter(s -> s.state() == DataServerState.OK
            && !candidates.contains(s)
            && !excludedNodes.contains(s.toBlockLocation()))
        .collect(Collectors.toList());
    if (candidates.size() < replication) {
      // Polling the queue yields servers best-first, so the shortfall is filled with the servers
      // that have the most remaining bytes.
      PriorityQueue<DataServerInfo> queue = new PriorityQueue<>(newComparator());
      for (DataServerInfo server : availableNodes) {
        if (!candidates.contains(server)) {
          queue.add(server);
        }
      }
      // If the pool runs out, fewer than replication servers are returned.
      while (candidates.size() < replication && !queue.isEmpty()) {
        candidates.add(queue.poll());
      }
    } else if (candidates.size() > replication) {
      // The favored candidates are re-ranked and only the top replication of them are kept; all
      // non-favored servers are ignored here.
      PriorityQueue<DataServerInfo> queue = new PriorityQueue<>(newComparator());
      queue.addAll(candidates);
      candidates.clear();
      while (candidates.size() < replication && !queue.isEmpty()) {
        candidates.add(queue.poll());
      }
    }


    return candidates;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .toString();
  }

    /**
     * Lower sorts first. State decides first, and remaining bytes decide ties. For example, with
     * 10 versus 4 remaining bytes the difference is 6, so the result is -1 and the server with 10
     * comes first.
     */
    public static Comparator<DataServerInfo> newComparator() {
    return (l, r) -> {
        int ret = compareToState(l.state(), r.state());
        if (ret != 0) {
            return ret;
        }

        final CacheStat leftStat = l.cacheStat();
        final CacheStat rightStat = r.cacheStat();

        long diff = leftStat.remainingBytes() - rightStat.remainingBytes();
        // Taking the sign of the long difference avoids narrowing a large byte difference to int.
        ret = diff == 0 ? 0 : (diff > 0L ? -1 : 1);

        return ret;
    };
    }

  /**
   * Equal states give 0, and OK against EXPIRED gives -1. Every other unequal pair gives 1.
   */
  private static int compareToState(final DataServerState l, final DataServerState r) {
    if (l == r) {
      return 0;
    }

    if (l == DataServerState.OK && r == DataServerState.EXPIRED) {
      return -1;
    }

    return 1;
  }
}
