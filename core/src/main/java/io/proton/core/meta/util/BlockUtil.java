/*
 * Static helpers for lists of block metadata: turning assignment results into BlockInfo, bringing
 * each block's replica locations to a target count, picking blocks whose byte span overlaps a
 * range, and checking block ids. checkAndReassign keeps the locations the DataServerView still
 * finds, asks the Assigner to fill any shortfall or trims any excess, and reports whether any
 * block changed.
 */
package io.proton.core.meta.util;

import io.proton.common.util.Range;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;
import io.proton.core.meta.assign.AssignInfo;
import io.proton.core.meta.assign.Assigner;
import io.proton.core.meta.assign.DataServerView;
import io.proton.shaded.com.google.common.collect.Lists;
import io.proton.shaded.com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class BlockUtil {

    /** The lowest valid block id. */
    public static final long INIT_BLOCK_ID = 1L;

    private BlockUtil() {}

    public static List<BlockInfo> toBlocksInfo(List<AssignInfo> assigns) {
        List<BlockInfo> blocks = Lists.newArrayList();
        for (AssignInfo assignInfo : assigns) {
            blocks.add(assignInfo.toBlockInfo());
        }
        return blocks;
    }

    /**
     * Outcome of checking blocks' replicas: whether any block was reassigned, and the resulting blocks.
     */
    public static class ReassignResult {
        private boolean reassigned;
        private List<BlockInfo> blocks;

        private ReassignResult(boolean reassigned, List<BlockInfo> blocks) {
            this.reassigned = reassigned;
            this.blocks = blocks;
        }

        public static ReassignResult of(boolean reassigned, List<BlockInfo> blocks) {
            return new ReassignResult(reassigned, blocks);
        }

        public boolean reassigned() {
            return reassigned;
        }

        public List<BlockInfo> blocks() {
            return blocks;
        }
    }

    /**
     * Example: with replication 3 and two locations still found, diff is 1, so the assigner is
     * asked for one more location, with the two kept ones passed as already chosen; with
     * replication 2 and three found, diff is -1 and only the first two are kept.
     */
    public static ReassignResult checkAndReassign(List<BlockInfo> blocks, Assigner assigner,
                                                  DataServerView dsViewer, int replication) {
        List<BlockInfo> newBlocks = Lists.newArrayList();
        boolean reassigned = false;

        for (BlockInfo block : blocks) {
            // Drops locations whose id the data server view no longer finds.
            List<BlockLocation> chosenNodes = Arrays.asList(block.locations()).stream().filter(
                bl -> dsViewer.find(bl.id()) != null
            ).collect(Collectors.toList());
            int diff = replication - chosenNodes.size();
            if (diff == 0) {
                newBlocks.add(block);
                continue;
            }
            // Set for any block whose found location count differs from the replication target,
            // whether it grew or shrank.
            reassigned = true;

            if (diff > 0) {
                List<BlockLocation> supplement = assigner.assignBlock(diff, Lists.newArrayList(), chosenNodes);
                chosenNodes.addAll(supplement);
            } else {
                // Trimming keeps the earliest locations in their original order; the sublist view
                // is copied into an array just below.
                chosenNodes = chosenNodes.subList(0, chosenNodes.size() + diff);
            }
            BlockLocation[] locations = chosenNodes.toArray(new BlockLocation[0]);
            // Only the locations change; every other field is copied from the original block.
            newBlocks.add(BlockInfo.builder().copy(block).locations(locations).build());
        }

        return ReassignResult.of(reassigned, newBlocks);
    }

    /**
     * Each block's span is built from its offset and byte count; matching blocks keep their input
     * order.
     */
    public static List<BlockInfo> blocksByRange(List<BlockInfo> blocks, final Range range) {
        return blocks.stream().filter(
            b -> range.overlap(Range.of(b.offset(), b.numBytes()))
        ).collect(Collectors.toList());
    }


    public static boolean validBlockId(long id) {
        return id >= INIT_BLOCK_ID;
    }

    /**
     * Fails on the first id below INIT_BLOCK_ID or the first repeated id, so ids 1, 2, 2 fail at
     * the third block; an empty list passes.
     */
    public static boolean validBlocks(List<BlockInfo> blocks) {
        Set<Long> idSet = Sets.newHashSet();
        for (BlockInfo block : blocks) {
            long id = block.blockId();
            if (!validBlockId(id) || !idSet.add(id)) {
                return false;
            }
        }
        return true;
    }

}
