/*
 * Reference-counted cached block that holds its id, its size and an access time and count updated
 * atomically. A new entry starts at the current time with a count of 1. toImmutable gives a
 * snapshot copy, used when iterating over the cache, whose retain, release, refresh and stream
 * methods throw. The two comparators order entries by id, or by oldest access, then fewest
 * accesses, then id, so the head of a PriorityQueue is the next eviction candidate.
 */
package io.proton.core.data.cache;

import io.proton.common.io.SeekableInputStream;
import io.proton.common.util.RefCnt;
import io.proton.shaded.com.google.common.base.MoreObjects;

import java.util.Comparator;
import java.util.concurrent.atomic.AtomicLong;

public abstract class CacheEntry extends RefCnt {
  private final long blockId;
  private final int numBytes;
  private final AtomicLong accessTime;
  private final AtomicLong accessCount;

  /**
   * Lets a snapshot copy the live counters.
   */
  protected CacheEntry(long blockId, int numBytes, long accessTime, long accessCount) {
    this.blockId = blockId;
    this.numBytes = numBytes;
    this.accessTime = new AtomicLong(accessTime);
    this.accessCount = new AtomicLong(accessCount);
  }

  public CacheEntry(long blockId, int numBytes) {
    this(blockId, numBytes, System.currentTimeMillis(), 1);
  }

  public long blockId() {
    return blockId;
  }

  public int numBytes() {
    return numBytes;
  }

  public long accessTime() {
    return accessTime.get();
  }

  public long accessCount() {
    return accessCount.get();
  }

  /**
   * Time and count are updated one after another, not as an atomic pair.
   */
  public void refresh() {
    accessTime.set(System.currentTimeMillis());
    accessCount.incrementAndGet();
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("blockId", blockId)
        .add("numBytes", numBytes)
        .add("accessTime", accessTime())
        .add("accessCount", accessCount())
        .toString();
  }

  public abstract boolean transferTo();

  public abstract SeekableInputStream newStream();

  public CacheEntry toImmutable() {
    return new ImmutableCacheEntry(this);
  }

  /**
   * A snapshot holds no reference of its own, so the reference-count methods throw instead of
   * changing the count.
   */
  private static class ImmutableCacheEntry extends CacheEntry {
    private final boolean transferIO;

    ImmutableCacheEntry(CacheEntry e) {
      super(e.blockId(), e.numBytes(), e.accessTime(), e.accessCount());
      // transferTo is read once, when the copy is made.
      this.transferIO = e.transferTo();
    }

    @Override
    public void refresh() {
      throw new UnsupportedOperationException("Cannot refresh in ImmutableCacheEntry");
    }

    @Override
    public boolean transferTo() {
      return this.transferIO;
    }

    @Override
    public int retain() {
      throw new UnsupportedOperationException("Cannot retain in ImmutableCacheEntry");
    }

    @Override
    public int release() {
      throw new UnsupportedOperationException("Cannot release in ImmutableCacheEntry");
    }

    public void deallocate() {
      throw new UnsupportedOperationException("Cannot deallocate in ImmutableCacheEntry");
    }

    @Override
    public SeekableInputStream newStream() {
      throw new UnsupportedOperationException("Cannot newStream in ImmutableCacheEntry");
    }
  }

  /**
   * Maps the sign of the difference to -1 or 1; ids 5 and 9 give -4, so the result is -1.
   */
  public static Comparator<CacheEntry> newIdComparator() {
    return (l, r) -> {
      long ret = l.blockId() - r.blockId();
      if (ret != 0) {
        return ret < 0 ? -1 : 1;
      }
      return 0;
    };
  }

  /**
   * Example: equal times of 100 with counts 3 and 7 give -1, so the less-used entry comes first.
   */
  public static Comparator<CacheEntry> newAccessComparator() {
    return (l, r) -> {
      long ret = l.accessTime() - r.accessTime();
      if (ret != 0) {
        return ret < 0 ? -1 : 1;
      }
      ret = l.accessCount() - r.accessCount();
      if (ret != 0) {
        return ret < 0 ? -1 : 1;
      }
      ret = l.blockId() - r.blockId();
      return ret == 0 ? 0 : (ret < 0 ? -1 : 1);
    };
  }
}
