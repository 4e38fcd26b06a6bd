package io.proton.common.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * A read-only SeekableInputStream over a local file.
 */
public class SeekableFileInputStream extends SeekableInputStream {
    private final RandomAccessFile file;

    public SeekableFileInputStream(File file) throws IOException {
        this.file = new RandomAccessFile(file, "r");
    }

    /**
     * The file's channel; reads through it at an explicit position leave the stream position as
     * it is.
     */
    public FileChannel fileChannel() {
        return file.getChannel();
    }

    public long length() throws IOException {
        return file.length();
    }

    @Override
    public long pos() throws IOException {
        return file.getFilePointer();
    }

    @Override
    public void seek(long newPos) throws IOException {
        file.seek(newPos);
    }

    @Override
    public int read() throws IOException {
        return file.read();
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        return file.read(buf, off, len);
    }

    /**
     * Skips at most to the end of the file.
     */
    @Override
    public long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        long pos = pos();
        long newPos = Math.min(pos + n, Math.max(pos, length()));
        seek(newPos);
        return newPos - pos;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, length() - pos()));
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
