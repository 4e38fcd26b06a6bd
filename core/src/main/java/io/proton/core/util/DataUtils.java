package io.proton.core.util;

import io.proton.core.data.LazyPacket;
import io.proton.core.data.Packet;
import io.proton.core.data.PacketHeader;
import io.proton.core.data.peer.Peer;
import io.proton.core.error.DataCode;
import io.proton.core.error.DataException;
import io.proton.core.ipc.RpcFrame;
import io.proton.core.ipc.RpcRequest;
import io.proton.core.ipc.RpcResponse;
import io.proton.shaded.com.google.common.collect.ImmutableMap;
import io.proton.shaded.com.google.protobuf.Message;
import io.proton.shaded.com.google.protobuf.Parser;
import io.proton.shaded.proto.generated.BaseProto.RequestHeader;
import io.proton.shaded.proto.generated.DataServerProto.ReadAck;
import io.proton.shaded.proto.generated.DataServerProto.ReadBlockRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * The block transfer protocol on a peer. Requests and answers travel in RPC frames (RpcFrame); a
 * request header names its body type by the message's simple name. After a ReadBlockResponse come
 * the packets, each laid out big-endian as
 * | SEQ_NO (int) | DATA_LEN (int) | LAST_PACKET (byte 0/1) | CS_LEN (int) | CHECKSUMS | DATA |.
 */
public final class DataUtils {
    /**
     * Bytes before a packet's checksums.
     */
    private static final int PACKET_HEADER_BYTES = 13;

    private static final Map<String, Parser<? extends Message>> BODY_PARSERS = ImmutableMap.of(
        ReadBlockRequest.class.getSimpleName(), ReadBlockRequest.parser(),
        ReadAck.class.getSimpleName(), ReadAck.parser());

    private DataUtils() {
    }

    /**
     * Reads one request frame. A body of a type not served here comes back as null.
     */
    public static RpcRequest readRequest(Peer peer) throws IOException {
        DataInputStream in = new DataInputStream(peer.inputStream());
        int length = in.readInt();
        if (length < 0 || length > RpcFrame.MAX_FRAME_BYTES) {
            throw new IOException("Invalid frame length " + length + " from " + peer);
        }
        byte[] content = new byte[length];
        in.readFully(content);
        InputStream contentIn = new ByteArrayInputStream(content);
        RequestHeader header = RequestHeader.parseDelimitedFrom(contentIn);
        Parser<? extends Message> parser = BODY_PARSERS.get(header.getBodyType());
        return new RpcRequest(header, parser == null ? null : parser.parseFrom(contentIn));
    }

    public static RpcRequest readAck(Peer peer) throws IOException {
        return readRequest(peer);
    }

    public static void sendResponse(Peer peer, RpcResponse response) throws IOException {
        // Framed in memory first, so the frame goes out in one write.
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        RpcFrame.write(frame, response.header(), response.body());
        frame.writeTo(peer.outputStream());
    }

    /**
     * Returns the bytes put on the wire.
     */
    public static int sendPacket(Peer peer, Packet packet) throws IOException {
        ByteBuffer data = packet.data().duplicate();
        byte[] head = encodeHeader(packet.header(), packet.checksumData());
        OutputStream out = peer.outputStream();
        out.write(head);
        int dataLen = data.remaining();
        out.write(data.array(), data.arrayOffset() + data.position(), dataLen);
        return head.length + dataLen;
    }

    /**
     * Returns the bytes put on the wire.
     */
    public static int sendLazyPacket(Peer peer, LazyPacket packet) throws IOException {
        byte[] head = encodeHeader(packet.header(), packet.checksumData());
        peer.outputStream().write(head);
        peer.transferFrom(packet.io(), packet.dataPos(), packet.dataLen());
        return head.length + packet.dataLen();
    }

    public static Packet createEmptyPacket(int seqNo) {
        PacketHeader header = PacketHeader.builder().seqNo(seqNo).dataLen(0).lastPacket(true).build();
        return Packet.of(header, ByteBuffer.allocate(0), ByteBuffer.allocate(0));
    }

    public static void checkArgument(boolean expression, String fmt, Object... args)
        throws DataException {
        if (!expression) {
            throw new DataException(DataCode.ILLEGAL_ARG, fmt, args);
        }
    }

    private static byte[] encodeHeader(PacketHeader header, ByteBuffer checksumData) {
        ByteBuffer buf = ByteBuffer.allocate(PACKET_HEADER_BYTES + checksumData.remaining());
        buf.putInt(header.seqNo())
            .putInt(header.dataLen())
            .put((byte) (header.lastPacket() ? 1 : 0))
            .putInt(checksumData.remaining())
            .put(checksumData.duplicate());
        return buf.array();
    }
}
