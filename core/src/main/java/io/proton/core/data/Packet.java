/*
 * Immutable holder of a packet header, its data buffer and its chunk checksums; of only passes its
 * arguments to the constructor.
 */
package io.proton.core.data;

import java.nio.ByteBuffer;

/**
 * A packet whose data is in heap memory, with the checksums of its chunks.
 */
public class Packet {
    private final PacketHeader header;
    /**
     * Held as passed, not duplicated, so reading it moves the position for every holder.
     */
    private final ByteBuffer data;
    private final ByteBuffer checksumData;

    private Packet(PacketHeader header, ByteBuffer data, ByteBuffer checksumData) {
        this.header = header;
        this.data = data;
        this.checksumData = checksumData;
    }

    public static Packet of(PacketHeader header, ByteBuffer data, ByteBuffer checksumData) {
        return new Packet(header, data, checksumData);
    }

    public PacketHeader header() {
        return header;
    }

    public ByteBuffer data() {
        return data;
    }

    public ByteBuffer checksumData() {
        return checksumData;
    }
}
