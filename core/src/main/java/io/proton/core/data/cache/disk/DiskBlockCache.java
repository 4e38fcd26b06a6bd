/*
 * Keeps cached blocks as files under one data directory, split into sub-directories by block id
 * modulo 256, and keeps the inherited entry map and CacheStat in step with those files. On
 * bootstrap it rebuilds both from the block files already on disk. cacheBlock asks the base class
 * for room, then writes the block on the shared flush pool. Content is encoded into a uniquely
 * named temp file, renamed into place, and only then registered, so an entry is added only after
 * its file exists under its final name. Failed writes are retried with a fixed pause before the
 * flush gives up.
 */
package io.proton.core.data.cache.disk;

import io.proton.cache.CacheStat;
import io.proton.common.io.PipeIO;
import io.proton.common.object.InputStreamProvider;
import io.proton.common.util.CommonUtils;
import io.proton.core.data.cache.BasicBlockCache;
import io.proton.core.data.cache.CacheEntry;
import io.proton.shaded.com.google.common.base.MoreObjects;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// bounded disk cache for a single directory
class DiskBlockCache extends BasicBlockCache {

    private final static Logger LOG = LoggerFactory.getLogger(DiskBlockCache.class);

    /**
     * Root directory for this cache's block files; bootstrap creates it when absent.
     */
    private final String dataDir;
    /**
     * Byte budget for this one directory, handed to CacheStat when it is created.
     */
    private final long maxCacheSize;
    /**
     * Total number of flush attempts per block, counting the first; a value of 1 or less means a
     * failure is never retried.
     */
    private final int maxRetryTimes;
    private final boolean asyncEviction;
    /**
     * Executor shared with the other directories' caches; this class submits work to it but never
     * shuts it down.
     */
    private final ExecutorService flushPool;

    DiskBlockCache(String dataDir, long maxCacheSize, int maxRetryTimes, boolean asyncEviction, ExecutorService flushPool) {
        this.dataDir = dataDir;
        this.maxCacheSize = maxCacheSize;
        this.maxRetryTimes = maxRetryTimes;
        this.asyncEviction = asyncEviction;
        this.flushPool = flushPool;
    }

    @Override
    protected String name() {
        return this.getClass().getSimpleName();
    }

    @Override
    protected CacheStat createCacheStat() {
        return new CacheStat(dataDir, maxCacheSize, 0);
    }

    @Override
    protected void bootstrap() throws IOException {
        LOG.info("Bootstrapping the DiskBlockCache {}", this);

        Path root = Paths.get(dataDir);
        // Creating the root first lets walkFileTree run on a fresh, empty directory instead of
        // failing.
        if (!Files.exists(root)) {
            Files.createDirectories(root);
        }

        // bootstrap the disk block cache by walking through directory
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                String diskPath = file.toString();
                // A .tmp file is what flushCache leaves if it stops before the rename, so it is
                // deleted at start-up.
                if (diskPath.endsWith(".tmp")) {
                    CommonUtils.runQuietly(() -> Files.deleteIfExists(file));
                }
                Long blockId = DiskCacheUtils.parseBlockId(diskPath);
                // Files whose last two path segments do not fit the <mod>/blk_<id> layout are
                // skipped without touching the stats.
                if (blockId == null) {
                    return FileVisitResult.CONTINUE;
                }
                // Each recovered file counts toward used bytes, cache bytes and entries, sized by
                // its length on disk.
                cacheStat.updateUsedBytes(attrs.size());
                cacheStat.updateCacheBytes(attrs.size());
                cacheStat.updateCacheEntries(1);
                CacheEntry entry = new DiskCacheEntry(blockId, (int) attrs.size(), diskPath, () -> cacheStat);
                // Only the last two path segments are checked, so files at different depths can
                // yield the same id. The later visit replaces the earlier map entry, whose file is
                // deleted.
                CacheEntry old = entryMap.put(blockId, entry);
                // Only cache bytes and the entry count are rolled back here, so each id is counted
                // once in those; used bytes were added for both files.
                if (old != null) {
                    LOG.warn("Remove the duplicated disk cache block: {}, new block: {}", old, entry);
                    old.release();
                    cacheStat.updateCacheBytes(-old.numBytes());
                    cacheStat.updateCacheEntries(-1);
                }
                return FileVisitResult.CONTINUE;
            }
        });

        LOG.info("Bootstrap the DiskBlockCache {} successfully", this);
    }

    @Override
    public boolean cacheBlock(long blockId, boolean blocking, InputStreamProvider content, int blockTotalSize, PipeIO encoder) {
        checkState();
        // applyNewBlock decides whether the block may be written; when the result is neither
        // accepted nor rejected, false is returned without any eviction.
        BasicBlockCache.ApplyBlockResult apply = applyNewBlock(blockId, blockTotalSize);
        if (!apply.accepted()) {
            // Only a rejection starts eviction, passing blockTotalSize to checkAndEvict.
            if (apply.rejected()) {
                LOG.warn("Cannot cache blockId {} since cache is almost full, cacheStat: {}", blockId, cacheStat);
                checkAndEvict(asyncEviction, blockTotalSize);
            }
            return false;
        }
        // The write runs on flushPool; an exhausted retry or any other error completes the future
        // exceptionally and is only logged here.
        CompletableFuture<DiskCacheEntry> result = CompletableFuture.supplyAsync(() -> flushCacheWithRetry(blockId, content, encoder), flushPool)
                .whenComplete((ce, err) -> {
                    if (err != null) {
                        LOG.error("Failed to flush block to disk, blockId: {}, content: {}", blockId, content, err);
                    } else {
                        LOG.debug("Flush the block to disk successfully, blockId: {}, content: {}", blockId, content);
                        // The entry is registered and counted only after its file was renamed into
                        // place; its size is the encoded byte count, which may differ from
                        // blockTotalSize.
                        entryMap.put(blockId, ce);
                        cacheStat.updateUsedBytes(ce.numBytes());
                        cacheStat.updateCacheBytes(ce.numBytes());
                        cacheStat.updateCacheEntries(1);
                        cacheStat.updateWriteBytes(ce.numBytes());
                    }
                    // Runs on success and failure alike, undoing the pending bytes and the pending
                    // id for this block.
                    cacheStat.updatePendingBytes(-blockTotalSize);
                    pendingBlockIds.remove(blockId);
                });
        // With blocking, join waits for the flush; if it failed, join throws a CompletionException
        // out of this method and the eviction check below is skipped.
        if (blocking) {
            result.join();
        }
        // may take some time
        checkAndEvict(asyncEviction, 0);
        // In non-blocking mode true means the block was accepted and queued, not that it has
        // reached disk.
        return true;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("maxCacheSize", maxCacheSize)
                .add("asyncEviction", asyncEviction)
                .add("maxRetryTimes", maxRetryTimes)
                .add("cacheStat", cacheStat)
                .toString();
    }

    // flush block, retry and delete disk file if necessary
    private DiskCacheEntry flushCacheWithRetry(long blockId, InputStreamProvider content, PipeIO encoder) {
        return retry(() -> flushCache(blockId, content, encoder));
    }

    // construct the disk block file, create parent dir if not exists
    private DiskCacheEntry flushCache(long blockId, InputStreamProvider content, PipeIO encoder) throws IOException {
        // Each call draws a fresh random temp name, so every retry attempt writes a separate file,
        // while the final name depends only on the block id.
        Path tmp = Paths.get(DiskCacheUtils.diskTmpPath(dataDir, blockId));
        Path dst = Paths.get(DiskCacheUtils.diskPath(dataDir, blockId));
        try {
            File parentOfTmp = tmp.toFile().getParentFile();
            // The second exists check covers another flush thread creating the same directory
            // between the first check and mkdirs, which makes mkdirs return false.
            if (!parentOfTmp.exists() && !parentOfTmp.mkdirs() && !parentOfTmp.exists()) {
                throw new IOException(String.format("Failed to create parent directory for path: %s", tmp));
            }
            long numBytes;
            try (InputStream in = content.newStream()) {
                try (OutputStream out = Files.newOutputStream(tmp)) {
                    // numBytes is the count the encoder wrote, and it becomes the entry size.
                    numBytes = encoder.pipeInto(in, out);
                }
            }
            // Move the file atomically to the destination path.
            // Once happened, the new entry should be visible.
            Files.move(tmp, dst, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            return new DiskCacheEntry(blockId, (int) numBytes, dst.toString(), () -> cacheStat);
        } catch (Exception e) {
            CommonUtils.runQuietly(() -> Files.deleteIfExists(tmp));
            throw e;
        }
    }

    /**
     * Calls the callable up to maxRetryTimes times, sleeping 100 ms after each IOException except
     * the last; with 3 it tries, waits, tries, waits, tries, then throws UncheckedIOException. Any
     * other exception is wrapped in a RuntimeException at once, with no retry.
     */
    private <T> T retry(Callable<T> callable) {
        int attempt = 0;
        while (true) { // retry and wait
            attempt++;
            try {
                return callable.call();
            } catch (IOException e) {
                if (attempt >= maxRetryTimes) {
                    LOG.error("Retry exhausted after {} times", maxRetryTimes);
                    throw new UncheckedIOException(e);
                }
                try {
                    LOG.warn("Retry in the {} times because: {}", attempt, e.getMessage());
                    Thread.sleep(100L);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException("Retry interrupted", e);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
