package io.proton.common.util;

import java.util.UUID;

public final class UUIDUtils {

    private UUIDUtils() {
    }

    /**
     * A random UUID, safe in file names.
     */
    public static String random() {
        return UUID.randomUUID().toString();
    }
}
