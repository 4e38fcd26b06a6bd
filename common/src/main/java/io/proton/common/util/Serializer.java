package io.proton.common.util;

import java.io.IOException;

/**
 * An object that renders itself as bytes.
 */
public interface Serializer {

    byte[] serialize() throws IOException;
}
