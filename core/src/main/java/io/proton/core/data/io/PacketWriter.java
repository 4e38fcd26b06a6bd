package io.proton.core.data.io;

import io.proton.core.data.Packet;

import java.io.Closeable;
import java.io.IOException;

/**
 * Takes the packets of a block in order.
 */
public interface PacketWriter extends Closeable {
    void write(Packet packet) throws IOException;
}
