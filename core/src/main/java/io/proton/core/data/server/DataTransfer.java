/*
 * Serves block reads to one connected client: run calls roundTrip repeatedly until the peer is
 * closed, and each round reads one request, which must be a ReadBlockRequest. readBlock checks the
 * requested range against the block size, opens a PacketReader through the BlockIO, sends a header
 * response with the checksum type, chunk size and packet size, and then streams the packets. After
 * the packets, readAck reads the client's acknowledgement, and only a matching OK keeps the
 * connection open for another round. The AtomicInteger passed in is shared with the listener: it
 * counts live transfers, and run decrements it once when it ends and closes the peer.
 */
package io.proton.core.data.server;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.iter.IOIter;
import io.proton.common.metric.DurationContext;
import io.proton.common.util.CommonUtils;
import io.proton.core.data.LazyPacket;
import io.proton.core.data.Packet;
import io.proton.core.data.io.BlockIO;
import io.proton.core.data.io.BlockKey;
import io.proton.core.data.io.PacketReader;
import io.proton.core.data.peer.Peer;
import io.proton.core.data.peer.SocketPeer;
import io.proton.core.error.DataCode;
import io.proton.core.error.DataException;
import io.proton.core.ipc.RpcRequest;
import io.proton.core.ipc.RpcResponse;
import io.proton.core.metric.DataTransferMetrics;
import io.proton.core.util.DataUtils;
import io.proton.core.util.ProtobufUtils;
import io.proton.core.util.ResponseUtils;
import io.proton.shaded.com.google.common.base.Throwables;
import io.proton.shaded.com.google.common.collect.ImmutableSet;
import io.proton.shaded.com.google.protobuf.Message;
import io.proton.shaded.proto.generated.DataServerProto;

import java.io.EOFException;
import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataTransfer implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(DataTransfer.class);
    /**
     * Message fragments looked for in IOExceptions anywhere in a failure's cause chain; a match
     * counts as the client going away, so run ends without logging.
     */
    private static final Set<String> IGNORED_IO_ERR =
        ImmutableSet.of("Broken pipe", "Connection reset by peer");

    /**
     * Obtained from DataTransferMetrics.get(); roundTrip times each read request with it and
     * readBlock adds the byte count of every packet it sends.
     */
    private final DataTransferMetrics metrics = DataTransferMetrics.get();

    /**
     * Read from config; the lazy packet path is used only when this and the PacketReader's own
     * transferTo() are both true.
     */
    private final boolean transferTo;
    /**
     * The listener increments this counter before creating the transfer; the finally block in run
     * gives the slot back.
     */
    private final AtomicInteger transferThreads;
    private final BlockIO blockIO;
    private final Peer peer;

    private DataTransfer(Conf conf,
                         AtomicInteger transferThreads,
                         BlockIO blockIO,
                         Peer peer) {
        this.transferTo = conf.get(ConfKeys.DATA_SERVER_TRANSFER_IO_ENABLED);
        this.transferThreads = transferThreads;
        this.blockIO = blockIO;
        this.peer = peer;
    }

    public static DataTransfer create(Conf conf,
                                      AtomicInteger transferThreads,
                                      BlockIO blockIO,
                                      Peer conn) {
        return new DataTransfer(conf, transferThreads, blockIO, conn);
    }

    public static DataTransfer create(Conf conf,
                                      AtomicInteger transferThreads,
                                      BlockIO blockIO,
                                      SocketChannel sock,
                                      int readTimeout,
                                      int writeTimeout) throws IOException {
        // Wraps the channel in a SocketPeer with the given timeouts; an IOException from building
        // the peer goes to the caller, and no transfer is created.
        return create(conf, transferThreads, blockIO,
            new SocketPeer(sock, readTimeout, writeTimeout));
    }

    @Override
    public void run() {
        try {
            // A failed ack makes roundTrip close the peer, which ends this loop without an
            // exception.
            while (!peer.isClosed()) {
                roundTrip();
            }
        } catch (Throwable t) {
            // If the remote end disconnected, don't bother polluting the log file
            // with a stack trace.
            if (closedByClient(t)) {
                // The finally block still runs after this return, so the slot is released and the
                // peer is closed.
                return;
            }

            // Any other failure, such as an unknown request or a bad range, is logged with its
            // stack trace before the connection is dropped.
            LOG.info("Abort the DataTransfer {} because:", peer, t);
        } finally {
            // Runs on every exit path (normal end, client disconnect or error), so each transfer
            // gives back exactly the slot the listener reserved for it.
            transferThreads.decrementAndGet();
            CommonUtils.runQuietly(peer::close);
        }
    }

    /**
     * One request and, for a block read, the ack that follows it. Any request that is not a
     * ReadBlockRequest throws an IOException, and run then closes the connection.
     */
    public void roundTrip() throws IOException {
        RpcRequest req = DataUtils.readRequest(peer);
        Message message = req.body();
        if (message instanceof DataServerProto.ReadBlockRequest) {
            // The timing context is closed when readBlock returns or throws, so failed reads are
            // timed as well.
            try (DurationContext ignored = new DurationContext(metrics.readBlockRequest())) {
                readBlock(req);
            }

            // Keep the connection open for further requests only if the client
            // acknowledged this read.
            if (!readAck(req.header().getRequestId())) {
                CommonUtils.runQuietly(peer::close);
            }

            return;
        }

        throw new IOException("Unknown request: " + req);
    }

    private void readBlock(RpcRequest req) throws IOException {
        DataServerProto.ReadBlockRequest r = (DataServerProto.ReadBlockRequest) req.body();
        String requestId = req.header().getRequestId();

        // Rejects ranges such as offset -1 or length -5, sending an ILLEGAL_ARG response before
        // failing.
        checkRpcArgument(r.getOffsetInBlock() >= 0 && r.getLength() >= 0, req,
            "Negative offset or length, offset: %s, length: %s",
            r.getOffsetInBlock(), r.getLength());

        // For example, a 1024-byte block with offset 1000 and length 100 gives 1100 > 1024 and is
        // rejected; offset 1000 with length 24 ends exactly at the block end and passes.
        checkRpcArgument(r.getOffsetInBlock() + r.getLength() <= r.getBlockNumBytes(), req,
            "Reading %s from %s exceeds the block size %s",
            r.getLength(), r.getOffsetInBlock(), r.getBlockNumBytes());

        // The reader is closed when streaming ends or fails.
        try (PacketReader pktReader = createPacketReader(r)) {
            DataServerProto.ReadBlockResponse res = DataServerProto.ReadBlockResponse.newBuilder()
                .setChecksumType(ProtobufUtils.toChecksumTypePB(pktReader.checksumType()))
                .setChunkSize(pktReader.chunkSize())
                .setPacketSize(pktReader.packetSize())
                .build();

            // The header goes out before any packet, so the client knows the checksum type and
            // sizes before it parses data.
            DataUtils.sendResponse(peer, ResponseUtils.createResponse(requestId, res));

            if (transferTo && pktReader.transferTo()) {
                LOG.debug("Using the transferTo API to send packets, request: {}", req);
                try (IOIter<LazyPacket> packets = pktReader.openLazyPacketIter()) {
                    // A read that yields no packets still puts one empty packet on the wire, so
                    // the client always receives at least one packet.
                    if (!packets.hasNext()) { // No packets, still send an empty one
                        int sentBytes = DataUtils.sendPacket(peer, DataUtils.createEmptyPacket(0));
                        this.metrics.sentBytes(sentBytes);
                    }

                    while (packets.hasNext()) {
                        int sentBytes = DataUtils.sendLazyPacket(peer, packets.next());
                        this.metrics.sentBytes(sentBytes);
                    }
                }
            } else {
                try (IOIter<Packet> packets = pktReader.openPacketIter()) {
                    if (!packets.hasNext()) { // No packets, still send an empty one
                        int sentBytes = DataUtils.sendPacket(peer, DataUtils.createEmptyPacket(0));
                        this.metrics.sentBytes(sentBytes);
                    }

                    while (packets.hasNext()) {
                        int sentBytes = DataUtils.sendPacket(peer, packets.next());
                        this.metrics.sentBytes(sentBytes);
                    }
                }
            }
        } catch (DataException e) {
            // A DataException from the block layer leaves roundTrip as an IOException, so run logs
            // it and closes the connection.
            throw new IOException(e);
        }
    }

    /**
     * Returns true only when the next message is a ReadAck with status OK and the same request id
     * as the read. A read failure returns false instead of throwing, so a missing ack just closes
     * the connection quietly.
     */
    private boolean readAck(String requiredRequestId) {
        try {
            RpcRequest ackRequest = DataUtils.readAck(peer);
            if (!(ackRequest.body() instanceof DataServerProto.ReadAck)) {
                return false;
            }

            DataServerProto.ReadAck ack = (DataServerProto.ReadAck) ackRequest.body();
            if (ack.getReadStatus() != DataServerProto.ReadStatus.OK) {
                LOG.warn("Read ACK {} from client {} isn't the expected OK.", ackRequest, peer);
                return false;
            }

            if (!ack.getRequestId().equals(requiredRequestId)) {
                LOG.warn("Read ACK {} from client {} have a different request id "
                        + "with the block read request {}",
                    ackRequest, peer, requiredRequestId);
                return false;
            }

            return true;
        } catch (IOException e) {
            LOG.debug("Failed to read ack", e);
            return false;
        }
    }

    /**
     * The block is identified by its source, the file checksum bytes, its offset in the file and
     * its size; readAt returns a reader limited to the requested offset and length inside that
     * block.
     */
    private PacketReader createPacketReader(DataServerProto.ReadBlockRequest r) throws DataException {
        // Create BlockKey from ReadBlockRequest
        BlockKey blockKey = BlockKey.of(
            r.getSrc(),
            r.getFileChecksum().toByteArray(),
            r.getBlockOffsetInFile(),
            r.getBlockNumBytes());

        // Create PacketReader
        return blockIO.readAt(blockKey, r.getOffsetInBlock(), r.getLength());
    }

    /**
     * When the condition is false, sends an ILLEGAL_ARG response carrying the request id and debug
     * flag, then throws so the request goes no further. The template is a String.format pattern,
     * for example "%s".
     */
    private void checkRpcArgument(boolean ret, RpcRequest r,
                                  String template, Object...args) throws IOException {
        if (!ret) {
            String message = String.format(template, args);
            RpcResponse resp = ResponseUtils.createResponse(
                r.header().getRequestId(), r.header().getDebug(),
                DataCode.ILLEGAL_ARG, message);

            DataUtils.sendResponse(peer, resp);
            throw new IOException(message);
        }
    }

    private boolean closedByClient(Throwable t) {
        // Checks every cause in the chain, so an IOException wrapping another one whose message
        // contains "Connection reset by peer" still counts as a client disconnect.
        return Throwables.getCausalChain(t).stream().anyMatch(DataTransfer::ignoredSockIOError);
    }

    private static boolean ignoredSockIOError(Throwable t) {
        // End of stream and a closed channel count as a disconnect whatever their message.
        if (t instanceof EOFException || t instanceof ClosedChannelException) {
            return true;
        }

        for (String err : IGNORED_IO_ERR) {
            // A plain substring match on the message; exceptions with a null message never match.
            if (t instanceof IOException && t.getMessage() != null && t.getMessage().contains(err)) {
                return true;
            }
        }

        return false;
    }
}
