package io.proton.core.data;

/**
 * Header of one packet of a block read: its number in the read (from 0), its data length and
 * whether it is the read's last packet.
 */
public class PacketHeader {
    private final int seqNo;
    private final int dataLen;
    private final boolean lastPacket;

    private PacketHeader(int seqNo, int dataLen, boolean lastPacket) {
        this.seqNo = seqNo;
        this.dataLen = dataLen;
        this.lastPacket = lastPacket;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int seqNo() {
        return seqNo;
    }

    public int dataLen() {
        return dataLen;
    }

    public boolean lastPacket() {
        return lastPacket;
    }

    public static class Builder {
        private int seqNo;
        private int dataLen;
        private boolean lastPacket;

        public Builder seqNo(int seqNo) {
            this.seqNo = seqNo;
            return this;
        }

        public Builder dataLen(int dataLen) {
            this.dataLen = dataLen;
            return this;
        }

        public Builder lastPacket(boolean lastPacket) {
            this.lastPacket = lastPacket;
            return this;
        }

        public PacketHeader build() {
            return new PacketHeader(seqNo, dataLen, lastPacket);
        }
    }
}
