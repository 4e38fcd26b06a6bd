/*
 * Caches whole blocks in pooled direct Netty buffers on top of BasicBlockCache's bookkeeping.
 * bootstrap must run first, since it builds the allocator and reads the size limit and eviction
 * mode from conf. cacheBlock reserves room through applyNewBlock and encodes the block's stream
 * into a new buffer inside entryMap.computeIfAbsent. It then wraps that buffer in a MemCacheEntry,
 * drops the pending reservation and asks for eviction. clearResources releases the buffer of each
 * entry before the base class cleans up.
 */
package io.proton.core.data.cache.mem;

import io.proton.cache.CacheStat;
import io.proton.common.conf.ConfKeys;
import io.proton.common.io.PipeIO;
import io.proton.common.object.InputStreamProvider;
import io.proton.common.util.CommonUtils;
import io.proton.core.data.cache.BasicBlockCache;
import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.io.netty.buffer.ByteBuf;
import io.proton.shaded.io.netty.buffer.ByteBufAllocator;
import io.proton.shaded.io.netty.buffer.ByteBufOutputStream;
import io.proton.shaded.io.netty.buffer.PooledByteBufAllocator;
import io.proton.shaded.io.netty.util.internal.PlatformDependent;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class MemBlockCache extends BasicBlockCache {
  private ByteBufAllocator allocator;
  private long maxCacheSize;
  private boolean asyncEviction;

  @Override
  protected String name() {
    return this.getClass().getSimpleName();
  }

  @Override
  protected CacheStat createCacheStat() {
    return new CacheStat(name(), conf.get(ConfKeys.MAX_MEM_CACHE_SIZE), 0);
  }

  @Override
  protected void bootstrap() throws IOException {
    // Fails with IllegalArgumentException when Netty does not prefer direct buffers, because each
    // entry is allocated with directBuffer.
    Preconditions.checkArgument(PlatformDependent.directBufferPreferred(),
        "Direct buffer was disabled.");
    this.allocator = new PooledByteBufAllocator();
    this.maxCacheSize = conf.get(ConfKeys.MAX_MEM_CACHE_SIZE);
    this.asyncEviction = conf.get(ConfKeys.BLOCK_CACHE_ASYNC_EVICTION);
  }

  @Override
  public boolean cacheBlock(long blockId, boolean blocking,
      InputStreamProvider content, int blockTotalSize, PipeIO encoder) {
    checkState();
    ApplyBlockResult apply = applyNewBlock(blockId, blockTotalSize);
    // A reservation that is not accepted stores nothing. Only an explicit rejection starts
    // eviction sized to this block, so a later attempt may find room.
    if (!apply.accepted()) {
      if (apply.rejected()) {
        checkAndEvict(asyncEviction, blockTotalSize);
      }
      return false;
    }

    // Set only inside the mapping function, so the method returns true just when this call created
    // the entry, and false when blockId was already mapped.
    AtomicBoolean cacheNew = new AtomicBoolean(false);
    entryMap.computeIfAbsent(blockId, k -> {
      ByteBuf buf = allocator.directBuffer();
      final int numBytes;
      try (InputStream in = content.newStream();
          ByteBufOutputStream out = new ByteBufOutputStream(buf)) {
        // The encoder's byte count is narrowed to int. It becomes the entry size and is the amount
        // added to the cached, used and written byte counters.
        numBytes = (int)encoder.pipeInto(in, out);
        cacheStat.updateCacheBytes(numBytes);
        cacheStat.updateCacheEntries(1);
        cacheStat.updateUsedBytes(numBytes);
        cacheStat.updateWriteBytes(numBytes);
      } catch (IOException | RuntimeException e) {
        // Release the buffer and the pending bookkeeping before rethrowing so a failed open or
        // encode keeps no pooled memory or pending bytes and leaves no entry in the map.
        CommonUtils.runQuietly(buf::release);
        cacheStat.updatePendingBytes(-blockTotalSize);
        pendingBlockIds.remove(blockId);
        throw e instanceof IOException ? new UncheckedIOException((IOException) e) : (RuntimeException) e;
      }
      cacheNew.compareAndSet(false, true);
      return new MemCacheEntry(blockId, numBytes, buf, this::cacheStat);
    });

    // The pending bytes reserved for this block are given back whether or not a new entry was
    // made; eviction is then checked with no extra bytes requested.
    cacheStat.updatePendingBytes(-blockTotalSize);
    pendingBlockIds.remove(blockId);
    checkAndEvict(asyncEviction, 0L);
    return cacheNew.get();
  }

  @Override
  protected void clearResources() {
    // Each entry's bytes and count are subtracted and its buffer released before the base class
    // clears its own state.
    entryMap.forEach((k, v) -> {
      if (v != null) {
        cacheStat.updateCacheBytes(-v.numBytes());
        cacheStat.updateCacheEntries(-1);
        v.release();
      }
    });
    super.clearResources();
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("maxCacheSize", maxCacheSize)
        .add("asyncEviction", asyncEviction)
        .add("cacheStat", cacheStat)
        .toString();
  }
}
