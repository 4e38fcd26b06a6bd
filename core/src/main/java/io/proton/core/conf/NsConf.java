package io.proton.core.conf;

import io.proton.common.conf.Conf;

/**
 * A namespace's configuration: the global configuration with the namespace's own settings laid
 * over it. A setting of namespace scheme://authority is a key with the suffix
 * ".scheme.authority", e.g. "proton.ns.block.size.local.bucket1" sets "proton.ns.block.size" for
 * local://bucket1, the same naming the templated keys use.
 */
public class NsConf {

    private NsConf() {}

    public static Conf getNsConf(Conf conf, String scheme, String authority) {
        String suffix = "." + scheme + "." + authority;
        Conf nsConf = conf.copy();
        conf.unmodifiableMap().forEach((name, value) -> {
            if (name.endsWith(suffix) && name.length() > suffix.length()) {
                nsConf.set(name.substring(0, name.length() - suffix.length()), value);
            }
        });
        return nsConf;
    }
}
