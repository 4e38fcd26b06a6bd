package io.proton.core.ipc;

import io.proton.shaded.com.google.protobuf.CodedOutputStream;
import io.proton.shaded.com.google.protobuf.MessageLite;
import io.proton.shaded.io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The frame shared by the RPC server, its client and the block transfer socket: a 4-byte
 * big-endian length of the rest, the header as a length-delimited message, then the body, which
 * an error answer leaves out. Read the header with parseDelimitedFrom, then the body from the
 * rest of the frame.
 */
public final class RpcFrame {
    /**
     * Large enough for a list answer of 100,000 entries.
     */
    public static final int MAX_FRAME_BYTES = 128 << 20;

    private RpcFrame() {
    }

    /**
     * Returns the bytes written, length field included.
     */
    public static int write(OutputStream out, MessageLite header, MessageLite body)
        throws IOException {
        int headerSize = header.getSerializedSize();
        int length = CodedOutputStream.computeUInt32SizeNoTag(headerSize) + headerSize
            + (body == null ? 0 : body.getSerializedSize());
        new DataOutputStream(out).writeInt(length);
        header.writeDelimitedTo(out);
        if (body != null) {
            body.writeTo(out);
        }
        return 4 + length;
    }

    /**
     * Splits a Netty stream into frame contents, the length field stripped.
     */
    public static LengthFieldBasedFrameDecoder decoder() {
        return new LengthFieldBasedFrameDecoder(MAX_FRAME_BYTES, 0, 4, 0, 4);
    }
}
