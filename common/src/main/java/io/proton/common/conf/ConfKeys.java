package io.proton.common.conf;

import static io.proton.common.conf.ConfKey.boolKey;
import static io.proton.common.conf.ConfKey.doubleKey;
import static io.proton.common.conf.ConfKey.intKey;
import static io.proton.common.conf.ConfKey.listKey;
import static io.proton.common.conf.ConfKey.longKey;
import static io.proton.common.conf.ConfKey.stringKey;

import io.proton.common.util.PathUtils;

import java.util.List;

/**
 * Server and client configuration keys. The defaults let one meta server and two data servers run
 * on one machine when the second data server overrides only its ports and directories. Times are
 * in milliseconds, sizes in bytes.
 */
public final class ConfKeys {

    private ConfKeys() {
    }

    // Meta server
    public static final ConfKey<String> META_SERVER_BIND_ADDR =
        stringKey("proton.meta.server.bind.addr", "0.0.0.0");
    public static final ConfKey<Integer> META_SERVER_PORT = intKey("proton.meta.server.port", 9500);
    public static final ConfKey<Integer> META_SERVER_HTTP_PORT = intKey("proton.meta.server.http.port", 9501);
    /** "host:port" of each meta server, as clients and data servers reach them. */
    public static final ConfKey<List<String>> META_SERVER_ADDRESSES =
        listKey("proton.meta.server.addresses", "localhost:9500");
    public static final ConfKey<Integer> META_SERVER_MAX_ID_LOCKS = intKey("proton.meta.server.max.id.locks", 1024);
    /** The one KV store of the meta server process, shared by the "kv" service and the meta store. */
    public static final ConfKey<String> META_KV_STORE_IMPL =
        stringKey("proton.meta.kv.store.impl", "io.proton.core.kv.rocksdb.RocksDBKVStore");
    public static final ConfKey<String> META_KV_STORE_DIR =
        stringKey("proton.meta.kv.store.dir", PathUtils.defaultDir("meta-kv"));
    /** RocksDB "key=value;" options; they replace the defaults as a whole. */
    public static final ConfKey<String> META_KV_STORE_ROCKSDB_OPTIONS =
        stringKey("proton.meta.kv.store.rocksdb.options", "create_if_missing=true;"
            + "create_missing_column_families=true;"
            + "max_background_jobs=4;"
            + "max_open_files=-1;"
            + "stats_dump_period_sec=0;");
    public static final ConfKey<String> METASTORE_IMPL =
        stringKey("proton.metastore.impl", "io.proton.core.meta.store.KVMetaStore");
    public static final ConfKey<String> INODE_TREE_IMPL =
        stringKey("proton.inode.tree.impl", "io.proton.core.meta.tree.SyncableInodeTree");
    public static final ConfKey<String> BLOCK_ASSIGNER_IMPL =
        stringKey("proton.block.assigner.impl", "io.proton.core.meta.assign.SimpleAssigner");
    public static final ConfKey<Integer> LIST_DIR_BATCH_SIZE = intKey("proton.list.dir.batch.size", 1000);
    /** Minimum gap between two unforced syncs of one path with the backend. */
    public static final ConfKey<Long> META_SYNCER_INTERVAL_MS = longKey("proton.meta.syncer.interval.ms", 10_000L);
    public static final ConfKey<Long> META_SYNCER_PATH_CACHE_CAPACITY =
        longKey("proton.meta.syncer.path.cache.capacity", 100_000L);
    /** Keys of strong-consistency namespaces not accessed for this long are evicted. */
    public static final ConfKey<Long> META_STRONG_CONSISTENCY_TTL =
        longKey("proton.meta.strong.consistency.ttl", 3_600_000L);
    public static final ConfKey<Long> META_STRONG_CONSISTENCY_CHECK_EXPIRE_INTERVAL =
        longKey("proton.meta.strong.consistency.check.expire.interval", 60_000L);
    public static final ConfKey<Long> DATA_SERVER_EXPIRED_TIMEOUT =
        longKey("proton.data.server.expired.timeout", 30_000L);
    public static final ConfKey<Long> DATA_SERVER_MAX_SESSION_TIMEOUT =
        longKey("proton.data.server.max.session.timeout", 60_000L);
    public static final ConfKey<Long> DATA_SERVER_CHECK_EXPIRE_INTERVAL =
        longKey("proton.data.server.check.expire.interval", 5_000L);
    /** Templated with scheme and authority: paths whose blocks are cached. */
    public static final ConfKey<List<String>> DATA_ENTRANCE_ALLOW_LIST = listKey("proton.data.entrance.allow.list.%s.%s");
    /** Templated with scheme and authority: paths whose blocks are never cached. */
    public static final ConfKey<List<String>> DATA_ENTRANCE_DENY_LIST = listKey("proton.data.entrance.deny.list.%s.%s");

    // Data server
    public static final ConfKey<String> DATA_SERVER_BIND_ADDR =
        stringKey("proton.data.server.bind.addr", "0.0.0.0");
    /** Advertised host name; empty means the bind address, or the local host name for a wildcard. */
    public static final ConfKey<String> DATA_SERVER_HOST = stringKey("proton.data.server.host", "");
    public static final ConfKey<Integer> DATA_SERVER_PORT = intKey("proton.data.server.port", 9600);
    public static final ConfKey<Integer> DATA_SERVER_IPC_PORT = intKey("proton.data.server.ipc.port", 9601);
    public static final ConfKey<Integer> DATA_SERVER_ADMIN_PORT = intKey("proton.data.server.admin.port", 9602);
    public static final ConfKey<Integer> DATA_SERVER_HTTP_PORT = intKey("proton.data.server.http.port", 9603);
    public static final ConfKey<String> DATA_SERVER_META_DIR =
        stringKey("proton.data.server.meta.dir", PathUtils.defaultDir("data-server-meta"));
    /** Heartbeat period. */
    public static final ConfKey<Long> DATA_SERVER_TICK_TIME = longKey("proton.data.server.tick.time", 3_000L);
    public static final ConfKey<Long> DATA_SERVER_MASTER_EXPIRE_TIME =
        longKey("proton.data.server.master.expire.time", 15_000L);
    public static final ConfKey<Long> DATA_SERVER_MASTER_CHECK_ROUND_TIME =
        longKey("proton.data.server.master.check.round.time", 3_000L);
    public static final ConfKey<String> CLUSTER_KV_STORE_IMPL =
        stringKey("proton.cluster.kv.store.impl", "io.proton.core.kv.ProtonKV");
    public static final ConfKey<Integer> DATA_SERVER_SOCKET_READ_TIMEOUT_MS =
        intKey("proton.data.server.socket.read.timeout.ms", 60_000);
    public static final ConfKey<Integer> DATA_SERVER_SOCKET_WRITE_TIMEOUT_MS =
        intKey("proton.data.server.socket.write.timeout.ms", 60_000);
    public static final ConfKey<Integer> DATA_SERVER_MAX_TRANSFER_THREADS =
        intKey("proton.data.server.max.transfer.threads", 256);
    public static final ConfKey<Boolean> DATA_SERVER_TRANSFER_IO_ENABLED =
        boolKey("proton.data.server.transfer.io.enabled", true);
    public static final ConfKey<Integer> DATA_SERVER_CHUNKS_IN_PACKET = intKey("proton.data.server.chunks.in.packet", 16);
    public static final ConfKey<Boolean> DATA_SERVER_BLOCK_IO_ASYNC_CACHE =
        boolKey("proton.data.server.block.io.async.cache", true);
    public static final ConfKey<Long> MAX_BLOCK_META_CACHE_SIZE = longKey("proton.max.block.meta.cache.size", 100_000L);

    // Block cache of the data server
    public static final ConfKey<String> BLOCK_CACHE_IMPL =
        stringKey("proton.block.cache.impl", "io.proton.core.data.cache.disk.MultiDiskBlockCache");
    public static final ConfKey<String> BLOCK_CACHE_EVICTOR_IMPL =
        stringKey("proton.block.cache.evictor.impl", "io.proton.core.data.cache.DefaultEvictor");
    public static final ConfKey<List<String>> BLOCK_CACHE_DISK_DATA_DIRS =
        listKey("proton.block.cache.disk.data.dirs", PathUtils.defaultDir("block-cache"));
    /** Comma separated share of each data dir, summing to 1; empty gives equal shares. */
    public static final ConfKey<String> BLOCK_CACHE_DATA_DIRS_RATIO = stringKey("proton.block.cache.data.dirs.ratio", "");
    public static final ConfKey<Long> MAX_BLOCK_CACHE_SIZE = longKey("proton.max.block.cache.size", 4L << 30);
    public static final ConfKey<Long> MAX_MEM_CACHE_SIZE = longKey("proton.max.mem.cache.size", 256L << 20);
    public static final ConfKey<Integer> BLOCK_CACHE_FLUSH_THREADS = intKey("proton.block.cache.flush.threads", 4);
    public static final ConfKey<Integer> BLOCK_CACHE_MAX_RETRY_TIMES = intKey("proton.block.cache.max.retry.times", 3);
    public static final ConfKey<Boolean> BLOCK_CACHE_ASYNC_EVICTION = boolKey("proton.block.cache.async.eviction", true);
    public static final ConfKey<Double> MAX_BLOCK_CACHE_USED_RATIO = doubleKey("proton.max.block.cache.used.ratio", 0.9);
    public static final ConfKey<Double> MIN_BLOCK_CACHE_USED_RATIO = doubleKey("proton.min.block.cache.used.ratio", 0.7);
    public static final ConfKey<Double> BLOCK_CACHE_RESERVED_RATIO = doubleKey("proton.block.cache.reserved.ratio", 0.1);
    public static final ConfKey<String> PAGE_CACHE_KV_STORE_IMPL =
        stringKey("proton.page.cache.kv.store.impl", "io.proton.core.kv.rocksdb.RocksDBKVStore");
    /** RocksDB "key=value;" options; they replace the defaults as a whole. */
    public static final ConfKey<String> PAGE_CACHE_KV_STORE_ROCKSDB_OPTIONS =
        stringKey("proton.page.cache.kv.store.rocksdb.options", "create_if_missing=true;"
            + "create_missing_column_families=true;"
            + "max_background_jobs=4;"
            + "max_open_files=-1;"
            + "stats_dump_period_sec=0;");

    // Object storage behind the backend file system
    /** Class of the io.proton.common.object.ObjectStorage client, with a no-arg constructor. */
    public static final ConfKey<String> OBJECT_STORAGE_IMPL =
        stringKey("proton.object.storage.impl", "io.proton.stubs.object.LocalObjectStorage");
    /** Size of the parts of a multipart upload. */
    public static final ConfKey<Integer> OBJECT_STORAGE_PART_SIZE = intKey("proton.object.storage.part.size", 8 << 20);
    public static final ConfKey<Integer> OBJECT_STORAGE_UPLOAD_THREADS = intKey("proton.object.storage.upload.threads", 4);
    /** Root of the local-directory object store of stubs/: one directory per bucket. */
    public static final ConfKey<String> STUB_OBJECT_STORAGE_ROOT =
        stringKey("proton.stub.object.storage.root", PathUtils.defaultDir("object-storage"));

    // RPC server
    /** Threads that run the calls of one RPC server. */
    public static final ConfKey<Integer> RPC_SERVER_HANDLER_THREADS = intKey("proton.rpc.server.handler.threads", 16);

    // RPC clients
    /** How long a client waits for the answer to one call. */
    public static final ConfKey<Long> RPC_CLIENT_CALL_TIMEOUT_MS = longKey("proton.rpc.client.call.timeout.ms", 120_000L);
    public static final ConfKey<Integer> RPC_CLIENT_NETTY_EVENT_LOOP_NUM =
        intKey("proton.rpc.client.netty.event.loop.num", 4);
    public static final ConfKey<Integer> RPC_CLIENT_META_NETTY_EVENT_LOOP_NUM =
        intKey("proton.rpc.client.meta.netty.event.loop.num", 4);
    public static final ConfKey<Integer> RPC_CLIENT_META_ADMIN_NETTY_EVENT_LOOP_NUM =
        intKey("proton.rpc.client.meta.admin.netty.event.loop.num", 2);
    public static final ConfKey<Integer> CLIENT_RPC_MAX_RETRIES = intKey("proton.client.rpc.max.retries", 3);
    public static final ConfKey<Integer> BATCH_LIST_SIZE = intKey("proton.batch.list.size", 1000);
    public static final ConfKey<Boolean> CLIENT_V2_ASYNC_NOTIFIER_ENABLED =
        boolKey("proton.client.v2.async.notifier.enabled", true);
    public static final ConfKey<Integer> CLIENT_V2_ASYNC_NOTIFIER_THREADS =
        intKey("proton.client.v2.async.notifier.threads", 2);
}
