/*
 * Stores byte keys and values in the column families of a RocksDB TransactionDB. initialize opens
 * the database with the default column family plus the configured ones, building native options
 * from option strings, and keeps one handle per family in a map searched by name bytes on every
 * call. Each read or write checks that the store is running, then runs a lambda through exec,
 * which opens a synced transaction, commits it, and retries on Busy, TimedOut or TryAgain.
 * RocksDBIter walks keys forward or backward within a Scan's bounds and serves scans, range
 * deletes and reset. shutdown closes handles, then the database, then the options it was opened
 * with.
 */
package io.proton.core.kv.rocksdb;

import static io.proton.common.util.CommonUtils.runQuietly;
import static io.proton.shaded.com.google.common.base.Preconditions.checkArgument;
import static io.proton.shaded.com.google.common.base.Preconditions.checkNotNull;
import static org.rocksdb.Status.Code.Busy;
import static org.rocksdb.Status.Code.TimedOut;
import static org.rocksdb.Status.Code.TryAgain;

import io.proton.common.conf.Conf;
import io.proton.common.util.Bytes;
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
import java.util.List;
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
import org.rocksdb.Transaction;
import org.rocksdb.TransactionDB;
import org.rocksdb.TransactionDBOptions;
import org.rocksdb.WriteOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Key-value store on a RocksDB TransactionDB. Every read and write runs in its own transaction
 * through exec, which retries lock conflicts and timeouts; a scan's iterator reads the database.
 */
public class TransactionalRocksDBKVStore implements KVStore {

  private static final Logger LOG = LoggerFactory.getLogger(TransactionalRocksDBKVStore.class);

  /**
   * Ten attempts in all; every retryable failure, the last one too, waits 50 ms before the loop
   * goes on or gives up.
   */
  private static final int MAX_RETRY_TIMES = 10;

  /**
   * Set only after initialize succeeds; checkState rejects calls while it is false, and
   * shutdown(false) clears it with compare-and-set so its cleanup runs at most once.
   */
  private final AtomicBoolean isRunning = new AtomicBoolean(false);

  private TransactionDB db = null;
  private DBOptions dbOpts = null;
  private WriteOptions writeOpts = null;
  private ReadOptions readOpts = null;
  /**
   * Kept so these native objects can be closed at shutdown, after the database that uses them.
   */
  private final List<ColumnFamilyOptions> cfOpts = new CopyOnWriteArrayList<>();
  /**
   * Compared by content with Bytes::compareTo, so a new byte[] holding the same name finds the
   * handle; a plain hash map would compare arrays by identity.
   */
  private final ConcurrentNavigableMap<byte[], ColumnFamilyHandle> columnHandles =
      new ConcurrentSkipListMap<>(Bytes::compareTo);

  static {
    RocksDB.loadLibrary();
  }

  @Override
  public void initialize(KVStoreOpts opts, Conf conf) {
    try {
      initializeRocksDB(opts);
    } catch (Exception e) {
      // force is needed because isRunning is still false here, so the compare-and-set in shutdown
      // would otherwise skip closing whatever was already opened.
      runQuietly(() -> shutdown(true));
      throw e;
    }
    isRunning.set(true);
  }

  private void initializeRocksDB(KVStoreOpts opts) throws KVException {
    writeOpts = new WriteOptions().setSync(true);
    readOpts = new ReadOptions();
    dbOpts = createDBOptions(opts.rocksDBOptions());

    final String dataDir = opts.rocksDBDataDir();

    try {
      final Path dataDirPath = Paths.get(dataDir);
      if (!Files.exists(dataDirPath)) {
        Files.createDirectories(dataDirPath);
      }
    } catch (IOException e) {
      throw new KVException(e);
    }

    // The default column family is always part of the descriptor list, ahead of the configured
    // ones; open fills columns with one handle per descriptor.
    List<String> cfNames = Lists.newArrayList(Bytes.toString(DEFAULT_CF));
    cfNames.addAll(opts.columnFamilies());
    final List<ColumnFamilyDescriptor> cfsDescriptors =
        createColumnFamilyDescriptors(opts, cfNames);
    try {
      final List<ColumnFamilyHandle> columns = new ArrayList<>();
      TransactionDBOptions txOpts = new TransactionDBOptions();
      db = TransactionDB.open(dbOpts, txOpts, dataDir, cfsDescriptors, columns);
      for (ColumnFamilyHandle column : columns) {
        columnHandles.put(column.getName(), column);
      }
    } catch (RocksDBException e) {
      throw new KVException(e);
    }
  }

  private List<ColumnFamilyDescriptor> createColumnFamilyDescriptors(
      KVStoreOpts opts, List<String> cfNames) {
    final List<ColumnFamilyDescriptor> cfsDescriptors = Lists.newArrayList();
    for (String cfName : cfNames) {
      // Each column family reads its own option string from opts; an empty one gives RocksDB
      // defaults.
      ColumnFamilyOptions columnFamilyOptions = createCFOptions(opts.rocksDBCfOptions(cfName));
      cfOpts.add(columnFamilyOptions);
      cfsDescriptors.add(new ColumnFamilyDescriptor(Bytes.toBytes(cfName), columnFamilyOptions));
    }

    return cfsDescriptors;
  }

  private ColumnFamilyHandle columnFamilyHandle(byte[] cf) {
    ColumnFamilyHandle cfHandle = columnHandles.get(cf);
    // An unknown family throws NullPointerException inside the exec action; it is not a
    // RocksDBException, so it is never retried and the transaction is closed uncommitted.
    checkNotNull(cfHandle, "ColumnFamilyHandle %s is invalid.", Bytes.toReadable(cf));
    return cfHandle;
  }

  public static DBOptions createDBOptions(String optionsStr) {
    // An empty or null string gives RocksDB defaults that create the database and its column
    // families.
    if (StringUtils.isEmpty(optionsStr)) {
      return new DBOptions().setCreateIfMissing(true).setCreateMissingColumnFamilies(true);
    }

    Properties properties = createProperties(optionsStr);
    DBOptions dbOptions = DBOptions.getDBOptionsFromProps(properties);
    // checkArgument turns a null result into IllegalArgumentException.
    checkArgument(dbOptions != null, "DBOptions cannot be null.");
    return dbOptions;
  }

  public static ColumnFamilyOptions createCFOptions(String optionsStr) {
    if (StringUtils.isEmpty(optionsStr)) {
      return new ColumnFamilyOptions();
    }

    Properties properties = createProperties(optionsStr);
    ColumnFamilyOptions cfOptions = ColumnFamilyOptions.getColumnFamilyOptionsFromProps(properties);
    checkArgument(cfOptions != null, "ColumnFamilyOptions cannot be null.");
    return cfOptions;
  }

  private static Properties createProperties(String optionsStr) {
    Properties properties = new Properties();
    for (OptionString.Entry entry : OptionString.Parser.parse(optionsStr)) {
      // String.valueOf turns each parsed value into its text form for Properties.
      properties.setProperty(entry.key, String.valueOf(entry.value));
    }
    return properties;
  }

  private void shutdown(boolean force) {
    // force skips the flag check, so cleanup runs even when the store never started.
    if (force || isRunning.compareAndSet(true, false)) {
      runQuietly(
          () -> {
            // Handles are closed before the database and options after it; null checks below cover
            // a failure before open assigned these fields.
            columnHandles.values().forEach(AbstractImmutableNativeReference::close);
            columnHandles.clear();
          });

      if (db != null) {
        runQuietly(() -> db.close());
        db = null;
      }

      runQuietly(
          () -> {
            cfOpts.forEach(AbstractImmutableNativeReference::close);
            cfOpts.clear();
          });

      if (dbOpts != null) {
        runQuietly(() -> dbOpts.close());
        dbOpts = null;
      }

      if (writeOpts != null) {
        runQuietly(writeOpts::close);
        writeOpts = null;
      }
      if (readOpts != null) {
        runQuietly(readOpts::close);
        readOpts = null;
      }
    }
  }

  @Override
  public byte[] get(byte[] cf, byte[] k) throws KVException {
    checkState();
    return exec(tx -> tx.get(columnFamilyHandle(cf), readOpts, k));
  }

  @Override
  public List<byte[]> multiGet(List<byte[]> cfs, List<byte[]> keys) throws KVException {
    checkState();
    // Families and keys are paired by index.
    checkArgument(cfs.size() == keys.size(), "For each key there must be a ColumnFamilyHandle.");
    return exec(
        tx -> {
          List<ColumnFamilyHandle> cfhs = new ArrayList<>();
          for (byte[] cf : cfs) {
            cfhs.add(columnFamilyHandle(cf));
          }
          return tx.multiGetAsList(readOpts, cfhs, keys);
        });
  }

  @Override
  public void put(byte[] cf, byte[] k, byte[] v) throws KVException {
    checkState();
    exec(
        tx -> {
          tx.put(columnFamilyHandle(cf), k, v);
          return null;
        });
  }

  @Override
  public void writeBatch(Batch batch) {
    checkState();
    exec(
        tx -> {
          for (Op op : batch.ops()) {
            if (op.opType() == OpType.PUT) {
              Put put = (Put) op;
              tx.put(columnFamilyHandle(put.cf()), put.key(), put.val());
            } else if (op.opType() == OpType.DELETE) {
              Delete delete = (Delete) op;
              tx.delete(columnFamilyHandle(delete.cf()), delete.key());
            } else if (op.opType() == OpType.DELETE_RANGE) {
              DeleteRange range = (DeleteRange) op;
              // The range includes its start key and excludes its end key.
              Scan scan = Scan.builder().startAt(range.start(), true).stopAt(range.end(), false).build();

              try (RocksDBIter itr =
                  new RocksDBIter(tx.getIterator(readOpts, columnFamilyHandle(range.cf())), scan)) {
                while (itr.hasNext()) {
                  KeyValue kv = itr.next();
                  tx.delete(columnFamilyHandle(range.cf()), kv.key());
                }
              }
            } else {
              // This aborts the whole batch: the transaction is closed without commit, dropping
              // earlier ops.
              throw new UnsupportedOperationException("Unknown operation: " + op);
            }
          }

          return null;
        });
  }

  @Override
  public void delete(byte[] cf, byte[] k) throws KVException {
    checkState();
    exec(
        tx -> {
          tx.delete(columnFamilyHandle(cf), k);
          return null;
        });
  }

  /**
   * Keeps one pair of lookahead: next holds a pair already read while the native iterator has
   * moved past it, and noMoreKV latches the end.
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
            // seekForPrev lands on the last key at or before start; seek lands on the first key at
            // or after it.
            iter.seekForPrev(scan.start());
          } else {
            iter.seek(scan.start());
          }
          // Exclusive start: with keys a, b, c, start b, forward, seek lands on b, advance buffers
          // b and steps to c; b equals start, so it is dropped and the next call yields c. A
          // buffered key unequal to start is kept.
          if (!scan.includeStart()) {
            KeyValue first = advance();
            if (first != null && Bytes.equals(scan.start(), first.key())) {
              next = null;
            }
          }
        }
      } catch (Exception e) {
        // The caller never receives this iterator, so it is closed here.
        runQuietly(iter::close);
        throw new KVException(e);
      }
    }

    public boolean hasNext() {
      if (noMoreKV) {
        return false;
      }
      // Repeated calls return the same buffered pair without moving the native iterator.
      return advance() != null;
    }

    @Override
    public KeyValue next() {
      Preconditions.checkState(hasNext(), "No more elements");
      KeyValue kv = advance();
      // Clearing the buffer makes the following hasNext read a new pair.
      next = null;
      return kv;
    }

    private KeyValue advance() {
      if (next != null) {
        return next;
      }

      // The first key past stop ends iteration for good, even if the native iterator has more
      // keys.
      if (iter.isValid()) {
        final byte[] key = iter.key();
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
      next = null;
      noMoreKV = true;
      return null;
    }

    /**
     * Forward, stop is an upper bound: with stop d exclusive, c passes (cmp < 0) and d fails (cmp
     * 0). Reversed, stop is a lower bound.
     */
    private boolean valid(byte[] key) {
      if (scan.isStopEmpty()) {
        return true;
      }
      int cmp = Bytes.compareTo(key, scan.stop());
      if (scan.reversed()) {
        return scan.includeStop() ? cmp >= 0 : cmp > 0;
      } else {
        return scan.includeStop() ? cmp <= 0 : cmp < 0;
      }
    }

    /**
     * The caller must close the iterator to free its native resources.
     */
    public void close() {
      iter.close();
    }
  }

  @Override
  public KVIter scan(byte[] cf, Scan scan) throws KVException {
    checkNotNull(scan, "scan cannot be null");
    checkState();

    return exec(
        tx -> {
          // A database iterator, since the transaction is committed and closed before the caller
          // reads.
          RocksIterator iter = db.newIterator(columnFamilyHandle(cf), readOpts);
          return new RocksDBIter(iter, scan);
        });
  }

  @Override
  public void reset() {
    checkState();
    // Each column family is cleared in its own transaction, so a failure part way leaves earlier
    // families cleared.
    for (ColumnFamilyHandle cfh : columnHandles.values()) {
      exec(
          tx -> {
            try (RocksDBIter itr =
                new RocksDBIter(tx.getIterator(readOpts, cfh), Scan.builder().build())) {
              while (itr.hasNext()) {
                tx.delete(cfh, itr.next().key());
              }
            }
            return null;
          });
    }
  }

  @Override
  public boolean cas(byte[] cf, byte[] k, byte[] expected, byte[] updated) throws KVException {
    checkState();
    return exec(
        tx -> {
          // Passing true locks the key exclusively until commit; a concurrent transaction writing
          // it fails with a lock error that exec may retry.
          byte[] old = tx.getForUpdate(readOpts, columnFamilyHandle(cf), k, true);
          // A null expected means the key must be absent; a null updated then only checks absence
          // and writes nothing.
          if (expected == null) {
            if (old != null) {
              return false;
            }
            if (updated != null) {
              tx.put(columnFamilyHandle(cf), k, updated);
            }
            return true;
          }
          // With expected x and stored y, nothing is written and false is returned.
          if (old == null || !Bytes.equals(old, expected)) {
            return false;
          }
          if (updated != null) {
            tx.put(columnFamilyHandle(cf), k, updated);
          } else {
            // A matching expected with a null updated deletes the key.
            tx.delete(columnFamilyHandle(cf), k);
          }
          return true;
        });
  }

  @Override
  public void shutdown() throws KVException {
    shutdown(false);
  }

  /** Execute a transaction. It'll retry until success or MAX_RETRY_TIMES times */
  public <T> T exec(Action<T> action) {
    Exception lastError = null;
    for (int i = 0; i < MAX_RETRY_TIMES; i++) {
      Transaction tx = null;
      try {
        tx = db.beginTransaction(writeOpts);
        T t = action.execute(tx);
        // Commit can also fail with a RocksDBException, which is retried like a failure inside the
        // action.
        tx.commit();
        return t;
      } catch (RocksDBException e) {
        try {
          if (tx != null) {
            tx.rollback();
          }
        } catch (RocksDBException ex) {
          LOG.info("Failed to rollback transaction.", ex);
        }
        lastError = e;
        // Only Busy, TimedOut and TryAgain are retried; any other code fails at once.
        if (shouldRetry(e)) {
          LOG.info(
              "Encounter rocksdb error when executing action, retry {} times, exception : {}",
              i,
              e.getMessage());
          try {
            TimeUnit.MILLISECONDS.sleep(50);
          } catch (InterruptedException ex) {
            // An interrupt during the pause ends retrying at once.
            throw new KVException("Failed to sleep thread.", ex);
          }
        } else {
          throw new KVException("Cannot retry", e);
        }
      } finally {
        // Closing a transaction that was not committed rolls it back and releases its locks.
        if (tx != null) {
          tx.close();
        }
      }
    }
    // Reached after ten failed attempts; the last RocksDB error becomes the cause.
    throw new KVException(
        String.format("Still failure after %s retries", MAX_RETRY_TIMES), lastError);
  }

  private static boolean shouldRetry(RocksDBException e) {
    Status status = e.getStatus();
    // An exception without a status is never retried.
    if (status != null) {
      Status.Code[] codes = {Busy, TimedOut, TryAgain};
      for (Status.Code code : codes) {
        if (code == status.getCode()) {
          return true;
        }
      }
    }
    return false;
  }

  private void checkState() {
    // Fails with IllegalArgumentException before initialize succeeds and after shutdown.
    checkArgument(isRunning.get(), "KV store is not available");
  }

  private interface Action<T> {
    /**
     * Only RocksDBException is caught by exec for rollback and retry; other exceptions leave exec
     * after the finally block closes the transaction.
     */
    T execute(Transaction tx) throws RocksDBException, KVException;
  }
}
