/*
 * Parses command-line arguments into a configuration: each argument must be -D followed by a
 * separate key=value, or -Dkey=value. The trimmed key and value are set on the given Conf, which
 * conf() then returns.
 */
package io.proton.core.util;

import io.proton.common.conf.Conf;

/**
 * Applies "-D key=value" (or "-Dkey=value") arguments to a configuration.
 */
public final class GenericOptionsParser {
    private final Conf conf;

    private GenericOptionsParser(Conf conf) {
        this.conf = conf;
    }

    public static GenericOptionsParser of(Conf conf, String[] args) {
        for (int i = 0; i < args.length; i++) {
            String option = args[i].equals("-D") && i + 1 < args.length ? args[++i]
                : args[i].startsWith("-D") ? args[i].substring(2) : null;
            int eq = option == null ? -1 : option.indexOf('=');
            // An eq of -1 means there is no '=' or the argument is not a -D option, and an eq of 0
            // means the key is empty; both are rejected. For "-D a=b", option is "a=b" and eq is
            // 1.
            if (eq <= 0) {
                throw new IllegalArgumentException("Unknown argument " + args[i]
                    + ", expected -D key=value");
            }
            conf.set(option.substring(0, eq).trim(), option.substring(eq + 1).trim());
        }
        return new GenericOptionsParser(conf);
    }

    public Conf conf() {
        return conf;
    }
}
