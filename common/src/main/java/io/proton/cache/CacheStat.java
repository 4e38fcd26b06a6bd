/*
 * Keeps a cache's byte and hit counters in AtomicLongs, so threads can add deltas without locks.
 * remainingBytes is derived from total minus used. update folds another stat in by addition, so
 * adding several stats into one gives their sums. reset overwrites the counters, and copy
 * snapshots them. Each counter is read and written on its own, so a snapshot taken during updates
 * can mix values from before and after a change.
 */
package io.proton.cache;

import io.proton.shaded.com.google.common.base.MoreObjects;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of a cache, updated concurrently by deltas. usedBytes counts bytes still allocated,
 * cacheBytes the bytes of entries in the cache, pendingBytes the space promised to blocks not
 * written yet.
 */
public class CacheStat {

    /** Stands for a cache whose numbers are not known yet; compared by identity, never updated. */
    public static final CacheStat UNKNOWN = new CacheStat("unknown", 0, 0);

    /**
     * The name is set once; update and reset leave it as it is.
     */
    private final String name;
    private final AtomicLong totalBytes;
    private final AtomicLong usedBytes;
    private final AtomicLong pendingBytes = new AtomicLong();
    private final AtomicLong cacheBytes = new AtomicLong();
    private final AtomicLong cacheEntries = new AtomicLong();
    private final AtomicLong cacheHitCount = new AtomicLong();
    private final AtomicLong cacheMissCount = new AtomicLong();
    private final AtomicLong readBytes = new AtomicLong();
    private final AtomicLong writeBytes = new AtomicLong();

    /**
     * The counters not given here start at zero.
     */
    public CacheStat(String name, long totalBytes, long usedBytes) {
        this.name = name;
        this.totalBytes = new AtomicLong(totalBytes);
        this.usedBytes = new AtomicLong(usedBytes);
    }

    /**
     * copy uses this to carry every counter over.
     */
    public CacheStat(String name, long totalBytes, long usedBytes, long pendingBytes, long cacheBytes,
                     long cacheEntries, long cacheHitCount, long cacheMissCount, long readBytes,
                     long writeBytes) {
        this(name, totalBytes, usedBytes);
        this.pendingBytes.set(pendingBytes);
        this.cacheBytes.set(cacheBytes);
        this.cacheEntries.set(cacheEntries);
        this.cacheHitCount.set(cacheHitCount);
        this.cacheMissCount.set(cacheMissCount);
        this.readBytes.set(readBytes);
        this.writeBytes.set(writeBytes);
    }

    public String name() {
        return name;
    }

    public long totalBytes() {
        return totalBytes.get();
    }

    public long usedBytes() {
        return usedBytes.get();
    }

    /**
     * Nothing keeps the result above zero: total 100 with used 120 gives -20. The two counters are
     * read one after the other, so a concurrent update can fall between them.
     */
    public long remainingBytes() {
        return totalBytes() - usedBytes();
    }

    public long pendingBytes() {
        return pendingBytes.get();
    }

    public long cacheBytes() {
        return cacheBytes.get();
    }

    public long cacheEntries() {
        return cacheEntries.get();
    }

    public long cacheHitCount() {
        return cacheHitCount.get();
    }

    public long cacheMissCount() {
        return cacheMissCount.get();
    }

    public long readBytes() {
        return readBytes.get();
    }

    public long writeBytes() {
        return writeBytes.get();
    }

    /**
     * A negative delta lowers the counter; no update method stops a counter from going below zero.
     */
    public void updateUsedBytes(long delta) {
        usedBytes.addAndGet(delta);
    }

    public void updatePendingBytes(long delta) {
        pendingBytes.addAndGet(delta);
    }

    public void updateCacheBytes(long delta) {
        cacheBytes.addAndGet(delta);
    }

    public void updateCacheEntries(long delta) {
        cacheEntries.addAndGet(delta);
    }

    public void updateCacheHitCount(long delta) {
        cacheHitCount.addAndGet(delta);
    }

    public void updateCacheMissCount(long delta) {
        cacheMissCount.addAndGet(delta);
    }

    public void updateReadBytes(long delta) {
        readBytes.addAndGet(delta);
    }

    public void updateWriteBytes(long delta) {
        writeBytes.addAndGet(delta);
    }

    /**
     * Adds every counter of other, totalBytes included.
     */
    public void update(CacheStat other) {
        // Counters are added one at a time, so a reader can see some already summed and others
        // not. Example: total 100 and used 40, plus another stat's 50 and 10, gives 150 and 50, so
        // remainingBytes is 100.
        totalBytes.addAndGet(other.totalBytes());
        usedBytes.addAndGet(other.usedBytes());
        updatePendingBytes(other.pendingBytes());
        updateCacheBytes(other.cacheBytes());
        updateCacheEntries(other.cacheEntries());
        updateCacheHitCount(other.cacheHitCount());
        updateCacheMissCount(other.cacheMissCount());
        updateReadBytes(other.readBytes());
        updateWriteBytes(other.writeBytes());
    }

    /**
     * Overwrites every counter with the one of other.
     */
    public void reset(CacheStat other) {
        // Each counter is overwritten on its own, so a concurrent delta landing between these
        // lines is kept for some counters and lost for others.
        totalBytes.set(other.totalBytes());
        usedBytes.set(other.usedBytes());
        pendingBytes.set(other.pendingBytes());
        cacheBytes.set(other.cacheBytes());
        cacheEntries.set(other.cacheEntries());
        cacheHitCount.set(other.cacheHitCount());
        cacheMissCount.set(other.cacheMissCount());
        readBytes.set(other.readBytes());
        writeBytes.set(other.writeBytes());
    }

    /**
     * Values are read one by one, so the copy is consistent only when no update runs at the same
     * time.
     */
    public CacheStat copy() {
        return new CacheStat(name, totalBytes(), usedBytes(), pendingBytes(), cacheBytes(), cacheEntries(),
            cacheHitCount(), cacheMissCount(), readBytes(), writeBytes());
    }

    @Override
    public String toString() {
        // The AtomicLong fields print their current values.
        return MoreObjects.toStringHelper(this)
            .add("name", name)
            .add("totalBytes", totalBytes)
            .add("usedBytes", usedBytes)
            .add("pendingBytes", pendingBytes)
            .add("cacheBytes", cacheBytes)
            .add("cacheEntries", cacheEntries)
            .add("cacheHitCount", cacheHitCount)
            .add("cacheMissCount", cacheMissCount)
            .add("readBytes", readBytes)
            .add("writeBytes", writeBytes)
            .toString();
    }
}
