package io.proton.core.meta.util;

import io.proton.common.entity.MetaURI;
import io.proton.core.entity.Namespace;

/**
 * A file's key in the key store is its path within the namespace.
 */
public class FileUtil {

    private FileUtil() {}

    public static String uriToKey(MetaURI uri) {
        return uri.path();
    }

    public static MetaURI keyToUri(Namespace ns, String key) {
        return MetaURI.of(ns.scheme(), ns.name(), key);
    }
}
