package io.proton.core.data.peer;

import io.proton.common.io.TransferIO;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.SocketChannel;

import org.apache.hadoop.net.SocketInputStream;
import org.apache.hadoop.net.SocketOutputStream;

/**
 * A peer over a socket channel, which is used non-blocking: the streams wait for the socket with
 * a selector, failing with SocketTimeoutException after the timeouts.
 */
public class SocketPeer implements Peer {
    private final SocketChannel channel;
    private final SocketInputStream in;
    private final SocketOutputStream out;

    public SocketPeer(SocketChannel channel, int readTimeoutMs, int writeTimeoutMs)
        throws IOException {
        this.channel = channel;
        this.in = new SocketInputStream(channel, readTimeoutMs);
        this.out = new SocketOutputStream(channel, writeTimeoutMs);
    }

    @Override
    public InputStream inputStream() {
        return in;
    }

    @Override
    public OutputStream outputStream() {
        return out;
    }

    /**
     * A non-blocking channel may take part of the bytes, so this waits until it can take more.
     */
    @Override
    public void transferFrom(TransferIO io, long pos, long len) throws IOException {
        while (len > 0) {
            out.waitForWritable();
            long n = io.transferTo(pos, len, channel);
            if (n <= 0) {
                throw new EOFException("The source ended with " + len + " bytes left to send");
            }
            pos += n;
            len -= n;
        }
    }

    @Override
    public boolean isClosed() {
        return !channel.isOpen();
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    @Override
    public String toString() {
        return "SocketPeer{" + channel.socket().getRemoteSocketAddress() + "}";
    }
}
