/*
 * Splits a range of a block into packets of up to chunksInPacket chunks, each paired with its
 * slice of the block's checksum data, while reading the data itself is left to the LazyPacket. The
 * constructor aligns the range to chunks, clips it to the block size and moves the checksum buffer
 * to the first chunk's entry. advance then builds one packet at a time and moves both the data
 * offset and the checksum buffer forward. hasNext prefetches into next, repeated hasNext calls
 * return that same packet, and next clears it so the following call builds a new one.
 */
package io.proton.core.data.io;

import io.proton.common.io.TransferIO;
import io.proton.common.iter.IOIter;
import io.proton.common.object.ChecksumType;
import io.proton.common.util.BBUtils;
import io.proton.common.util.Range;
import io.proton.core.data.LazyPacket;
import io.proton.core.data.PacketHeader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.NoSuchElementException;

public class LazyPacketIter implements IOIter<LazyPacket> {

  private final TransferIO io;

  /** Current offset of the packet. */
  private long pktOff;

  /** Exclusive end of the packets. */
  private final long endOff;

  /** Chunk size for checksum. */
  private final int chunkSize;

  /** Max size of the packet. */
  private final int packetSize;

  /** Checksum bytes length. */
  private final int csLen;

  /** Checksum data for block chunks. */
  private final ByteBuffer blkCsData;

  /** Next packet sequence number. */
  private int seqNo;

  /** Mark no more packet. */
  private boolean noMorePacket;

  /** Pre-fetched packet for next call. */
  private LazyPacket next;

  public LazyPacketIter(TransferIO io,
                 int blockNumBytes,
                 Range rangeInBlock,
                 int chunkSize,
                 int chunksInPacket,
                 ChecksumType checksumType,
                 // The position of this buffer is moved while iterating.
                 ByteBuffer blkCsData) {
    this.seqNo = 0;
    this.noMorePacket = false;
    this.next = null;

    this.io = io;
    Range aligned = rangeInBlock.alignTo(chunkSize);
    this.pktOff = aligned.off();
    // Clips the aligned end to the block size: with a 1000-byte block and an aligned end of 1024,
    // endOff is 1000.
    this.endOff = Math.min(aligned.end(), blockNumBytes);
    this.chunkSize = chunkSize;
    // Maximum data bytes per packet, e.g. 512-byte chunks times 4 chunks gives 2048.
    this.packetSize = chunkSize * chunksInPacket;
    this.csLen = checksumType.bytes();
    this.blkCsData = blkCsData;

    // One csLen-byte entry per chunk: an aligned offset of 1024 with 512-byte chunks and 4-byte
    // checksums puts the buffer at position 8.
    int csOff = (int) (aligned.off() / chunkSize) * csLen;
    this.blkCsData.position(csOff);
  }

  private LazyPacket advance() throws IOException {
    // Returning the prefetched packet keeps repeated hasNext calls from using up packets.
    if (next != null) {
      return next;
    }

    int dataLen = (int) Math.min(packetSize, endOff - pktOff);
    // Once the range is used up, the flag stops hasNext from calling advance again.
    if (dataLen <= 0) {
      // Mark no data.
      next = null;
      noMorePacket = true;
      return null;
    }

    // Rounds up to whole chunks: 1000 bytes with 512-byte chunks covers 2 chunks, so 8 checksum
    // bytes with a 4-byte checksum.
    int totalCsLen = (dataLen / chunkSize + (dataLen % chunkSize == 0 ? 0 : 1)) * csLen;
    // Reading consumes these bytes from the block checksum buffer, which leaves it at the next
    // packet's first chunk.
    ByteBuffer csData = BBUtils.read(blkCsData, totalCsLen);

    // Marks the packet that reaches endOff, including one shorter than packetSize.
    boolean lastPacket = pktOff + dataLen >= endOff;

    PacketHeader pktHeader = PacketHeader.builder()
        .seqNo(seqNo++)
        .dataLen(dataLen)
        .lastPacket(lastPacket)
        .build();
    next = LazyPacket.of(pktHeader, io, pktOff, dataLen, csData);
    pktOff += dataLen;
    return next;
  }


  @Override
  public boolean hasNext() throws IOException {
    if (noMorePacket) {
      return false;
    } else {
      return advance() != null;
    }
  }

  @Override
  public LazyPacket next() throws IOException {
    if (hasNext()) {
      LazyPacket packet = advance();
      // Clearing the prefetch lets the next advance build the following packet.
      next = null;
      return packet;
    } else {
      throw new NoSuchElementException("No more packet");
    }
  }

  @Override
  public void close() throws IOException {
    // Closing the iterator also closes the TransferIO that every packet reads from.
    io.close();
  }
}
