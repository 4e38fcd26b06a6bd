/*
 * Maps each inode commit state to a one-byte code and back; valueOf(byte) throws
 * IllegalStateException for any byte other than 0x01 or 0x02.
 */
package io.proton.core.meta.store;

public enum INodeState {

    UNCOMMITTED((byte) 0x01),
    COMMITTED((byte) 0x02);

    private final byte type;

    INodeState(byte type) {
        this.type = type;
    }

    public static INodeState valueOf(byte type) {
        switch (type) {
            case 0x01:
                return UNCOMMITTED;
            case 0x02:
                return COMMITTED;
            default:
                throw new IllegalStateException(String.format("Unknown inode state: %02X", type));
        }
    }

    public byte type() {
        return type;
    }
}
