/*
 * Stores key-value data in a RocksDB database and maps each column family name to the handle
 * opened by initialize. Each data call runs a lambda through exec, which makes up to ten attempts,
 * sleeping 50 ms after each Busy, TimedOut or TryAgain failure. Batches go through execBatch so
 * that the same retry applies to a whole WriteBatch. cas serialises calls on the same family and
 * key with an id lock. scan wraps a native iterator in RocksDBIter, which seeks to the start and
 * checks the stop bound lazily. shutdown closes the handles, the database and the option objects.
 */
package io.proton.core.kv.rocksdb;

import io.proton.common.conf.Conf;
import io.proton.common.lock.IdLock;
import io.proton.common.lock.IdLocks;
import io.proton.common.lock.SimpleIdLocks;
import io.proton.common.util.Bytes;
import io.proton.common.util.CommonUtils;
import io.proton.core.kv.Batch;
import io.proton.core.kv.Delete;
import io.proton.core.kv.DeleteRange;
import io.proton.core.kv.KVException;
import io.proton.core.kv.KVIter;
import io.proton.core.kv.KVStore;
import io.proton.core.kv.KVStoreOpts;
import io.proton.core.kv.KeyValue;
import io.proton.core.kv.Op;
import io.proton.core.kv.OpType;
import io.proton.core.kv.Put;
import io.proton.core.kv.Scan;
import io.proton.core.kv.rocksdb.util.OptionString;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Lists;
import io.proton.shaded.org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.rocksdb.AbstractImmutableNativeReference;
import org.rocksdb.ColumnFamilyDescriptor;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ColumnFamilyOptions;
import org.rocksdb.DBOptions;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.Status;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RocksDB KV store implement.
 *
 */
public class RocksDBKVStore implements KVStore {

    static {
        // The native library has to be loaded before any RocksDB object is created. The static
        // block does this once, when the class loads.
        RocksDB.loadLibrary();
    }

    private static final Logger LOG = LoggerFactory.getLogger(RocksDBKVStore.class);

    private static final int MAX_RETRY_TIMES = 10;

    /**
     * Per family-and-key locks, used only by cas.
     */
    private final IdLocks<Key> locks = new SimpleIdLocks<>();
    private final AtomicBoolean isRunning = new AtomicBoolean(false);

    /**
     * These native references are set by initializeRocksDB and closed and set to null by shutdown.
     */
    private RocksDB db = null;
    private DBOptions dbOpts = null;
    private WriteOptions writeOpts = null;
    private ReadOptions readOpts = null;

    /**
     * Holds every column family options object so it stays referenced while the database is open
     * and can be closed after it.
     */
    private final List<ColumnFamilyOptions> cfOpts = new CopyOnWriteArrayList<>();
    private final ConcurrentNavigableMap<byte[], ColumnFamilyHandle> columnHandles
            = new ConcurrentSkipListMap<>(Bytes::compareTo);

    @Override
    public void initialize(KVStoreOpts opts, Conf conf) {
        try {
            // If setup fails, the forced shutdown releases whatever was created, because isRunning
            // is still false and the normal path would skip cleanup.
            initializeRocksDB(opts);
        } catch (Exception e) {
            CommonUtils.runQuietly(() -> shutdown(true));
            throw e;
        }
        isRunning.set(true);
    }

    private void initializeRocksDB(KVStoreOpts opts) throws KVException {
        // Sync makes each write wait for the write-ahead log to be synced before it returns.
        writeOpts = new WriteOptions().setSync(true);
        readOpts = new ReadOptions();

        dbOpts = createDBOptions(opts.rocksDBOptions());

        // create data dir if not exists
        String dataDir = opts.rocksDBDataDir();
        try {
            Path dataDirPath = Paths.get(dataDir);
            if (!Files.exists(dataDirPath)) {
                Files.createDirectories(dataDirPath);
            }
        } catch (IOException e) {
            throw new KVException(e);
        }

        // create column family descriptors
        List<String> cfNames = Lists.newArrayList(Bytes.toString(DEFAULT_CF));
        cfNames.addAll(opts.columnFamilies());
        List<ColumnFamilyDescriptor> cfsDescriptors = createColumnFamilyDescriptors(opts, cfNames);

        // open rocks db
        try {
            List<ColumnFamilyHandle> columns = new ArrayList<>();
            // RocksDB.open fills columns with one handle per descriptor. Indexing them by name
            // lets callers look up a handle by family bytes.
            db = RocksDB.open(dbOpts, dataDir, cfsDescriptors, columns);
            for (ColumnFamilyHandle column : columns) {
                columnHandles.put(column.getName(), column);
            }
        } catch (RocksDBException e) {
            throw new KVException(e);
        }
    }

    private List<ColumnFamilyDescriptor> createColumnFamilyDescriptors(KVStoreOpts opts, List<String> cfNames) {
        List<ColumnFamilyDescriptor> cfsDescriptors = Lists.newArrayList();
        for (String cfName : cfNames) {
            // Each family gets its own option string. The options object is recorded at once so
            // that shutdown can close it even if opening fails later.
            ColumnFamilyOptions columnFamilyOptions = createCFOptions(opts.rocksDBCfOptions(cfName));
            cfOpts.add(columnFamilyOptions);
            cfsDescriptors.add(new ColumnFamilyDescriptor(Bytes.toBytes(cfName), columnFamilyOptions));
        }
        return cfsDescriptors;
    }

    private ColumnFamilyHandle columnFamilyHandle(byte[] cf) {
        ColumnFamilyHandle cfHandle = columnHandles.get(cf);
        // An unknown family fails with NullPointerException here.
        Preconditions.checkNotNull(cfHandle, "ColumnFamilyHandle %s is invalid.", Bytes.toReadable(cf));
        return cfHandle;
    }

    /**
     * Create DBOptions from option string.
     */
    public static DBOptions createDBOptions(String optionsStr) {
        // An empty string yields default options that create the database and its column families.
        if (StringUtils.isEmpty(optionsStr)) {
            return new DBOptions().setCreateIfMissing(true).setCreateMissingColumnFamilies(true);
        }
        Properties properties = createProperties(optionsStr);
        // A non-empty string sets only what it names, so the create-if-missing flags of the empty
        // case are not added.
        DBOptions dbOptions = DBOptions.getDBOptionsFromProps(properties);
        Preconditions.checkArgument(dbOptions != null, "DBOptions cannot be null.");
        return dbOptions;
    }

    /**
     * Create Column Family Options from option string.
     */
    public static ColumnFamilyOptions createCFOptions(String optionsStr) {
        // An empty string gives default column family options.
        if (StringUtils.isEmpty(optionsStr)) {
            return new ColumnFamilyOptions();
        }
        Properties properties = createProperties(optionsStr);
        ColumnFamilyOptions cfOptions = ColumnFamilyOptions.getColumnFamilyOptionsFromProps(properties);
        Preconditions.checkArgument(cfOptions != null, "ColumnFamilyOptions cannot be null.");
        return cfOptions;
    }

    private static Properties createProperties(String optionsStr) {
        Properties properties = new Properties();
        // Each parsed value is stored as its string form, which the RocksDB property loaders read.
        for (OptionString.Entry entry : OptionString.Parser.parse(optionsStr)) {
            properties.setProperty(entry.key, String.valueOf(entry.value));
        }
        return properties;
    }

    private void shutdown(boolean force) {
        // force skips the running check, for cleanup after a failed initialize. Otherwise only the
        // caller that flips the flag runs cleanup. Handles are closed before the database, and
        // options after it. Each step runs quietly, so one failure does not stop the rest.
        if (force || isRunning.compareAndSet(true, false)) {
            CommonUtils.runQuietly(() -> {
                columnHandles.values().forEach(AbstractImmutableNativeReference::close);
                columnHandles.clear();
            });
            if (db != null) {
                CommonUtils.runQuietly(db::close);
                db = null;
            }
            CommonUtils.runQuietly(() -> {
                cfOpts.forEach(AbstractImmutableNativeReference::close);
                cfOpts.clear();
            });
            if (dbOpts != null) {
                CommonUtils.runQuietly(dbOpts::close);
                dbOpts = null;
            }
            if (writeOpts != null) {
                CommonUtils.runQuietly(writeOpts::close);
                writeOpts = null;
            }
            if (readOpts != null) {
                CommonUtils.runQuietly(readOpts::close);
                readOpts = null;
            }
        }
    }

    @Override
    public byte[] get(byte[] cf, byte[] k) throws KVException {
        checkState();
        return exec(db -> db.get(columnFamilyHandle(cf), readOpts, k));
    }

    @Override
    public List<byte[]> multiGet(List<byte[]> cfs, List<byte[]> keys) throws KVException {
        checkState();
        Preconditions.checkArgument(cfs.size() == keys.size(), "For each key there must be a ColumnFamilyHandle.");
        return exec(db -> {
            List<ColumnFamilyHandle> cfhs = new ArrayList<>();
            for (byte[] cf : cfs) {
                cfhs.add(columnFamilyHandle(cf));
            }
            // Values come back in key order, with null for each missing key.
            return db.multiGetAsList(readOpts, cfhs, keys);
        });
    }

    @Override
    public void put(byte[] cf, byte[] k, byte[] v) throws KVException {
        checkState();
        exec(db -> {
            db.put(columnFamilyHandle(cf), writeOpts, k, v);
            return null;
        });
    }

    @Override
    public void writeBatch(Batch batch) {
        checkState();
        // All ops go into one WriteBatch that db.write applies atomically. An unknown op throws
        // before the write, so nothing in the batch is stored.
        execBatch(wb -> {
            for (Op op : batch.ops()) {
                if (op.opType() == OpType.PUT) {
                    Put put = (Put) op;
                    wb.put(columnFamilyHandle(put.cf()), put.key(), put.val());
                } else if (op.opType() == OpType.DELETE) {
                    Delete delete = (Delete) op;
                    wb.delete(columnFamilyHandle(delete.cf()), delete.key());
                } else if (op.opType() == OpType.DELETE_RANGE) {
                    DeleteRange range = (DeleteRange) op;
                    // The range removes [start, end), matching the in-memory store.
                    wb.deleteRange(columnFamilyHandle(range.cf()), range.start(), range.end());
                } else {
                    throw new UnsupportedOperationException("Unknown operation: " + op);
                }
            }
        });
    }

    @Override
    public void delete(byte[] cf, byte[] k) throws KVException {
        checkState();
        exec(db -> {
            db.delete(columnFamilyHandle(cf), writeOpts, k);
            return null;
        });
    }

    @Override
    public KVIter scan(byte[] cf, Scan scan) throws KVException {
        Preconditions.checkNotNull(scan, "scan cannot be null");
        checkState();
        return exec(db -> {
            // The native iterator stays open until the caller closes the returned KVIter.
            RocksIterator iter = db.newIterator(columnFamilyHandle(cf), readOpts);
            return new RocksDBIter(iter, scan);
        });
    }

    @Override
    public boolean cas(byte[] cf, byte[] k, byte[] expected, byte[] updated) throws KVException {
        checkState();
        // The lock is held across the read, the comparison and the write, including any retries
        // inside exec. It is released by try-with-resources.
        try (IdLock ignored = locks.writeLock(new Key(cf, k))) {
            return exec(db -> {
                byte[] old = db.get(columnFamilyHandle(cf), readOpts, k);
                if (expected == null) {
                    if (old != null) {
                        return false;
                    }
                    if (updated != null) {
                        db.put(columnFamilyHandle(cf), writeOpts, k, updated);
                    }
                    return true;
                } else if (old == null || !Bytes.equals(old, expected)) {
                    return false;
                } else {
                    if (updated != null) {
                        db.put(columnFamilyHandle(cf), writeOpts, k, updated);
                    } else {
                        db.delete(columnFamilyHandle(cf), writeOpts, k);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Buffers one look-ahead pair in next. Once the stop bound is passed or the native iterator
     * runs out, noMoreKV stays set.
     */
    private static class RocksDBIter implements KVIter {

        private final RocksIterator iter;
        private final Scan scan;

        private KeyValue next = null;
        private boolean noMoreKV = false;

        private RocksDBIter(RocksIterator iter, Scan scan) {
            this.iter = iter;
            this.scan = scan;
            try {
                if (scan.isStartEmpty()) {
                    if (scan.reversed()) {
                        iter.seekToLast();
                    } else {
                        iter.seekToFirst();
                    }
                } else {
                    if (scan.reversed()) {
                        // seekForPrev lands on the last key at or below start, and seek lands on
                        // the first key at or above it.
                        iter.seekForPrev(scan.start());
                    } else {
                        iter.seek(scan.start());
                    }
                    // For an exclusive start, advance buffers the first key and moves past it, and
                    // the buffer is dropped only if that key equals start. For example, with keys
                    // a, b and c and start b, the scan returns only c. With start bb, the iterator
                    // lands on c and c is kept.
                    if (!scan.includeStart()) {
                        KeyValue first = advance();
                        if (first != null && Bytes.equals(scan.start(), first.key())) {
                            next = null;
                        }
                    }
                }
            } catch (Exception e) {
                // The native iterator is closed here because the caller never receives it.
                CommonUtils.runQuietly(iter::close);
                throw new KVException(e);
            }
        }

        @Override
        public boolean hasNext() {
            if (noMoreKV) {
                return false;
            }
            return advance() != null;
        }

        @Override
        public KeyValue next() {
            // hasNext fills the buffer, so advance then returns the buffered pair, which is
            // cleared so that the next call reads onward.
            Preconditions.checkState(hasNext(), "No more elements");
            KeyValue kv = advance();
            next = null;
            return kv;
        }

        /**
         * Returns the buffered pair if there is one. Otherwise it reads the current key, checks it
         * against the stop bound, buffers it and moves the iterator one step in the scan
         * direction.
         */
        private KeyValue advance() {
            if (next != null) {
                return next;
            }
            if (iter.isValid()) {
                byte[] key = iter.key();
                if (valid(key)) {
                    next = KeyValue.of(key, iter.value());
                    if (scan.reversed()) {
                        iter.prev();
                    } else {
                        iter.next();
                    }
                    return next;
                }
            }
            // An exhausted iterator or a key past stop ends the scan for good.
            next = null;
            noMoreKV = true;
            return null;
        }

        private boolean valid(byte[] key) {
            if (scan.isStopEmpty()) {
                return true;
            }
            int cmp = Bytes.compareTo(key, scan.stop());
            if (scan.reversed()) {
                // When reversed, keys must stay at or above stop. For example, with stop b
                // exclusive, c passes (cmp > 0) and b is rejected.
                return scan.includeStop() ? cmp >= 0 : cmp > 0;
            } else {
                return scan.includeStop() ? cmp <= 0 : cmp < 0;
            }
        }

        @Override
        public void close() {
            iter.close();
        }
    }

    @Override
    public void reset() {
        checkState();
        // Each family is cleared in its own batch, so reset is atomic per family, not across
        // families.
        for (ColumnFamilyHandle cfh : columnHandles.values()) {
            execBatch(wb -> {
                try (RocksIterator iter = db.newIterator(cfh, readOpts)) {
                    // delete range [lower, upper), then delete 'upper'
                    iter.seekToFirst();
                    if (iter.isValid()) {
                        byte[] startKey = iter.key();
                        iter.seekToLast();
                        byte[] endKey = iter.key();
                        // deleteRange excludes endKey, so endKey is deleted separately. For keys
                        // a, b and c, the range removes a and b and the delete removes c. With a
                        // single key, the range is empty and the delete removes that key.
                        wb.deleteRange(cfh, startKey, endKey);
                        wb.delete(cfh, endKey);
                    }
                }
            });
        }
    }

    @Override
    public void shutdown() throws KVException {
        shutdown(false);
    }

    /**
     * Calls the action with the current db. Only RocksDBException is caught: retryable codes sleep
     * 50 ms and try again, and other codes are wrapped and thrown at once. KVException and runtime
     * exceptions pass straight through. Ten retryable failures mean ten sleeps, about 500 ms,
     * before the final KVException carrying the last error.
     */
    public <T> T exec(Action<T> action) {
        RocksDBException lastError = null;
        for (int i = 0; i < MAX_RETRY_TIMES; i++) {
            try {
                return action.execute(db);
            } catch (RocksDBException e) {
                lastError = e;
                if (shouldRetry(e)) {
                    LOG.info("Encounter rocksdb error when executing action, retry {} times, exception : {}",
                            i, e.getMessage());
                    try {
                        TimeUnit.MILLISECONDS.sleep(50);
                    } catch (InterruptedException ex) {
                        throw new KVException("Failed to sleep thread.", ex);
                    }
                } else {
                    throw new KVException("Cannot retry", e);
                }
            }
        }
        throw new KVException(String.format("Still failure after %s retries", MAX_RETRY_TIMES), lastError);
    }

    public void execBatch(BatchAction action) {
        exec(db -> {
            // Each attempt builds a fresh batch by running the action again, and
            // try-with-resources frees the native batch.
            try (WriteBatch wb = new WriteBatch()) {
                action.execute(wb);
                db.write(writeOpts, wb);
            }
            return null;
        });
    }

    /**
     * Compares by byte content so that IdLocks treats separate arrays with the same family and key
     * as one lock id.
     */
    private class Key {
        private final byte[] cf;
        private final byte[] key;

        private Key(byte[] cf, byte[] key) {
            this.cf = cf;
            this.key = key;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Key)) {
                return false;
            }
            if (this == other) {
                return true;
            }
            Key that = (Key) other;
            return Bytes.equals(cf, that.cf) && Bytes.equals(key, that.key);
        }

        @Override
        public int hashCode() {
            // The hash is built from content hashes, keeping it consistent with equals.
            return Objects.hash(Arrays.hashCode(cf), Arrays.hashCode(key));
        }
    }

    /**
     * Only Busy, TimedOut and TryAgain count as transient. A missing status is not retried.
     */
    private static boolean shouldRetry(RocksDBException e) {
        Status status = e.getStatus();
        if (status != null) {
            final Status.Code[] codes = {
                    Status.Code.Busy,
                    Status.Code.TimedOut,
                    Status.Code.TryAgain
            };
            for (Status.Code code : codes) {
                if (code == status.getCode()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void checkState() {
        Preconditions.checkArgument(isRunning.get(), "KV store is not available");
    }

    /**
     * Lets a lambda that fills a batch throw RocksDBException and KVException.
     */
    private interface BatchAction {
        void execute(WriteBatch wb) throws RocksDBException, KVException;
    }

    /**
     * Lets a lambda throw RocksDBException, which exec catches and retries.
     */
    private interface Action<T> {
        T execute(RocksDB db) throws RocksDBException, KVException;
    }
}
