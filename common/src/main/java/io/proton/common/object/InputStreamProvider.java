package io.proton.common.object;

import java.io.InputStream;

/**
 * Opens a new stream over the same content on each call.
 */
@FunctionalInterface
public interface InputStreamProvider {
    InputStream newStream();
}
