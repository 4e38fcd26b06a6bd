/*
 * Writes a block as raw data followed by a BlockMeta trailer. pipeInto copies the input to the
 * output in 8192-byte reads and feeds the same bytes to a chunked checksum generator. It then
 * builds BlockMeta from the collected sums and the constructor fields, hands it to each registered
 * listener and encodes it after the data. The returned count covers data and trailer bytes.
 */
package io.proton.core.data.io;

import io.proton.common.io.PipeIO;
import io.proton.common.object.ChecksumType;
import io.proton.core.data.ChecksumGenerator;
import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class BlockEncoder implements PipeIO {
    public static final int EOF = -1;
    public static final int DEFAULT_BUFFER_SIZE = 8 << 10;

    private final int chunkSize;
    private final ChecksumType type;
    private final byte[] fileChecksum;
    private final int numBytes;
    private final long offsetInFile;
    private final List<BlockMetaListener> listeners = Lists.newArrayList();

    public BlockEncoder(int chunkSize, ChecksumType type, byte[] fileChecksum, int numBytes, long offsetInFile) {
        this.chunkSize = chunkSize;
        this.type = type;
        this.fileChecksum = fileChecksum;
        this.numBytes = numBytes;
        this.offsetInFile = offsetInFile;
    }

    public void addListener(BlockMetaListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public long pipeInto(InputStream in, OutputStream out) throws IOException {
        long count = 0;
        ChecksumGenerator checksumGen = new ChecksumGenerator(chunkSize, type);
        // The generator is closed when the loop ends; its totals are read only after that.
        try (checksumGen) {
            int n;
            byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
            while (EOF != (n = in.read(buf))) {
                out.write(buf, 0, n);
                checksumGen.update(buf, 0, n);
                count += n;
            }
        }

        byte[] checksumData = new byte[checksumGen.checksumBytes()];
        checksumGen.writeInto(checksumData, 0, checksumData.length);
        BlockMeta blockMeta = new BlockMeta(
            ByteBuffer.wrap(checksumData), 1,
            checksumGen.checksumValues().size(),
            type, chunkSize, fileChecksum, offsetInFile, numBytes);
        // Listeners receive the meta before it is encoded, so they get it even if writing the
        // trailer fails.
        this.listeners.forEach(listener -> listener.setBlockMeta(blockMeta));
        count += BlockMeta.encode(blockMeta, out);
        return count;
    }

    public int calculateEncodedSize() {
        // Estimate built from the declared numBytes, not from what pipeInto actually reads: data
        // bytes, a fixed 128, plus the checksum bytes ChecksumGenerator reports for numBytes at
        // chunkSize.
        return numBytes + 128 + ChecksumGenerator.calculateChecksumBytes(numBytes, chunkSize, type);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("chunkSize", chunkSize)
            .add("checksumType", type)
            .toString();
    }

    interface BlockMetaListener {
        void setBlockMeta(BlockMeta blockMeta);
    }
}
