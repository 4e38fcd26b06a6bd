package io.proton.core.entrance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A table of normalized paths, each allowed or denied. A path takes the entry of its nearest
 * listed ancestor (itself included); subclasses always list "/".
 */
public abstract class PathEntrance {

    public enum EntryType {
        ALLOW,
        DENY
    }

    protected final Map<String, EntryType> paths = new ConcurrentHashMap<>();

    public EntryType match(String path) {
        String p = EntranceUtils.normalize(path);
        while (!paths.containsKey(p) && !p.equals("/")) {
            int idx = p.lastIndexOf('/');
            p = idx == 0 ? "/" : p.substring(0, idx);
        }
        return paths.get(p);
    }
}
