/*
 * Immutable holder pairing a packet header with where its data sits in a TransferIO and with the
 * packet's chunk checksums; of only passes its arguments to the constructor.
 */
package io.proton.core.data;

import io.proton.common.io.TransferIO;

import java.nio.ByteBuffer;

/**
 * A packet whose data stays in its source until it is sent: dataLen bytes of io at dataPos.
 */
public class LazyPacket {
    private final PacketHeader header;
    private final TransferIO io;
    /**
     * A long position in io, while dataLen is an int, so one packet covers at most
     * Integer.MAX_VALUE bytes.
     */
    private final long dataPos;
    private final int dataLen;
    /**
     * Held as passed, not duplicated, so a change to its position is seen by every holder of the
     * same buffer.
     */
    private final ByteBuffer checksumData;

    private LazyPacket(PacketHeader header, TransferIO io, long dataPos, int dataLen,
                       ByteBuffer checksumData) {
        this.header = header;
        this.io = io;
        this.dataPos = dataPos;
        this.dataLen = dataLen;
        this.checksumData = checksumData;
    }

    public static LazyPacket of(PacketHeader header, TransferIO io, long dataPos, int dataLen,
                                ByteBuffer checksumData) {
        return new LazyPacket(header, io, dataPos, dataLen, checksumData);
    }

    public PacketHeader header() {
        return header;
    }

    public TransferIO io() {
        return io;
    }

    public long dataPos() {
        return dataPos;
    }

    public int dataLen() {
        return dataLen;
    }

    public ByteBuffer checksumData() {
        return checksumData;
    }
}
