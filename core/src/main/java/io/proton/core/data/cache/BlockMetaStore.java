/*
 * Maps a block key (source, offset in file and file checksum) to a persistent block id held in a
 * key-value store. blockId first reads the store without a lock. On a miss, create takes a per-key
 * write lock, reads again, and only then draws a new id from a generator backed by the same store
 * and writes it. This way concurrent callers for the same key end up with one id. initialize must
 * run before blockId.
 */
package io.proton.core.data.cache;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.lock.IdLock;
import io.proton.common.lock.IdLocks;
import io.proton.common.lock.SimpleIdLocks;
import io.proton.common.util.Bytes;
import io.proton.common.util.CommonUtils;
import io.proton.core.data.io.BlockKey;
import io.proton.core.kv.IdGenerator;
import io.proton.core.kv.KVStore;
import io.proton.core.kv.KVStoreFactory;
import io.proton.core.kv.KVStoreIdGenerator;
import io.proton.core.kv.KVStoreOpts;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Objects;

import org.rocksdb.RocksDB;

public class BlockMetaStore implements Closeable {

  /**
   * Starting value given to the id generator.
   */
  public static final long INIT_BLOCK_ID = 1;
  private static final String META_DIR = "block-meta";
  private static final String BLOCK_ID_GENERATOR_NAME = "block-id";
  private static final byte[] DEFAULT_CF = RocksDB.DEFAULT_COLUMN_FAMILY;
  /**
   * Tag byte at the start of every key.
   */
  private static final byte START = 'B';

  /**
   * Locks are looked up by Key, which is why Key defines equals and hashCode by content.
   */
  private final IdLocks<Key> keyLocks = new SimpleIdLocks<>(2048);
  private KVStore kvStore;
  private IdGenerator blockIdGenerator;

  public void initialize(Conf conf) {
    this.kvStore = createKVStore(conf);
    this.blockIdGenerator = new KVStoreIdGenerator(kvStore, BLOCK_ID_GENERATOR_NAME, INIT_BLOCK_ID);
  }

  public static KVStore createKVStore(Conf conf) {
    KVStoreOpts.Builder builder = KVStoreOpts.builder();
    builder.implClass(conf.get(ConfKeys.PAGE_CACHE_KV_STORE_IMPL));
    // Store data lives in a block-meta subdirectory of the data server meta dir.
    builder.rocksDBDataDir(Paths.get(conf.get(ConfKeys.DATA_SERVER_META_DIR)).resolve(META_DIR).toString());
    builder.rocksDBOptions(conf.get(ConfKeys.PAGE_CACHE_KV_STORE_ROCKSDB_OPTIONS));
    return KVStoreFactory.create(builder.build(), conf);
  }

  /**
   * The stored byte count comes from the call that created the entry; later calls with a different
   * size get the same id and do not update it.
   */
  public long blockId(BlockKey blockKey) {
    Key key = new Key(blockKey.src(), blockKey.offsetInFile(), blockKey.fileChecksum());
    Value value = get(key);
    if (value != null) {
      return value.blockId;
    }

    return create(blockKey, key).blockId;
  }

  private Value get(Key key) {
    byte[] bytes = kvStore.get(DEFAULT_CF, key.toBytes());
    return bytes == null ? null : Value.fromBytes(bytes);
  }

  private Value create(BlockKey blockKey, Key key) {
    // The read is repeated under the lock because another thread may have created the entry
    // between the unlocked read and acquiring the lock.
    try (IdLock ignored = keyLocks.writeLock(key)) {
      Value value = get(key);
      if (value != null) {
        return value;
      }

      // An id is drawn only when no value exists, so a lookup hit never uses up an id.
      long blockId = blockIdGenerator.nextId();
      value = new Value(blockId, blockKey.numBytes());
      kvStore.put(DEFAULT_CF, key.toBytes(), value.toBytes());
      return value;
    }
  }

  @Override
  public void close() throws IOException {
    CommonUtils.runQuietly(kvStore::shutdown);
  }

  private static class Key {
    private final String src;
    private final long offset;
    private final byte[] checksum;

    private Key(String src, long offset, byte[] checksum) {
      this.src = src;
      this.offset = offset;
      this.checksum = checksum;
    }

    /**
     * Bytes: | START | SRC_LENGTH | SRC (variable) | OFFSET | CHECKSUM_LENGTH | CHECKSUM |.
     */
    private byte[] toBytes() {
      // String.getBytes() uses the platform default charset. Example: src "a" and a 4-byte
      // checksum give 1+4+1+8+4+4 = 22 bytes, with the offset at 6, the checksum length at 14 and
      // the checksum at 18.
      byte[] srcBytes = src.getBytes();
      int totalSize = Byte.BYTES + Integer.BYTES + srcBytes.length + Long.BYTES + Integer.BYTES + checksum.length;
      byte[] b = new byte[totalSize];

      Bytes.putByte(b, 0, START);
      Bytes.putInt(b, Byte.BYTES, srcBytes.length);
      Bytes.putBytes(b, Byte.BYTES + Integer.BYTES, srcBytes);
      Bytes.putLong(b, Byte.BYTES + Integer.BYTES + srcBytes.length, offset);
      Bytes.putInt(b, Byte.BYTES + Integer.BYTES + srcBytes.length + Long.BYTES, checksum.length);
      Bytes.putBytes(b, Byte.BYTES + Integer.BYTES + srcBytes.length + Long.BYTES + Integer.BYTES, checksum);

      return b;
    }

    @Override
    public boolean equals(Object obj) {
      // The instanceof test also sends null to false.
      if (!(obj instanceof Key)) {
        return false;
      }

      if (this == obj) {
        return true;
      }
      Key other = (Key) obj;
      return src.equals(other.src) && offset == other.offset && Bytes.equals(checksum, other.checksum);
    }

    @Override
    public int hashCode() {
      // Arrays.hashCode hashes the checksum by content, so keys with equal checksum bytes hash the
      // same.
      return Objects.hash(src, offset, Arrays.hashCode(checksum));
    }
  }

  private static class Value {
    private final long blockId;
    private final int numBytes;

    private Value(long blockId, int numBytes) {
      this.blockId = blockId;
      this.numBytes = numBytes;
    }

    /**
     * Fixed 12-byte layout: the id at 0 and the size at 8.
     */
    private static Value fromBytes(byte[] b) {
      long blockId = Bytes.toLong(b, 0);
      int numBytes = Bytes.toInt(b, Long.BYTES);
      return new Value(blockId, numBytes);
    }

    private byte[] toBytes() {
      byte[] b = new byte[Long.BYTES + Integer.BYTES];
      Bytes.putLong(b, 0, blockId);
      Bytes.putInt(b, Long.BYTES, numBytes);
      return b;
    }
  }
}
