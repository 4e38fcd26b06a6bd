/*
 * Keeps one path-rule checker per namespace and uses it to filter the block list returned for a
 * path.
 */
package io.proton.core.meta.entrance;

import io.proton.common.conf.Conf;
import io.proton.common.entity.MetaURI;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;
import io.proton.core.entrance.PathEntrance;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.hadoop.fs.Path;

/**
 * Decides per namespace which paths may be served from the cache. Blocks of a denied path are
 * returned without locations, so readers go to the backend.
 */
public class CacheEntranceManager {

    private final Conf conf;
    /**
     * Keyed by namespace key, so all paths of one namespace share one entrance.
     */
    private final Map<String, PathCacheEntrance> entrances = new ConcurrentHashMap<>();

    public CacheEntranceManager(Conf conf) {
        this.conf = conf;
    }

    public List<BlockInfo> processBlocks(MetaURI nsUri, Path path, List<BlockInfo> blocks) {
        // computeIfAbsent runs the lambda at most once per key, so each entrance is initialized
        // once, with the scheme and authority of the first URI seen for that namespace.
        PathCacheEntrance entrance = entrances.computeIfAbsent(nsUri.toNsKey(), k -> {
            PathCacheEntrance e = new PathCacheEntrance();
            e.initialize(conf, nsUri.scheme(), nsUri.authority());
            return e;
        });
        // Only the path part of the URI is matched. Any result other than DENY returns the
        // caller's list unchanged.
        if (entrance.match(path.toUri().getPath()) != PathEntrance.EntryType.DENY) {
            return blocks;
        }
        // Each block is rebuilt with an empty location array. Three denied blocks, for example,
        // come back as three blocks in the same order, each with no locations.
        return blocks.stream()
                .map(b -> BlockInfo.builder().copy(b).locations(new BlockLocation[0]).build())
                .collect(Collectors.toList());
    }
}
