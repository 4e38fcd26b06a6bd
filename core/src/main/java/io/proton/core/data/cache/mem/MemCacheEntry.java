/*
 * Holds one cached block's direct ByteBuf and hands it out as seekable streams, looking up the
 * CacheStat through the supplier each time it updates counters.
 */
package io.proton.core.data.cache.mem;

import io.proton.cache.CacheStat;
import io.proton.common.io.SeekableInputStream;
import io.proton.core.data.cache.CacheEntry;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.io.netty.buffer.ByteBuf;

import java.util.function.Supplier;

public class MemCacheEntry extends CacheEntry {
  private final ByteBuf buf;
  private final transient Supplier<CacheStat> supplier;

  public MemCacheEntry(long blockId, int numBytes, ByteBuf buf,
      Supplier<CacheStat> supplier) {
    super(blockId, numBytes);
    this.buf = buf;
    this.supplier = supplier;
  }


  public ByteBuf buf() {
    return buf;
  }

  public void deallocate() {
    // Throws IllegalStateException unless this release drops the buffer's reference count to zero;
    // only after that are the entry's bytes taken off used bytes.
    Preconditions.checkState(buf.release(), "The ByteBuf must be deallocated.");
    supplier.get()
        .updateUsedBytes(-numBytes());
  }

  @Override
  public boolean transferTo() {
    return false;
  }

  @Override
  public SeekableInputStream newStream() {
    try {
      // Each stream holds its own reference and gets a duplicate buffer with its own reader index.
      // Closing the stream calls release, and a failure while building it releases at once.
      retain();
      return new SeekableByteBufInputStream(buf.duplicate(), supplier,
          this::release);
    } catch (Exception e) {
      release();
      throw e;
    }
  }
}
