/*
 * Builds the path rule table for one scheme and authority from two configured lists. Both lists
 * are normalized and validated, must not share a path, and are written into the inherited paths
 * map as ALLOW and DENY. The root gets ALLOW only when neither list names it.
 */
package io.proton.core.meta.entrance;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.core.entrance.EntranceUtils;
import io.proton.core.entrance.PathEntrance;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathCacheEntrance extends PathEntrance {

    private static final Logger LOG = LoggerFactory.getLogger(PathCacheEntrance.class);

    public void initialize(Conf conf, String scheme, String authority) {
        List<String> allowList = conf.get(ConfKeys.DATA_ENTRANCE_ALLOW_LIST.format(scheme, authority))
                .stream().map(EntranceUtils::normalize).collect(Collectors.toList());
        EntranceUtils.validate(allowList);

        List<String> denyList = conf.get(ConfKeys.DATA_ENTRANCE_DENY_LIST.format(scheme, authority))
                .stream().map(EntranceUtils::normalize).collect(Collectors.toList());
        EntranceUtils.validate(denyList);

        // Overlap is checked after normalization, so two spellings that normalize to the same path
        // count as a conflict.
        if (!Collections.disjoint(allowList, denyList)) {
            throw new IllegalArgumentException("Path can not be in both the allow list and deny list.");
        }

        for (String path : allowList) {
            paths.put(path, EntryType.ALLOW);
        }

        for (String path : denyList) {
            paths.put(path, EntryType.DENY);
        }

        // initialize root path, allowed as default
        if (!paths.containsKey("/")) {
            // An explicit DENY on "/" from the deny list is kept; only a missing root entry gets
            // this default.
            paths.put("/", EntryType.ALLOW);
            LOG.warn("Root path is not exist in allow and deny list, allowed as default.");
        }
    }
}
