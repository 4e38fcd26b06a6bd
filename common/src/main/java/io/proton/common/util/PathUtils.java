package io.proton.common.util;

import java.nio.file.Paths;

public final class PathUtils {

    private PathUtils() {
    }

    /**
     * The default local directory of a component: ${java.io.tmpdir}/proton/name.
     */
    public static String defaultDir(String name) {
        return Paths.get(System.getProperty("java.io.tmpdir"), "proton", name).toString();
    }
}
