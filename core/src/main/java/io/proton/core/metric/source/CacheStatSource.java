/*
 * Publishes a cache's statistics as eight long gauges under the given source name. Each gauge
 * calls the supplier again on every read, so it reports whatever CacheStat the supplier returns at
 * that moment.
 */
package io.proton.core.metric.source;

import io.proton.cache.CacheStat;
import io.proton.common.metric.source.Source;
import io.proton.shaded.com.codahale.metrics.Gauge;

import java.util.function.Supplier;

public class CacheStatSource extends Source
{
    private final Supplier<CacheStat> cacheStat;

    public CacheStatSource(String name, Supplier<CacheStat> cacheStat)
    {
        super(name);
        this.cacheStat = cacheStat;
    }

    @Override
    public void setUp()
    {
        register("TotalBytes", (Gauge<Long>) () -> cacheStat.get().totalBytes());
        register("UsedBytes", (Gauge<Long>) () -> cacheStat.get().usedBytes());
        register("CacheBytes", (Gauge<Long>) () -> cacheStat.get().cacheBytes());
        // The count of cache entries is published under the name CacheBlocks.
        register("CacheBlocks", (Gauge<Long>) () -> cacheStat.get().cacheEntries());
        register("MissCount", (Gauge<Long>) () -> cacheStat.get().cacheMissCount());
        register("HitCount", (Gauge<Long>) () -> cacheStat.get().cacheHitCount());
        register("WriteBytes", (Gauge<Long>) () -> cacheStat.get().writeBytes());
        register("ReadBytes", (Gauge<Long>) () -> cacheStat.get().readBytes());
    }
}
