/*
 * Helpers for placing a file's blocks on data servers. assignFile validates the sizes, splits the
 * file into block-sized ranges and asks the Assigner for replica locations once per range.
 * chooseCandidates is the shared first step of the assigners: it picks usable favored servers
 * before any others are considered.
 */
package io.proton.core.meta.assign;

import io.proton.common.util.Range;
import io.proton.core.entity.BlockLocation;
import io.proton.core.entity.Namespace;
import io.proton.core.meta.server.DataServerInfo;
import io.proton.core.meta.server.DataServerState;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.ImmutableList;
import io.proton.shaded.com.google.common.collect.Lists;
import io.proton.shaded.com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

public class AssignUtils {
  private AssignUtils() {}

  public static List<AssignInfo> assignFile(final Assigner assigner,
                                            final long fileSize,
                                            final long blockSize,
                                            final int replication) {
    // Same as the full form with no favored nodes.
    return assignFile(assigner, fileSize, blockSize, replication, ImmutableList.of());
  }

  public static List<AssignInfo> assignFile(final Assigner assigner,
                                            final long fileSize,
                                            final long blockSize,
                                            final int replication,
                                            final List<BlockLocation> favoredNodes) {
    // Both checks throw IllegalArgumentException before any ranges are built or the assigner is
    // called.
    Preconditions.checkArgument(fileSize >= 0, "File size %s must be >= 0", fileSize);
    Preconditions.checkArgument(blockSize >= Namespace.MIN_BLOCK_SIZE && blockSize <= Namespace.MAX_BLOCK_SIZE,
        "Block size %s must be in range [%s, %s]", blockSize, Namespace.MIN_BLOCK_SIZE, Namespace.MAX_BLOCK_SIZE);

    List<Range> ranges = Range.split(fileSize, blockSize);
    // When the split yields no ranges, the assigner is never called.
    if (ranges.isEmpty()) {
      return Collections.emptyList();
    }

    List<AssignInfo> assignInfos = Lists.newArrayListWithCapacity(ranges.size());
    for (Range range : ranges) {
      // Each block gets its own assigner call, so different blocks of the same file can land on
      // different servers.
      List<BlockLocation> locations = assigner.assignBlock(replication, favoredNodes);
      assignInfos.add(AssignInfo.of(range, locations));
    }

    return assignInfos;
  }

    /**
     * Returns at most replication servers, and possibly fewer, possibly none. A favored node is
     * skipped if the view does not know it, if its state is not OK, or if its location is in
     * excludedNodes. Because the result is a set, a node listed twice is counted once, depending
     * on DataServerInfo equality.
     */
    public static Set<DataServerInfo> chooseCandidates(DataServerView dsViewer,
                                                     int replication,
                                                     List<BlockLocation> favoredNodes,
                                                     List<BlockLocation> excludedNodes) {
    Set<DataServerInfo> candidates = Sets.newHashSet();
    // Start at a random favored node so that load is spread across them.
    int startIndex = favoredNodes.size() == 0 ? 0 : ThreadLocalRandom.current().nextInt(favoredNodes.size());
    for (int i = 0; i < favoredNodes.size() && candidates.size() < replication; ++i) {
      // The walk wraps around the favored list. With three favored nodes and startIndex 2, they
      // are tried in the order 2, 0, 1.
      BlockLocation location = favoredNodes.get((startIndex + i) % favoredNodes.size());
      DataServerInfo dsInfo = dsViewer.find(location.id());
      if (dsInfo == null || dsInfo.state() != DataServerState.OK ||  excludedNodes.contains(location)) {
        continue;
      }

      candidates.add(dsInfo);
    }

    return candidates;
  }
}
