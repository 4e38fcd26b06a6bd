/*
 * Keeps key metadata and block layouts in a KV store under two column families: the key family
 * holds one record per key name plus one access-time index entry per key, and the block family
 * holds one record per block, keyed by namespace, key id and offset. initialize must run first; it
 * builds the key-id and block-id generators and sets the running flag that every read and write
 * operation checks. Each mutation collects its puts, deletes and range deletes in one Batch and
 * hands it to a single writeBatch call, so the key record, its index entry and its blocks are
 * written together. Reads use point gets or ordered range scans over composite keys built by the
 * private key helpers. The block size comes from the namespace store, and block storage ids are
 * resolved to endpoints through the storage store.
 */
package io.proton.core.meta.store;

import io.proton.common.conf.Conf;
import io.proton.common.util.Bytes;
import io.proton.common.util.CloseableIterator;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Endpoint;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.Namespace;
import io.proton.core.error.MetaCode;
import io.proton.core.error.MetaException;
import io.proton.core.kv.Batch;
import io.proton.core.kv.IdGenerator;
import io.proton.core.kv.KVIter;
import io.proton.core.kv.KVStore;
import io.proton.core.kv.KVStoreIdGenerator;
import io.proton.core.kv.KeyValue;
import io.proton.core.kv.Scan;
import io.proton.core.kv.ScanUtils;
import io.proton.core.meta.server.StorageID;
import io.proton.core.meta.util.BlockUtil;
import io.proton.core.util.MetaUtils;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.org.apache.commons.lang3.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

public class KVKeyStore implements KeyStore {
    private static final byte[] KEY_CF = Bytes.toBytes(KEY_NAME);
    private static final byte[] BLOCK_CF = Bytes.toBytes(BLOCK_NAME);
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    private final KVStore kvStore;
    private final StorageStore storageStore;
    private final NamespaceStore nsStore;
    /**
     * Both generators are null until initialize runs, which is why reset checks them for null
     * first.
     */
    private IdGenerator keyIdGenerator;
    private IdGenerator blockIdGenerator;

    public KVKeyStore(KVStore kvStore, StorageStore storageStore, NamespaceStore nsStore) {
        this.kvStore = kvStore;
        this.storageStore = storageStore; 
        this.nsStore = nsStore;
    }

    @Override
    public void initialize(Conf conf) throws MetaException {
        // The generators are kept in kvStore under the KEY_NAME and BLOCK_NAME counters, so ids
        // continue from the stored value instead of restarting from the first id.
        this.keyIdGenerator = new KVStoreIdGenerator(kvStore, KEY_NAME, FIRST_KEY_ID);
        this.blockIdGenerator = new KVStoreIdGenerator(kvStore, BLOCK_NAME, BlockUtil.INIT_BLOCK_ID);
        this.isRunning.set(true);
    }

    @Override
    public KeyInfo accessKey(Context ctx, long nsId, String key) throws MetaException {
        checkIsRunning();

        // The message says null, but StringUtils.isNotEmpty also rejects the empty string.
        MetaUtils.checkArgument(StringUtils.isNotEmpty(key), "Key should not be null.");
        byte[] data = kvStore.get(KEY_CF, keyInfoKey(nsId, key));
        if (data == null) {
            throw new MetaException(MetaCode.NOT_EXISTS,
                    "Key does not exist, nsId: %s, key: %s.", nsId, key);
        }

        return PackUtil.unpackKeyInfo(data);
    }

    @Override
    public List<BlockInfo> accessBlocks(Context ctx,
                                        long nsId,
                                        String key,
                                        long offset,
                                        long length) throws MetaException {
        checkIsRunning();
        // Only the offset is checked; a negative length is treated below as a request for the
        // whole key length.
        MetaUtils.checkArgument(offset >= 0, "Offset should not be a negative number, offset: %s.", offset);

        Namespace ns = nsStore.accessNs(nsId);
        KeyInfo keyInfo = accessKey(ctx, nsId, key);

        long keyLen = keyInfo.length();

        // A negative length becomes the key length: with length -1 and keyLen 300, length becomes
        // 300. An empty key, or a zero length, returns an empty list without scanning.
        length = length < 0 ? keyLen : length;
        if (keyLen == 0 || length == 0) {
            return Collections.emptyList();
        }

        long blockSize = ns.blockSize();
        // The start is rounded down to a block boundary so the block that contains the offset is
        // included. Example: blockSize 128, offset 300, length 100 gives startOffset 256 and
        // endOffset 400, so blocks stored at offsets 256 and 384 are returned and 400 is not. A
        // namespace block size of 0 would make the modulo throw ArithmeticException.
        long startOffset = offset - offset % blockSize;
        long endOffset = offset + length;

        // Every block key of this key starts with the same nsId and keyId, so this forward scan
        // returns only this key's blocks. The range assumes the key encoding sorts offsets in
        // numeric order.
        Scan scan = Scan.builder()
                .startAt(blockKey(nsId, keyInfo.keyId(), startOffset), true)
                .stopAt(blockKey(nsId, keyInfo.keyId(), endOffset), false)
                .reversed(false)
                .build();

        // toList collects all blocks before try-with-resources closes the iterator, so the
        // returned list does not depend on the open scan.
        try (CloseableIterator<KeyValue> it = kvStore.scan(BLOCK_CF, scan)) {
            return it.transform(kv -> PackUtil.unpackBlock(kv.val(), queryEndpoint(storageStore))).toList();
        }
    }

    @Override
    public CloseableIterator<String> listKeysByAccessTime(Context ctx, long nsId, long time) throws MetaException {
        checkIsRunning();

        MetaUtils.checkArgument(time > 0, "Time point should be positive.");

        // The reversed scan goes down from (nsId, time, 0), which is excluded, to (nsId, 0, 0),
        // which is included, so it yields keys last accessed before time, most recent first.
        // Example: with time 1000, an entry at 999 is returned and entries at 1000 with a nonzero
        // key id are not.
        KVIter iter = kvStore.scan(
                KEY_CF,
                Scan.builder()
                        .startAt(maxAccessTimeIndexKey(nsId, time), false)
                        .stopAt(minAccessTimeIndexKey(nsId), true)
                        .reversed(true)
                        .build());

        // Index values hold the key name, which is what the caller receives; the caller owns the
        // returned iterator and has to close it.
        return CloseableIterator.transform(iter, kv -> Bytes.toString(kv.val()));
    }

    @Override
    public CloseableIterator<KeyInfo> list(Context ctx, long nsId, String prefix) throws MetaException {
        checkIsRunning();

        MetaUtils.checkArgument(prefix != null, "Prefix should not be null.");

        // The scan covers every key record whose encoded bytes start with those of the prefix, up
        // to the next binary value after that prefix. An empty prefix therefore lists the whole
        // namespace.
        byte[] startKey = keyInfoKey(nsId, prefix);
        byte[] endKey = ScanUtils.nextBinaryOfPrefix(startKey);

        KVIter iter = kvStore.scan(
                KEY_CF,
                Scan.builder()
                        .startAt(startKey, true)
                        .stopAt(endKey, false)
                        .build());
        return CloseableIterator.transform(iter, kv -> PackUtil.unpackKeyInfo(kv.val()));
    }

    @Override
    public KeyInfo create(Context ctx,
                          long nsId,
                          String key,
                          byte[] checksum,
                          List<BlockInfo> blocks) throws MetaException {
        checkIsRunning();

        MetaUtils.checkArgument(StringUtils.isNotEmpty(key), "Key should not be null or empty.");
        MetaUtils.checkArgument(checksum != null, "Checksum should not be null.");
        MetaUtils.checkArgument(blocks != null, "Blocks should not be null.");

        // An existing record causes ALREADY_EXISTS before any id is taken from the generators.
        byte[] data = kvStore.get(KEY_CF, keyInfoKey(nsId, key));
        if (data != null) {
            throw new MetaException(MetaCode.ALREADY_EXISTS,
                    "Key already exists. nsId: %s, key: %s.", nsId, key);
        }

        Batch batch = Batch.create();
        // The key id is drawn before the batch is written, and each block gets a new block id in
        // place of the id the caller supplied.
        long keyId = keyIdGenerator.nextId();
        long keyLength = 0L;

        // The key length is the sum of the block sizes, not the end of the last block: blocks of
        // 128, 128 and 44 bytes give 300. Blocks are keyed by their own offset, so two blocks with
        // the same offset end up on the same block key.
        for (BlockInfo block : blocks) {
            BlockInfo blockInfo = BlockInfo.builder()
                    .copy(block)
                    .blockId(blockIdGenerator.nextId())
                    .build();
            batch.put(BLOCK_CF, blockKey(nsId, keyId, block.offset()), PackUtil.packBlock(blockInfo));
            keyLength += block.numBytes();
        }

        KeyInfo keyInfo = KeyInfo.builder()
                .keyId(keyId)
                .key(key)
                .accessTime(System.currentTimeMillis())
                .length(keyLength)
                .checksum(checksum)
                .build();

        batch.put(KEY_CF, keyInfoKey(nsId, key), PackUtil.packKeyInfo(keyInfo));
        // The index entry is keyed by (nsId, accessTime, keyId), and its value is the key name
        // that listKeysByAccessTime returns.
        batch.put(KEY_CF, accessTimeIndexKey(nsId, keyInfo.accessTime(), keyInfo.keyId()), Bytes.toBytes(keyInfo.key()));
        kvStore.writeBatch(batch);

        return keyInfo;
    }

    @Override
    public KeyInfo updateAccessTime(Context ctx, long nsId, String key) throws MetaException {
        checkIsRunning();

        // The current record is read first because its old access time is needed to find the index
        // entry that must be deleted.
        KeyInfo keyInfo = accessKey(ctx, nsId, key);
        KeyInfo newKey = KeyInfo.builder()
                .copy(keyInfo)
                .accessTime(System.currentTimeMillis())
                .build();

        Batch batch = Batch.create();
        batch.put(KEY_CF, keyInfoKey(nsId, key), PackUtil.packKeyInfo(newKey));
        // The old index entry is deleted in the same batch as the new one is written, so each key
        // keeps exactly one index entry.
        batch.delete(KEY_CF, accessTimeIndexKey(nsId, keyInfo.accessTime(), keyInfo.keyId()));
        batch.put(KEY_CF, accessTimeIndexKey(nsId, newKey.accessTime(), newKey.keyId()), Bytes.toBytes(newKey.key()));
        kvStore.writeBatch(batch);

        return newKey;
    }

    @Override
    public KeyInfo updateBlocks(Context ctx,
                                long nsId,
                                String key,
                                byte[] checksum,
                                List<BlockInfo> blocks,
                                boolean preserveBlockId) throws MetaException {
        checkIsRunning();

        MetaUtils.checkArgument(checksum != null, "Checksum should not be null.");
        MetaUtils.checkArgument(blocks != null, "Blocks should not be null.");
        // Reusing the caller's block ids is only allowed when BlockUtil.validBlocks accepts them.
        // Unlike the argument checks above, this one fails through Guava checkState with an
        // IllegalStateException.
        Preconditions.checkState(
                blocks != null && (!preserveBlockId || BlockUtil.validBlocks(blocks)),
                "Blocks have invalid id.");

        KeyInfo keyInfo = accessKey(ctx, nsId, key);
        long keyId = keyInfo.keyId();

        Batch batch = Batch.create();
        // The range from offset 0 to offset Long.MAX_VALUE removes the key's existing blocks, so
        // the new list fully replaces the old layout rather than merging with it.
        batch.deleteRange(BLOCK_CF, minBlockKey(nsId, keyId), maxBlockKey(nsId, keyId));

        long keyLength = 0L;

        for (BlockInfo block : blocks) {
            long blockId = preserveBlockId ? block.blockId() : blockIdGenerator.nextId();

            BlockInfo blockInfo = BlockInfo.builder()
                    .copy(block)
                    .blockId(blockId)
                    .build();
            batch.put(BLOCK_CF, blockKey(nsId, keyId, block.offset()), PackUtil.packBlock(blockInfo));
            keyLength += block.numBytes();
        }

        // The key id and name are kept. The access time is refreshed, so the index entry has to
        // move as well.
        KeyInfo updatedKey = KeyInfo.builder()
                .copy(keyInfo)
                .accessTime(System.currentTimeMillis())
                .checksum(checksum)
                .length(keyLength)
                .build();

        batch.put(KEY_CF, keyInfoKey(nsId, key), PackUtil.packKeyInfo(updatedKey));
        batch.delete(KEY_CF, accessTimeIndexKey(nsId, keyInfo.accessTime(), keyInfo.keyId()));
        batch.put(KEY_CF, accessTimeIndexKey(nsId, updatedKey.accessTime(), updatedKey.keyId()), Bytes.toBytes(updatedKey.key()));
        kvStore.writeBatch(batch);

        return updatedKey;
    }

    @Override
    public void remove(Context ctx, long nsId, String key) throws MetaException {
        checkIsRunning();

        // A missing key is a silent no-op here, unlike accessKey, which throws NOT_EXISTS.
        KeyInfo keyInfo = accessKeyOrNull(ctx, nsId, key);
        if (keyInfo != null) {
            Batch batch = Batch.create();
            batch.delete(KEY_CF, keyInfoKey(nsId, keyInfo.key()));
            batch.deleteRange(BLOCK_CF, minBlockKey(nsId, keyInfo.keyId()), maxBlockKey(nsId, keyInfo.keyId()));
            batch.delete(KEY_CF, accessTimeIndexKey(nsId, keyInfo.accessTime(), keyInfo.keyId()));
            kvStore.writeBatch(batch);
        }
    }

    @Override
    public void rename(Context ctx, long nsId, String srcKey, String dstKey) throws MetaException {
        checkIsRunning();

        MetaUtils.checkArgument(StringUtils.isNotEmpty(srcKey), "Src key shouldn't be empty.");
        MetaUtils.checkArgument(StringUtils.isNotEmpty(dstKey), "Dst key shouldn't be empty.");

        // Returning early on equal names skips the existence check, so renaming a missing key onto
        // itself does not throw.
        if (srcKey.equals(dstKey)) {
            return;
        }

        KeyInfo srcInfo = accessKey(ctx, nsId, srcKey);

        Batch batch = Batch.create();
        // An existing destination is overwritten: its blocks and index entry are deleted here, and
        // its key record is replaced by the put below.
        KeyInfo dstInfo = accessKeyOrNull(ctx, nsId, dstKey);
        if (dstInfo != null) {
            batch.deleteRange(BLOCK_CF, minBlockKey(nsId, dstInfo.keyId()), maxBlockKey(nsId, dstInfo.keyId()));
            batch.delete(KEY_CF, accessTimeIndexKey(nsId, dstInfo.accessTime(), dstInfo.keyId()));
        }

        batch.delete(KEY_CF, keyInfoKey(nsId, srcInfo.key()));
        batch.delete(KEY_CF, accessTimeIndexKey(nsId, srcInfo.accessTime(), srcInfo.keyId()));

        // Only the name changes. The key id stays the same, so the blocks remain valid under their
        // existing block keys and need no copy, and the access time is kept.
        KeyInfo newSrcInfo = KeyInfo.builder().copy(srcInfo).key(dstKey).build();

        batch.put(KEY_CF, keyInfoKey(nsId, newSrcInfo.key()), PackUtil.packKeyInfo(newSrcInfo));
        batch.put(KEY_CF, accessTimeIndexKey(nsId, newSrcInfo.accessTime(), newSrcInfo.keyId()), Bytes.toBytes(newSrcInfo.key()));
        kvStore.writeBatch(batch);
    }

    @Override
    public void shutdown() throws MetaException {
        isRunning.set(false);
    }

    /**
     * Only the id generators are reset, each quietly; the running flag and the stored records are
     * left as they are.
     */
    @Override
    public void reset() throws MetaException {
        if (keyIdGenerator != null) {
            CommonUtils.runQuietly(() -> keyIdGenerator.reset());
        }

        if (blockIdGenerator != null) {
            CommonUtils.runQuietly(() -> blockIdGenerator.reset());
        }
    }

    private void checkIsRunning() {
        Preconditions.checkState(isRunning.get(), "KVKeyStore is not running.");
    }

    private static Function<Long, Endpoint> queryEndpoint(StorageStore storage) {
        // Storage ids that the storage store does not know resolve to Endpoint.UNKNOWN rather than
        // null.
        return id -> {
            StorageID sid = storage.storageID(id);
            return sid == null ? Endpoint.UNKNOWN : sid.endpoint();
        };
    }

    private static byte[] keyInfoKey(long nsId, String key) {
        // | 'K' | nsId | 'K' | key |
        return Bytes.toBinary('K', nsId, 'K', key);
    }

    private static byte[] blockKey(long nsId, long keyId, long offset) {
        // | 'B' | namespaceId | keyId | 'B' | offset |
        return Bytes.toBinary('B', nsId, keyId, 'B', offset);
    }

    private static byte[] minBlockKey(long nsId, long keyId) {
        return blockKey(nsId, keyId, 0L);
    }

    private static byte[] maxBlockKey(long nsId, long keyId) {
        return blockKey(nsId, keyId, Long.MAX_VALUE);
    }

    private static byte[] accessTimeIndexKey(long nsId, long accessTime, long keyId) {
        // | 'T' | nsId | accessTime | keyId |
        return Bytes.toBinary('T', nsId, accessTime, keyId);
    }

    private static byte[] minAccessTimeIndexKey(long nsId) {
        // Access time 0 and key id 0 give the lowest index key for the namespace, which marks the
        // inclusive low end of the reversed scan.
        return accessTimeIndexKey(nsId, 0L, 0L);
    }

    private static byte[] maxAccessTimeIndexKey(long nsId, long accessTime) {
        // Key id 0 places this key before every index entry that has the same access time, so the
        // exclusive start leaves out the entries at exactly that time.
        return accessTimeIndexKey(nsId, accessTime, 0L);
    }
}
