/*
 * Gives each inode kind a one-byte code, FILE 0x01 and DIR 0x02; valueOf(byte) reverses this and
 * throws IllegalStateException on any other byte.
 */
package io.proton.core.meta.store;

public enum INodeType {

    FILE((byte) 0x01),
    DIR((byte) 0x02);

    public final byte type;

    INodeType(byte type) {
        this.type = type;
    }

    public static INodeType valueOf(byte type) {
        switch (type) {
            case 0x01:
                return FILE;
            case 0x02:
                return DIR;
            default:
                throw new IllegalStateException(String.format("Unknown inode type: %02X", type));
        }
    }

    public byte type() {
        return type;
    }
}
