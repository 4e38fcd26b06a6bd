/*
 * Spreads the block cache over several data directories, with one DiskBlockCache for each.
 * initialize must run first: it reads and checks the config, splits the total size by the
 * directory ratios, and creates the caches around one shared flush pool. It then initializes them
 * on a temporary pool. Block operations are routed by block id modulo the number of directories,
 * while stats and entry listings are gathered across all caches. close closes every cache and then
 * shuts down the flush pool.
 */
package io.proton.core.data.cache.disk;

import io.proton.cache.CacheStat;
import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.io.PipeIO;
import io.proton.common.object.InputStreamProvider;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Tasks;
import io.proton.common.util.ThreadPools;
import io.proton.core.data.cache.BlockCache;
import io.proton.core.data.cache.CacheEntry;
import io.proton.shaded.com.google.common.base.Joiner;
import io.proton.shaded.com.google.common.base.MoreObjects;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.ImmutableList;
import io.proton.shaded.com.google.common.collect.ImmutableSet;
import io.proton.shaded.com.google.common.collect.Iterables;
import io.proton.shaded.com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class MultiDiskBlockCache implements BlockCache {

    private Conf conf;
    private List<DiskBlockCache> disks;
    private List<String> dataDirs;
    private List<Double> dataDirsRatio;
    private long maxCacheSize;
    private int flushThreads;
    private ExecutorService flushPool;
    private int maxRetryTimes;
    private boolean asyncEviction;

    @Override
    public void initialize(Conf conf) {
        Preconditions.checkNotNull(conf, "Properties map cannot be null");
        this.conf = conf;
        // parse all config key/value pairs from the conf instance
        dataDirs = conf.get(ConfKeys.BLOCK_CACHE_DISK_DATA_DIRS);
        // At least one directory is required, which also keeps the modulo in route from dividing
        // by zero.
        Preconditions.checkArgument(dataDirs.size() > 0, "Config '%s' cannot be empty", ConfKeys.BLOCK_CACHE_DISK_DATA_DIRS.key());
        // Duplicate directories are rejected so that no two caches share one directory.
        Preconditions.checkArgument(ImmutableSet.copyOf(dataDirs).size() == dataDirs.size(),
                "Config '%s' should have different data directories: %s", ConfKeys.BLOCK_CACHE_DISK_DATA_DIRS.key(), Joiner.on(',').join(dataDirs));
        // The ratio list follows the order of dataDirs; index i sizes directory i.
        dataDirsRatio = ImmutableList.copyOf(DiskCacheUtils.toDataDirsRatio(dataDirs, conf.get(ConfKeys.BLOCK_CACHE_DATA_DIRS_RATIO)));
        maxCacheSize = conf.get(ConfKeys.MAX_BLOCK_CACHE_SIZE);
        Preconditions.checkArgument(maxCacheSize > 0, "Config '%s' must be positive: %s", ConfKeys.MAX_BLOCK_CACHE_SIZE.key(), maxCacheSize);
        flushThreads = conf.get(ConfKeys.BLOCK_CACHE_FLUSH_THREADS);
        Preconditions.checkArgument(flushThreads > 0, "Config '%s' must be positive: %s", ConfKeys.BLOCK_CACHE_FLUSH_THREADS.key(), flushThreads);
        flushPool = ThreadPools.newWorkerPool(ConfKeys.BLOCK_CACHE_FLUSH_THREADS.key(), flushThreads);
        maxRetryTimes = conf.get(ConfKeys.BLOCK_CACHE_MAX_RETRY_TIMES);
        asyncEviction = conf.get(ConfKeys.BLOCK_CACHE_ASYNC_EVICTION);

        // setup and bootstrap all disk block cache instances
        disks = Lists.newArrayList();
        for (int i = 0; i < dataDirs.size(); i++) {
            String dataDir = dataDirs.get(i);
            // Each size is truncated: a 1000-byte total at 0.25 gives 250, and 10 bytes at 0.25
            // gives 2, so the parts can sum to less than maxCacheSize.
            long diskCacheSize = (long) (maxCacheSize * dataDirsRatio.get(i));
            DiskBlockCache disk = new DiskBlockCache(dataDir, diskCacheSize, maxRetryTimes, asyncEviction, flushPool);
            disks.add(disk);
        }

        // Uses no more threads than there are directories or processors; the pool lives only for
        // this bootstrap.
        int bootstrapThreads = Math.min(dataDirs.size(), Runtime.getRuntime().availableProcessors());
        ExecutorService bootstrapPool = ThreadPools.newWorkerPool("disk-cache-bootstrap", bootstrapThreads);
        try {
            Tasks.foreach(disks)
                    .executeWith(bootstrapPool)
                    .stopOnFailure()
                    .run(item -> item.initialize(conf));
        } finally {
            bootstrapPool.shutdown();
        }
    }

    @Override
    public Conf conf() {
        // Throws NullPointerException when called before initialize.
        Preconditions.checkNotNull(conf, "Conf cannot be null.");
        return conf;
    }

    @Override
    public Iterable<CacheEntry> cacheEntries() {
        List<Iterable<CacheEntry>> iterables = Lists.newArrayList();
        for (DiskBlockCache disk : disks) {
            Iterable<CacheEntry> iterable = disk.cacheEntries();
            // Caches that return null are left out of the concatenation.
            if (iterable != null) {
                iterables.add(iterable);
            }
        }
        return Iterables.concat(iterables);
    }

    // route to the disk block cache for data dir
    private DiskBlockCache route(long blockId) {
        // Routing ignores the ratios; with 3 directories, block 7 goes to index 1. A given id
        // always reaches the same cache, so accessBlock and evictBlock find what cacheBlock wrote,
        // but changing the number or order of directories sends ids to other caches.
        int index = (int) (blockId % dataDirs.size());
        return disks.get(index);
    }

    @Override
    public boolean cacheBlock(long blockId, boolean blocking, InputStreamProvider content, int blockTotalSize, PipeIO encoder) {
        return route(blockId).cacheBlock(blockId, blocking, content, blockTotalSize, encoder);
    }

    @Override
    public CacheEntry accessBlock(long blockId) {
        return route(blockId).accessBlock(blockId);
    }

    @Override
    public boolean evictBlock(long blockId) {
        return route(blockId).evictBlock(blockId);
    }

    @Override
    public CacheStat cacheStat() {
        // A fresh stat is built on each call and each cache's stat is merged into it; its own size
        // arguments start at zero.
        CacheStat stat = new CacheStat(MultiDiskBlockCache.class.getSimpleName(), 0, 0);
        for (DiskBlockCache disk : disks) {
            stat.update(disk.cacheStat());
        }
        return stat;
    }

    @Override
    public void close() {
        try {
            Tasks.foreach(disks)
                    .throwFailureWhenFinished()
                    .run(item -> CommonUtils.uncheckedIORun(item::close));
        } finally {
            // Disks are closed before the shared flush pool, which is shut down even when one
            // fails. flushPool is null if initialize never reached it.
            if (flushPool != null) {
                flushPool.shutdown();
            }
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("dataDirs", Joiner.on(',').join(dataDirs))
                .add("maxCacheSize", maxCacheSize)
                .add("flushThreads", flushThreads)
                .add("maxRetryTimes", maxRetryTimes)
                .toString();
    }
}
