package io.proton.core.conf;

import io.proton.common.conf.Conf;

public final class ConfUtils {

    private ConfUtils() {
    }

    /**
     * The configuration a server starts from: every key at its default, until the command line
     * overrides it.
     */
    public static Conf serverConf() {
        return new Conf();
    }
}
