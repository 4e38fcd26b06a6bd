/*
 * Caches block data as fixed-size pages, where each entry holds the page bytes followed by one
 * checksum per chunk, in a store-backed Cache keyed by PageId with PageMeta as the entry's
 * metadata. initialize must run before any other call. It reads the page size and checks it
 * against every namespace's chunk size. It also builds the buffer pool, the async executor and the
 * per-page locks, and registers a BlockCacheRegistry as the cache listener so that cachedRanges
 * can report which pages of a block are present. Pages are filled by doCache from an input stream,
 * called directly, through findOrCache or through asyncCache, or by callers that take a pinned
 * writer from allocate. Callers read pages back as PageReader wrappers.
 */
package io.proton.core.data.cache.page;

import io.proton.cache.Cache;
import io.proton.cache.CacheStat;
import io.proton.cache.CacheType;
import io.proton.cache.Reader;
import io.proton.cache.Writer;
import io.proton.cache.page.store.StoreOptions;
import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.conf.NsConfKeys;
import io.proton.common.lock.IdLock;
import io.proton.common.lock.IdLocks;
import io.proton.common.lock.SimpleIdLocks;
import io.proton.common.object.ChecksumType;
import io.proton.common.object.InputStreamProvider;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Range;
import io.proton.common.util.ThreadPools;
import io.proton.core.conf.NsConf;
import io.proton.core.data.DataChecksum;
import io.proton.shaded.com.google.common.annotations.VisibleForTesting;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageCache {
    private static final Logger LOG = LoggerFactory.getLogger(PageCache.class);
    private static final int MAX_DATA_POOL_SIZE = 512;

    private int pageSize;
    /**
     * Bytes reserved after the page data for its checksums, set in initParams. The raw entry size
     * is pageSize plus this value.
     */
    private int maxPageChecksumLen;
    private DataPool dataPool;
    private ExecutorService asyncCacheExec;
    private IdLocks<PageId> pageIdLocks;

    private BlockCacheRegistry blockCacheRegistry;
    private Cache<PageId, PageMeta> cache;

    private final AtomicBoolean isRunning = new AtomicBoolean(false);

    /**
     * Must be called before anything else. Entries are sized by the raw page size that cacheConf
     * derives, not by the pure page size.
     */
    public void initialize(Conf conf) {
        initParams(conf);
        blockCacheRegistry = new BlockCacheRegistry();
        cache = Cache.builder()
                .cacheType(CacheType.PAGE)
                .conf(cacheConf(conf))
                .keyEncoder(PageId.ENCODER)
                .metaEncoder(PageMeta.ENCODER)
                .listener(blockCacheRegistry)
                .build();
        isRunning.set(true);
    }

    @VisibleForTesting
    void initialize(Conf conf, Cache<PageId, PageMeta> cache, BlockCacheRegistry blockCacheRegistry) {
        initParams(conf);
        this.cache = cache;
        this.blockCacheRegistry = blockCacheRegistry;
        isRunning.set(true);
    }

    /*
     * store capacity is based on raw page,  StoreEngine needs a pure page.
     */
    private Conf cacheConf(Conf conf) {
        // Each entry holds the page plus the largest possible checksum area. For instance, with a
        // 65536-byte page and maxBytes() returning 8, the raw size is 65536 + 64*8 = 66048.
        int rawPageSize = pageSize + maxPageChecksumLen;
        List<String> newStoreOpts = new ArrayList<>();
        for (String optionStr : conf.get(ConfKeys.PAGE_CACHE_STORE_OPTIONS)) {
            StoreOptions opts = StoreOptions.parse(optionStr);
            //Check page size and regionSize.
            //Make sure the regionSize is dividable by raw page size. It can prevent space waste.
            long newRegionSize = rawPageSize * (opts.regionSize() / rawPageSize);
            if (newRegionSize != opts.regionSize()) {
                LOG.info("Round the regionSize from {} down to {} , so it is dividable by pageSize {}. It prevents space waste.",
                         opts.regionSize(),
                         newRegionSize,
                         rawPageSize);
            }
            newStoreOpts.add(StoreOptions.builder()
                                     .uri(opts.uri())
                                     .maxCapacity(opts.maxCapacity())
                                     .regionSize(newRegionSize)
                                     .build()
                                     .toString());
        }
        // The copy leaves the caller's conf untouched, while the cache's own conf sees the raw
        // size as its page size.
        return conf.copy()
                .set(ConfKeys.PAGE_CACHE_PAGE_SIZE, rawPageSize)
                .set(ConfKeys.PAGE_CACHE_STORE_OPTIONS, newStoreOpts);
    }

    private void initParams(Conf conf) {
        pageSize = conf.get(ConfKeys.BLOCK_PAGE_SIZE);
        validateChunkSize(conf, pageSize);
        // This allows at most one maxBytes-sized checksum per 1024 bytes. Because
        // validateChunkSize rejects chunks smaller than 1024, the area is large enough for any
        // accepted chunk size.
        maxPageChecksumLen = (pageSize / 1024)  * ChecksumType.maxBytes();
        dataPool = new DataPool(pageSize + maxPageChecksumLen, MAX_DATA_POOL_SIZE);
        int threads = conf.get(ConfKeys.BLOCK_PAGE_ASYNC_THREADS);
        // The pool has a fixed size and its queue holds at most 4096 tasks. Once the queue is
        // full, submit throws RejectedExecutionException, which asyncCache turns into a null
        // result.
        asyncCacheExec = new ThreadPoolExecutor(threads,
                                                threads,
                                                0L,
                                                TimeUnit.MILLISECONDS,
                                                new LinkedBlockingQueue<>(4096),
                                                ThreadPools.newDaemonThreadFactory(
                                                        "page-async-cache"));
        pageIdLocks = new SimpleIdLocks<>(10240);
    }

    private void validateChunkSize(Conf conf, int pageSize) {
        // Gathers the chunk size of every namespace plus the default one. Each must lie in [1024,
        // pageSize] and divide pageSize exactly. With a 65536-byte page, 4096 passes, while 3000
        // fails the divisibility check and 131072 fails the range check.
        List<Integer> chunkSizes = NsConf.namespaces(conf).stream()
                .map(ns -> NsConf.get(conf, ns, NsConfKeys.NS_CHUNK_SIZE))
                .collect(Collectors.toList());
        chunkSizes.add(conf.get(NsConfKeys.NS_CHUNK_SIZE));
        for (Integer chunkSize : chunkSizes) {
            Preconditions.checkArgument(chunkSize >= 1024 && chunkSize <= pageSize,
                                        "chunk size %s must be in [%s, %s]",
                                        chunkSize, 1024, pageSize);
            Preconditions.checkArgument(pageSize % chunkSize == 0,
                                        "page size %s must be divisible by chunk size:%s",
                                        pageSize, chunkSize);
        }
    }

    public int pageSize() {
        return pageSize;
    }

    /**
     * Gives the page that holds a byte offset in the block. For example, offset 70000 with
     * 65536-byte pages is page 1.
     */
    public int pageIndex(int offInBlock) {
        return offInBlock / pageSize;
    }

    public CacheStat stat() {
        return cache.stat();
    }

    /**
     * Returns null when the page is not cached.
     */
    public PageReader find(PageId pageId) throws IOException {
        return buildPageReader(pageId);
    }

    public PageReader findOrCache(PageId pageId,
                                  InputStreamProvider content,
                                  int chunkSize,
                                  ChecksumType checksumType) throws IOException {
        // On a miss the page is cached and then looked up again. The second lookup's outcome is
        // offset by decrementing the matching counter, so that only the first lookup is counted.
        // Returns null if caching fails.
        PageReader reader = buildPageReader(pageId);
        if (reader != null) {
            return reader;
        } else {
            if (doCache(pageId, content, chunkSize, checksumType, false)) {
                reader = buildPageReader(pageId);
                if (reader != null) {
                    stat().updateCacheHitCount(-1);
                } else {
                    stat().updateCacheMissCount(-1);
                }
                return reader;
            }
        }
        return null;
    }

    private PageReader buildPageReader(PageId pageId) throws IOException {
        Reader<PageMeta> reader = cache.get(pageId);
        if (reader == null) {
            return null;
        }
        return new PageReader(pageId, reader);
    }

    @VisibleForTesting
    boolean doCache(PageId pageId,
                    InputStreamProvider content,
                    int chunkSize,
                    ChecksumType checksumType,
                    boolean pin) {
        Writer<PageMeta> writer = null;
        byte[] data = null;
        try (IdLock ignore = pageIdLocks.writeLock(pageId)) {
            if (cache.contains(pageId)) {
                return true;
            }
            //Allocate may fail.
            writer = cache.allocate(pageId, pageSize + maxPageChecksumLen, pin);
            // A null writer means the cache could not make room. Reporting false here lets the
            // caller fall back to the uncached path.
            if (writer == null) {
                return false;
            }
            data = dataPool.get();
            int numBytes = 0;
            try (InputStream in = content.newStream()) {
                int n = 0;
                // Short reads are normal, so the loop continues until the page is full or the
                // stream ends. Bytes past pageSize are never read.
                while (numBytes < pageSize && -1 != (n = in.read(data, numBytes, pageSize - numBytes))) {
                    numBytes = numBytes + n;
                }
            }
            // Counts a partial last chunk as a whole chunk. For example, 10000 bytes with
            // 4096-byte chunks gives 3 checksums of checksumType.bytes() each.
            int totalCsLen = (numBytes / chunkSize + (numBytes % chunkSize == 0 ? 0 : 1)) * checksumType.bytes();
            DataChecksum.calculateChunkedSums(checksumType,
                                              chunkSize,
                                              ByteBuffer.wrap(data, 0, numBytes),
                                              ByteBuffer.wrap(data, numBytes, totalCsLen));
            writer.write(data, 0, numBytes + totalCsLen);
            writer.commit(new PageMeta(numBytes, totalCsLen));
            return true;
        } catch (Throwable e) {
            LOG.error("Failed to cache page, pageId={}", pageId, e);
            if (writer != null) {
                writer.abort();
            }
            return false;
        } finally {
            //Release data block to DataPool no matter succeed or not.
            dataPool.release(data);
        }
    }

    /**
     * Returns null when the executor rejects the task or submit fails, so callers must check for
     * null. Otherwise the future yields doCache's result.
     */
    public Future<Boolean> asyncCache(PageId pageId,
                                      InputStreamProvider content,
                                      int chunkSize,
                                      ChecksumType checksumType,
                                      boolean pin) {
        try {
            return asyncCacheExec.submit(() -> doCache(pageId, content, chunkSize, checksumType, pin));
        } catch (RejectedExecutionException e) {
            LOG.warn("Too many async page cache tasks, won't cache page:{}", pageId);
        } catch (Throwable e) {
            LOG.warn("Failed to submit page cache task for page:{}", pageId);
        }
        return null;
    }

    public boolean evict(PageId pageId) {
        return cache.remove(pageId);
    }

    /**
     * Used by writers that fill a page themselves. The entry is always pinned and must be new, so
     * an existing page raises an IOException instead of being overwritten.
     */
    public Writer<PageMeta> allocate(PageId pageId)
            throws IOException {
        if (cache.contains(pageId)) {
            throw new IOException(String.format("The pageId=%s already exists, overwrite is not supported.", pageId));
        }
        return cache.allocate(pageId, pageSize, true);
    }

    public void remove(PageId pageId) {
        cache.remove(pageId);
    }

    public void unpin(PageId pageId) {
        cache.unpin(pageId);
    }

    /**
     * Turns the block's cached page indexes into byte ranges clipped to numBytes, stopping at the
     * first index that starts at or past numBytes. With 65536-byte pages and numBytes 100000,
     * pages 0 and 1 give (0, 65536) and (65536, 34464).
     */
    public List<Range> cachedRanges(long blockId, int numBytes) {
        List<Range> ranges = new ArrayList<>();
        for (int pageIndex : blockCacheRegistry.cachedPages(blockId)) {
            int off = pageIndex * pageSize;
            if (off >= numBytes) {
                break;
            }
            ranges.add(Range.of(off, Math.min(pageSize, numBytes - off)));
        }
        return ranges;
    }

    public void close() {
        // compareAndSet makes sure shutdown runs only once. The executor gets up to 10 seconds to
        // finish, and errors from the cache shutdown are swallowed.
        if (isRunning.compareAndSet(true, false)) {
            ThreadPools.shutdown(asyncCacheExec, 10, TimeUnit.SECONDS);
            CommonUtils.runQuietly(cache::shutdown);
        }
    }
}
