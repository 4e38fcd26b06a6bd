package io.proton.core.data.io;

import io.proton.common.object.ChecksumType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * What a cached block keeps after its data: the chunk checksums and what they were made with.
 * Disk caches keep it in their files across restarts, so its layout stays as written by encode:
 * | VERSION | NUM_CHUNKS | CHECKSUM_TYPE (name) | CHUNK_SIZE | FC_LENGTH | FILE_CHECKSUM |
 * OFFSET_IN_FILE | NUM_BYTES | CS_LENGTH | CHECKSUMS |, numbers big-endian.
 */
public class BlockMeta {
    private final ByteBuffer checksumData;
    private final int version;
    private final int numChunks;
    private final ChecksumType checksumType;
    private final int chunkSize;
    private final byte[] fileChecksum;
    private final long offsetInFile;
    private final int numBytes;

    public BlockMeta(ByteBuffer checksumData, int version, int numChunks, ChecksumType checksumType,
                     int chunkSize, byte[] fileChecksum, long offsetInFile, int numBytes) {
        this.checksumData = checksumData;
        this.version = version;
        this.numChunks = numChunks;
        this.checksumType = checksumType;
        this.chunkSize = chunkSize;
        this.fileChecksum = fileChecksum;
        this.offsetInFile = offsetInFile;
        this.numBytes = numBytes;
    }

    public ChecksumType checksumType() {
        return checksumType;
    }

    public int chunkSize() {
        return chunkSize;
    }

    public ByteBuffer checksumData() {
        return checksumData;
    }

    /**
     * Returns the number of bytes written.
     */
    public static int encode(BlockMeta meta, OutputStream out) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        byte[] checksums = new byte[meta.checksumData.remaining()];
        meta.checksumData.duplicate().get(checksums);
        dos.writeInt(meta.version);
        dos.writeInt(meta.numChunks);
        dos.writeUTF(meta.checksumType.name());
        dos.writeInt(meta.chunkSize);
        dos.writeInt(meta.fileChecksum.length);
        dos.write(meta.fileChecksum);
        dos.writeLong(meta.offsetInFile);
        dos.writeInt(meta.numBytes);
        dos.writeInt(checksums.length);
        dos.write(checksums);
        dos.flush();
        return dos.size();
    }

    /**
     * Reads exactly what encode wrote, leaving the stream after it.
     */
    public static BlockMeta decode(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        int version = dis.readInt();
        int numChunks = dis.readInt();
        ChecksumType checksumType = ChecksumType.valueOf(dis.readUTF());
        int chunkSize = dis.readInt();
        byte[] fileChecksum = new byte[dis.readInt()];
        dis.readFully(fileChecksum);
        long offsetInFile = dis.readLong();
        int numBytes = dis.readInt();
        byte[] checksums = new byte[dis.readInt()];
        dis.readFully(checksums);
        return new BlockMeta(ByteBuffer.wrap(checksums), version, numChunks, checksumType,
            chunkSize, fileChecksum, offsetInFile, numBytes);
    }
}
