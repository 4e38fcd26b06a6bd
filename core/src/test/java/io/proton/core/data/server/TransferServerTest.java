/*
 * Each of four setups writes 100,000 random bytes at SRC and starts a TransferServer on a free
 * loopback port. It then reads the block at offset 10,000 of length 70,000 through a hand-written
 * client. The Reader frames a ReadBlockRequest and reads a length-prefixed frame holding the
 * ResponseHeader and ReadBlockResponse. Packets follow, and each is checked for sequence number,
 * size and per-chunk checksums before a ReadAck is sent. Afterwards the tests ask the server's
 * BlockIO whether the block is cached and whether a failed fill left pending bytes.
 */
package io.proton.core.data.server;

import static io.proton.core.data.DataFixture.SRC;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.Range;
import io.proton.core.data.DataFixture;
import io.proton.core.data.cache.disk.MultiDiskBlockCache;
import io.proton.core.data.cache.mem.MemBlockCache;
import io.proton.core.data.io.BlockKey;
import io.proton.core.error.DataCode;
import io.proton.core.ipc.RpcFrame;
import io.proton.shaded.com.google.protobuf.ByteString;
import io.proton.shaded.com.google.protobuf.Message;
import io.proton.shaded.proto.generated.BaseProto.RequestHeader;
import io.proton.shaded.proto.generated.BaseProto.ResponseHeader;
import io.proton.shaded.proto.generated.DataServerProto.ChecksumType;
import io.proton.shaded.proto.generated.DataServerProto.ReadAck;
import io.proton.shaded.proto.generated.DataServerProto.ReadBlockRequest;
import io.proton.shaded.proto.generated.DataServerProto.ReadBlockResponse;
import io.proton.shaded.proto.generated.DataServerProto.ReadStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CRC32C;
import java.util.zip.Checksum;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * Reads a block of a file over the transfer port as a client would, from a memory cache, a disk
 * cache with and without zero-copy, and from the backend when the cache cannot take the block.
 */
@RunWith(Parameterized.class)
public class TransferServerTest {
    /**
     * The block spans bytes 10,000 to 79,999 of the file, and request offsets are relative to its
     * start.
     */
    private static final long BLOCK_OFF = 10_000;
    private static final int BLOCK_LEN = 70_000;

    @Parameters(name = "{0}")
    public static Object[][] params() {
        // Each row gives the cache class, whether transfer IO is on, and whether the cache can
        // hold the block; "uncached" keeps the memory cache but shrinks it below the block size.
        return new Object[][] {
            {"memory", MemBlockCache.class, true, true},
            {"disk zero-copy", MultiDiskBlockCache.class, true, true},
            {"disk", MultiDiskBlockCache.class, false, true},
            {"uncached", MemBlockCache.class, true, false}};
    }

    @Parameter(0)
    public String name;
    @Parameter(1)
    public Class<?> cacheImpl;
    @Parameter(2)
    public boolean zeroCopy;
    @Parameter(3)
    public boolean cached;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private byte[] file;
    private byte[] checksum;
    private int port;
    private TransferServer server;

    @Before
    public void setUp() throws IOException {
        // With block IO async caching off, the cachedRanges check after the reads needs no
        // waiting.
        Conf conf = DataFixture.conf(tmp.getRoot())
            .set(ConfKeys.BLOCK_CACHE_IMPL, cacheImpl.getName())
            .set(ConfKeys.DATA_SERVER_TRANSFER_IO_ENABLED, zeroCopy)
            .set(ConfKeys.DATA_SERVER_BLOCK_IO_ASYNC_CACHE, false);
        if (!cached) {
            // Too small for the block, so every read goes to the backend.
            conf.set(ConfKeys.MAX_MEM_CACHE_SIZE, 1000L);
        }
        file = DataFixture.randomBytes(100_000);
        // The checksum returned by the write identifies this content of SRC in every request.
        checksum = DataFixture.writeFile(conf, file);
        port = DataFixture.freePort();
        server = new TransferServer(conf, InetAddress.getLoopbackAddress(), port);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void readsRangesOnOneConnection() throws Exception {
        try (Reader r = new Reader(port)) {
            // Three requests with distinct ids share one socket, so the connection must stay
            // usable after each acknowledged read.
            assertArrayEquals(bytes(0, BLOCK_LEN), r.read("1", 0, BLOCK_LEN, checksum));
            // Starts and ends inside chunks.
            assertArrayEquals(bytes(1000, 5000), r.read("2", 1000, 5000, checksum));
            // Ends in the block's short last chunk.
            assertArrayEquals(bytes(BLOCK_LEN - 300, 300), r.read("3", BLOCK_LEN - 300, 300, checksum));
        }
        // The cached setups must end with the whole block cached as a single range from 0 of
        // length 70,000, and the uncached setup with no range.
        BlockKey key = BlockKey.of(SRC, checksum, BLOCK_OFF, BLOCK_LEN);
        assertEquals(cached ? List.of(Range.of(0, BLOCK_LEN)) : List.of(),
            server.blockIO().cachedRanges(key));
    }

    @Test
    public void rejectsReadPastEndAndChangedFile() throws Exception {
        try (Reader r = new Reader(port)) {
            // Offset 69,900 plus 200 bytes runs 100 bytes past the block end. The header carries
            // ILLEGAL_ARG, no packet follows, and in.read() then sees the end of the stream.
            ResponseHeader header = r.request("1", BLOCK_LEN - 100, 200, checksum);
            assertEquals(DataCode.ILLEGAL_ARG.code(), header.getCode());
            assertEquals(-1, r.in.read());
        }
        try (Reader r = new Reader(port)) {
            // A checksum of {1, 2} does not match the stored file, and the read on a fresh
            // connection is expected to end in an IOException.
            assertThrows(IOException.class, () -> r.read("2", 0, BLOCK_LEN, new byte[] {1, 2}));
        }
        // The failed fill holds no cache space.
        assertEquals(0, server.blockIO().cacheStat().pendingBytes());
    }

    /**
     * Maps a block-relative range to file bytes: offInBlock 1000 starts at file offset 11,000.
     */
    private byte[] bytes(int offInBlock, int len) {
        int from = (int) BLOCK_OFF + offInBlock;
        return Arrays.copyOfRange(file, from, from + len);
    }

    /**
     * A block reader: frames requests, checks packet order and checksums, trims to the range.
     */
    private static class Reader implements Closeable {
        private final Socket socket;
        private final DataInputStream in;
        /**
         * Holds the rest of the last response frame after its header, from which read parses the
         * ReadBlockResponse; each request replaces it.
         */
        private InputStream body;

        Reader(int port) throws Exception {
            socket = connect(port);
            in = new DataInputStream(socket.getInputStream());
        }

        private static Socket connect(int port) throws Exception {
            // The listener binds on its own thread after start.
            for (int i = 0; ; i++) {
                try {
                    return new Socket(InetAddress.getLoopbackAddress(), port);
                } catch (ConnectException e) {
                    // Gives up after 300 refused attempts 100 ms apart, about 30 seconds, and
                    // rethrows the last ConnectException.
                    if (i == 300) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
        }

        /**
         * Sends one ReadBlockRequest and reads a single response frame: a 4-byte length, then that
         * many bytes, starting with a length-delimited ResponseHeader. Any packets follow on the
         * raw stream and are left for read.
         */
        ResponseHeader request(String id, long off, long len, byte[] fileChecksum) throws IOException {
            send(id, ReadBlockRequest.newBuilder()
                .setSrc(SRC)
                .setFileChecksum(ByteString.copyFrom(fileChecksum))
                .setBlockOffsetInFile(BLOCK_OFF)
                .setBlockNumBytes(BLOCK_LEN)
                .setOffsetInBlock(off)
                .setLength(len)
                .build());
            byte[] frame = new byte[in.readInt()];
            in.readFully(frame);
            body = new ByteArrayInputStream(frame);
            return ResponseHeader.parseDelimitedFrom(body);
        }

        byte[] read(String id, long off, long len, byte[] fileChecksum) throws IOException {
            ResponseHeader header = request(id, off, len, fileChecksum);
            // The header must carry OK and echo this request's id, so replies cannot be mixed up
            // across requests on the connection.
            assertEquals(DataCode.OK.code(), header.getCode());
            assertEquals(id, header.getRequestId());
            // The ReadBlockResponse is not delimited and takes the frame's remaining bytes after
            // the header.
            ReadBlockResponse res = ReadBlockResponse.parseFrom(body);
            int chunkSize = res.getChunkSize();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            boolean last = false;
            // Each packet is an int sequence number, an int data length, one last-packet byte, an
            // int checksum length, the checksum bytes, and then the data. Sequence numbers must
            // run 0, 1, 2 and so on without gaps.
            for (int seqNo = 0; !last; seqNo++) {
                assertEquals(seqNo, in.readInt());
                // The data length is read before the flag and checksums, but the data bytes only
                // come after them.
                byte[] packet = new byte[in.readInt()];
                last = in.readByte() == 1;
                ByteBuffer sums = ByteBuffer.wrap(new byte[in.readInt()]);
                in.readFully(sums.array());
                in.readFully(packet);
                assertTrue(packet.length <= res.getPacketSize());
                // There is one 4-byte sum per chunk. With 512-byte chunks, a 1500-byte packet has
                // sums over 512, 512 and a short 476 bytes, 12 bytes in all.
                for (int o = 0; o < packet.length; o += chunkSize) {
                    // CRC32C is used when the response names it and CRC32 otherwise. A new
                    // instance per chunk keeps sums from carrying over.
                    Checksum sum = res.getChecksumType() == ChecksumType.CRC32C ? new CRC32C() : new CRC32();
                    sum.update(packet, o, Math.min(chunkSize, packet.length - o));
                    // The cast keeps the low 32 bits of the long getValue, which is what the int
                    // read from the stream holds.
                    assertEquals((int) sum.getValue(), sums.getInt());
                }
                // No checksum bytes may be left once every chunk is checked, so the count of sums
                // must match the count of chunks.
                assertEquals(0, sums.remaining());
                data.write(packet);
            }
            // The ack goes under its own request id, names the read it concludes, and reports OK.
            send("ack-" + id, ReadAck.newBuilder().setReadStatus(ReadStatus.OK).setRequestId(id).build());
            // Packets start at a chunk boundary, so the data begins off % chunkSize bytes before
            // the asked offset. For off 1000 and 512-byte chunks, head is 488, and bytes 488 to
            // 5,487 are returned for a length of 5000.
            int head = (int) (off % chunkSize);
            return Arrays.copyOfRange(data.toByteArray(), head, head + (int) len);
        }

        private void send(String id, Message body) throws IOException {
            // The header names the body by its message class's simple name, such as
            // ReadBlockRequest or ReadAck, and RpcFrame.write sends header and body together on
            // the socket.
            RequestHeader header = RequestHeader.newBuilder()
                .setRequestId(id)
                .setBodyType(body.getClass().getSimpleName())
                .build();
            RpcFrame.write(socket.getOutputStream(), header, body);
        }

        @Override
        public void close() throws IOException {
            // Closing the socket also closes the DataInputStream's underlying stream.
            socket.close();
        }
    }
}
