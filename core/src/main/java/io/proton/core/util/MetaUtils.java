/*
 * metaUri parses a uri and turns any RuntimeException from MetaURI.of into a MetaException that
 * keeps the cause and names the uri. checkArgument builds its exception only when expression is
 * false.
 */
package io.proton.core.util;

import io.proton.common.entity.MetaURI;
import io.proton.core.error.MetaCode;
import io.proton.core.error.MetaException;

/**
 * Argument checks of the meta services; a failed check is an ILLEGAL_ARG MetaException.
 */
public class MetaUtils {

    private MetaUtils() {}

    public static MetaURI metaUri(String uri) throws MetaException {
        try {
            return MetaURI.of(uri);
        } catch (RuntimeException e) {
            throw new MetaException(MetaCode.ILLEGAL_ARG, e, "Invalid uri: %s", uri);
        }
    }

    public static void checkArgument(boolean expression, String fmt, Object... args) throws MetaException {
        if (!expression) {
            throw new MetaException(MetaCode.ILLEGAL_ARG, fmt, args);
        }
    }
}
