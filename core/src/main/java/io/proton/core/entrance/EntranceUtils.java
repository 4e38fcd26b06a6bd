package io.proton.core.entrance;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EntranceUtils {

    private EntranceUtils() {}

    /**
     * An absolute path with single slashes and no trailing slash; "" and "/" give "/".
     */
    public static String normalize(String path) {
        String p = ("/" + path.trim()).replaceAll("/+", "/");
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    /**
     * Rejects a list that names one path twice.
     */
    public static void validate(List<String> paths) {
        Set<String> seen = new HashSet<>();
        for (String path : paths) {
            if (!seen.add(path)) {
                throw new IllegalArgumentException("Path is listed more than once: " + path);
            }
        }
    }
}
