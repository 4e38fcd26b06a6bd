/*
 * Produces the packets of one range of a block in order, page by page. A page found in the
 * PageCache is read from there. Any other page is scheduled for async caching and read from the
 * backend file instead. advance prepares at most one packet ahead in next. advanceNextPage
 * switches to the page holding pktOffInBlock once the current page iterator is exhausted, and
 * pktOffInBlock moves forward by each packet's data length. One raw backend stream is shared by
 * all uncached pages, and close releases it together with the current page iterator.
 */
package io.proton.core.data.cache.page;

import io.proton.common.iter.IOIter;
import io.proton.common.object.ChecksumType;
import io.proton.common.object.InputStreamProvider;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Range;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.bfs.FSInputStream;
import io.proton.core.data.LazyPacket;
import io.proton.core.data.LazyPacketData;
import io.proton.core.data.PacketHeader;
import io.proton.core.data.io.BlockKey;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>MultiPagePacketIter</code> is used to Read packets crossing multiple pages.
 */
public class MultiPagePacketIter implements IOIter<LazyPacket> {
    private static final Logger LOG = LoggerFactory.getLogger(MultiPagePacketIter.class);

    private final BlockKey key;
    private final long blockId;
    private long pktOffInBlock;
    private final long endOffInBlock;
    private final int packetSize;
    private final int chunkSize;
    private final ChecksumType checksumType;
    private final PageCache pageCache;
    private final BackendFSPool bfsPool;

    private int seqNo = 0;
    private boolean noMorePacket = false;
    private LazyPacket next = null;

    private IOIter<LazyPacketData> pagePktItr;
    private FSInputStream rawBlockIn;

    public MultiPagePacketIter(BlockKey key, long blockId, Range rangeInBlock,
            int chunkSize, int chunksInPacket, ChecksumType checksumType,
            PageCache pageCache, BackendFSPool bfsPool) {
        this.key = key;
        this.blockId = blockId;
        // The requested range is aligned with alignTo on the chunk size, and its end is clamped to
        // the block's byte count so no packet reads past the block.
        Range aligned = rangeInBlock.alignTo(chunkSize);
        this.pktOffInBlock = aligned.off();
        this.endOffInBlock = Math.min(aligned.end(), key.numBytes());

        // For example, 4 chunks of 512 bytes give 2048-byte packets.
        this.packetSize = chunkSize * chunksInPacket;
        this.chunkSize = chunkSize;
        this.checksumType = checksumType;
        this.pageCache = pageCache;
        this.bfsPool = bfsPool;
    }

    private LazyPacket advance() throws IOException {
        if (next != null) {
            return next;
        }

        // dataLen only tests whether bytes remain before the range end; the real packet length
        // comes from the page iterator.
        int dataLen = (int) Math.min(this.packetSize,
                this.endOffInBlock - this.pktOffInBlock);
        if (dataLen <= 0) {
            next = null;
            noMorePacket = true;
            return null;
        }

        advanceNextPage();

        if (this.pagePktItr != null && this.pagePktItr.hasNext()) {
            LazyPacketData data = this.pagePktItr.next();
            // Marks as last the packet whose data reaches or passes the range end.
            boolean lastPacket = (pktOffInBlock + data.dataLen() >= this.endOffInBlock);
            PacketHeader header = PacketHeader.builder()
                    .seqNo(this.seqNo)
                    .lastPacket(lastPacket)
                    .dataLen(data.dataLen())
                    .build();
            this.next = LazyPacket.of(header, data.io(), data.dataPos(), data.dataLen(),
                    data.checksumData());
            seqNo++;
            this.pktOffInBlock += data.dataLen();
            return this.next;
        }

        this.next = null;
        noMorePacket = true;
        return null;
    }

    private void advanceNextPage() throws IOException {
        if (noMorePacket) {
            return;
        }

        if (this.pagePktItr != null && this.pagePktItr.hasNext()) {
            return;
        }

        // The exhausted page iterator is closed before the next page's iterator replaces it.
        if (this.pagePktItr != null) {
            this.pagePktItr.close();
            this.pagePktItr = null;
        }

        int pageIndex = this.pageCache.pageIndex((int) pktOffInBlock);
        this.pagePktItr = openPage(pageIndex);
        if (this.pagePktItr == null) {
            noMorePacket = true;
        }
    }

    @Override
    public boolean hasNext() throws IOException {
        if (noMorePacket) {
            return false;
        }
        return advance() != null;
    }

    @Override
    public LazyPacket next() throws IOException {
        if (hasNext()) {
            LazyPacket packet = advance();
            // Clearing next makes the following advance build a new packet instead of returning
            // this one again.
            next = null;
            return packet;
        }
        throw new NoSuchElementException("No more packet");
    }

    @Override
    public void close() throws IOException {
        if (this.rawBlockIn != null) {
            CommonUtils.runQuietly(this.rawBlockIn::close);
        }
        if (this.pagePktItr != null) {
            CommonUtils.runQuietly(this.pagePktItr::close);
        }
    }

    private IOIter<LazyPacketData> openPage(int pageIndex) throws IOException {
        // A page starting at or past the block's length returns null, which ends iteration. With
        // pageSize 1048576 and numBytes 2500000, page 2 starts at 2097152 and is opened, while
        // page 3 at 3145728 is not.
        if (pageIndex * this.pageCache.pageSize() >= this.key.numBytes()) {
            return null;
        }
        PageId pageId = new PageId(this.blockId, pageIndex);
        int pageOffInBlock = pageIndex * pageCache.pageSize();
        int pageEndInBlock = pageOffInBlock + pageCache.pageSize();

        // The provider opens the backend file only when the page cache reads the page. Page 2
        // above reads min(1048576, 2500000 - 2097152) = 402848 bytes at offsetInFile + 2097152.
        InputStreamProvider inProvider = () -> {
            long pageOffsetInRawFile = this.key.offsetInFile()
                    + pageIndex * pageCache.pageSize();
            int readBytes = Math.min(pageCache.pageSize(),
                    this.key.numBytes() - pageOffInBlock);
            try {
                return bfsPool.getOrCreate(this.key.src())
                        .open(this.key.src(), this.key.fileChecksum(),
                                Range.of(pageOffsetInRawFile, readBytes));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };

        PageReader pageReader = null;
        try {
            pageReader = this.pageCache.find(pageId);
        } catch (Throwable e) {
            LOG.warn("Failed access page {}, error is: {}", pageId, e.getMessage());
            pageReader = null;
        }
        if (pageReader != null) {
            // The offset is made relative to the page. The length stops at the page's cached bytes
            // or at the range end, whichever comes first.
            long readOffInPage = pktOffInBlock - pageOffInBlock;
            long readLen = Math.min(pageReader.pageMeta().numBytes() - readOffInPage,
                    this.endOffInBlock - pktOffInBlock);
            return new PagePacketIter(pageReader, Range.of(readOffInPage, readLen),
                    this.packetSize, this.chunkSize, this.checksumType);
        } else {
            this.pageCache.asyncCache(pageId, inProvider, this.chunkSize,
                    this.checksumType, false);
            // Uncached data is read at the block's file offset plus pktOffInBlock, up to the
            // earliest of page end, range end and block length.
            long readOffInRaw = this.key.offsetInFile() + pktOffInBlock;
            long readLen = Math.min(Math.min(pageEndInBlock, this.endOffInBlock),
                    this.key.numBytes()) - pktOffInBlock;
            return new RawPagePacketIter(getRawBlockInput(), Range.of(readOffInRaw, readLen),
                    this.packetSize, this.chunkSize, this.checksumType);
        }
    }

    private FSInputStream getRawBlockInput() throws IOException {
        // Opened once, starting at the first uncached packet and spanning to the range end, then
        // reused for each later uncached page.
        if (this.rawBlockIn != null) {
            return this.rawBlockIn;
        }
        this.rawBlockIn = bfsPool.getOrCreate(key.src())
                .open(this.key.src(), this.key.fileChecksum(),
                        Range.of(this.key.offsetInFile() + pktOffInBlock,
                                endOffInBlock - pktOffInBlock));
        return this.rawBlockIn;
    }
}
