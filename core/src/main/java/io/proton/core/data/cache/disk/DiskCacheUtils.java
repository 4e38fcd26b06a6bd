/*
 * Static helpers for the disk cache: they turn the data-directory ratio config into per-directory
 * shares, and map a block id to and from its file path. parseBlockId reads back the id that
 * diskPath encodes, both using blockId % 256 as the sub-directory name, so files written by the
 * cache are recognised again on bootstrap.
 */
package io.proton.core.data.cache.disk;

import io.proton.common.conf.ConfKeys;
import io.proton.common.util.ParseUtils;
import io.proton.common.util.UUIDUtils;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.base.Splitter;
import io.proton.shaded.com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class DiskCacheUtils {

    private DiskCacheUtils() {
    }

    /**
     * With no value the shares are equal; 4 directories give 0.25 each. Otherwise the value is a
     * comma-separated list with one share per directory in order, such as "0.5, 0.3, 0.2" for
     * three directories.
     */
    public static List<Double> toDataDirsRatio(List<String> dataDirs, String value) {
        if (value == null || value.isEmpty()) {
            return Collections.nCopies(dataDirs.size(), 1.0 / dataDirs.size());
        }
        // Each part is trimmed, so spaces around the commas are allowed.
        List<String> ratioStrings = Splitter.on(',').splitToStream(value).map(String::trim).collect(Collectors.toList());
        Preconditions.checkArgument(ratioStrings.size() == dataDirs.size(),
                "Invalid value '%s' for config key '%s', different size %s with data dirs size %s", value, ConfKeys.BLOCK_CACHE_DATA_DIRS_RATIO.key(), ratioStrings.size(), dataDirs.size());
        double sum = 0.0d;
        List<Double> ratioValues = Lists.newArrayList();
        for (String ratioString : ratioStrings) {
            Preconditions.checkArgument(ParseUtils.isDouble(ratioString),
                    "Invalid value '%s' for config key '%s' , cannot parse double from value %s", value, ConfKeys.BLOCK_CACHE_DATA_DIRS_RATIO.key(), ratioString);
            double ratio = Double.parseDouble(ratioString);
            // Each share must lie in [0, 1]; a 0 gives that directory a size of zero.
            Preconditions.checkArgument(ratio >= 0 && ratio <= 1.0,
                    "Invalid value '%s' for config key '%s', ratio %s must be in range [0, 1]", value, ConfKeys.BLOCK_CACHE_DATA_DIRS_RATIO.key(), ratioString);
            sum += ratio;
            ratioValues.add(ratio);
        }
        // The sum may miss 1 by less than 0.001 to allow for rounding; "0.5,0.4" sums to 0.9 and
        // fails.
        Preconditions.checkArgument(Math.abs(sum - 1.0d) < 1E-3d,
                "Sum of ratio list must be 1.0, now is %s, please check config '%s' with value %s", sum, ConfKeys.BLOCK_CACHE_DATA_DIRS_RATIO.key(), value);
        return ratioValues;
    }

    // /dataDir/001/blk_xxxxxxxxxxxx.<uuid>.tmp
    public static String diskTmpPath(String dataDir, long blockId) {
        // The random UUID makes each call's temp path unique, so concurrent or retried writes of
        // one block never share a temp file.
        return String.format("%s/%03d/blk_%020d.%s.tmp", dataDir, blockId % 256, blockId, UUIDUtils.random());
    }

    // /dataDir/001/blk_xxxxxxxxxxxx
    public static String diskPath(String dataDir, long blockId) {
        // Block 300 under /data maps to /data/044/blk_00000000000000000300, since 300 % 256 = 44
        // and the id is zero-padded to 20 digits.
        return String.format("%s/%03d/blk_%020d", dataDir, blockId % 256, blockId);
    }

    // parse /xxx/xxx/001/blk_xxxxxxxxxxxxxxxxxxxx to block id as (long)
    public static Long parseBlockId(String path) {
        // Only the last two segments matter; a path with fewer than three segments is rejected.
        List<String> splits = Splitter.on('/').splitToList(path);
        int size = splits.size();
        if (size < 3) {
            return null;
        }
        String modPart = splits.get(size - 2);
        if (!ParseUtils.isLong(modPart)) {
            return null;
        }
        long mod = Long.parseLong(modPart);
        String blockIdPart = splits.get(size - 1);
        if (!blockIdPart.startsWith("blk_")) {
            return null;
        }
        blockIdPart = blockIdPart.substring("blk_".length());
        if (!ParseUtils.isLong(blockIdPart)) {
            return null;
        }
        long blockId = Long.parseLong(blockIdPart);
        // The directory must match the id: 044/blk_…300 gives 300, but 045/blk_…300 gives null.
        if (blockId % 256 != mod) {
            return null;
        }
        return blockId;
    }
}
