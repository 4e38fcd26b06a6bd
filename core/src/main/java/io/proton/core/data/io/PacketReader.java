package io.proton.core.data.io;

import io.proton.common.iter.IOIter;
import io.proton.common.object.ChecksumType;
import io.proton.core.data.LazyPacket;
import io.proton.core.data.Packet;

import java.io.Closeable;
import java.io.IOException;

/**
 * The packets of one read of a block, with the checksum settings they were made with.
 */
public interface PacketReader extends Closeable {
    int chunkSize();

    ChecksumType checksumType();

    int packetSize();

    /**
     * Whether openLazyPacketIter is supported.
     */
    boolean transferTo();

    IOIter<Packet> openPacketIter() throws IOException;

    IOIter<LazyPacket> openLazyPacketIter() throws IOException;
}
