/*
 * Keeps up to maxEntries reusable byte arrays of one fixed size. get hands out a pooled array or
 * allocates a new one, and release returns it. Reused arrays keep their previous contents.
 */
package io.proton.core.data.cache.page;

import io.proton.shaded.com.google.common.base.Preconditions;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Used to reduce memory allocation and GC cost.
 */
public class DataPool {
    private final int entrySize;
    private final BlockingQueue<byte[]> queue;

    public DataPool(int entrySize, int maxEntries) {
        this.entrySize = entrySize;
        this.queue = new LinkedBlockingQueue<>(maxEntries);
    }

    public byte[] get() {
        byte[] b = this.queue.poll();
        return b == null ? new byte[this.entrySize] : b;
    }

    public void release(byte[] b) {
        if (b == null) {
            return;
        }
        Preconditions.checkArgument(b.length == entrySize, "Illegal byte[] length needed:%s,"
                + " but provided:%s", entrySize, b.length);
        // When the pool is full, offer fails and the array is left for the garbage collector.
        this.queue.offer(b);
    }
}
