/*
 * Keeps a namespaced file tree in a key-value store. Directory entries map a parent inode and a
 * name to a child inode, inode records hold each node's details, and block records hold a file's
 * blocks keyed by offset. Most operations first check the running flag, which initialize sets and
 * shutdown clears, then resolve the namespace, read the records they need and write their changes
 * with one put or one batch. Directories are committed as soon as they are created. A file made by
 * createINode stays uncommitted, with no entry in its parent, while createBlock adds its blocks,
 * until complete commits it or abort drops it. Lookups, open, block reads and listings only serve
 * committed inodes.
 */
package io.proton.core.meta.store;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.Bytes;
import io.proton.common.util.CloseableIterable;
import io.proton.common.util.CloseableIterator;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Endpoint;
import io.proton.common.util.LazyReloadIter;
import io.proton.common.util.Reload;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;
import io.proton.core.entity.Namespace;
import io.proton.core.error.MetaException;
import io.proton.core.kv.Batch;
import io.proton.core.kv.IdGenerator;
import io.proton.core.kv.KVIter;
import io.proton.core.kv.KVStore;
import io.proton.core.kv.KVStoreIdGenerator;
import io.proton.core.kv.KeyValue;
import io.proton.core.kv.Scan;
import io.proton.core.meta.server.StorageID;
import io.proton.core.meta.util.BlockUtil;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static io.proton.core.error.MetaCode.ALREADY_EXISTS;
import static io.proton.core.error.MetaCode.CANNOT_RENAME;
import static io.proton.core.error.MetaCode.DIR_NOT_EMPTY;
import static io.proton.core.error.MetaCode.NOT_DIR;
import static io.proton.core.error.MetaCode.NOT_EXISTS;
import static io.proton.core.error.MetaCode.NOT_FILE;
import static io.proton.core.error.MetaCode.PARENT_NOT_DIR;
import static io.proton.core.error.MetaCode.WRONG_COMMIT_STATE;

/**
 * Inode store based on KV store.
 * INode table key format [Pattern]:
 * key                                       | value
 * --------------------------------------------------------------------
 * E [:ns:] [:parentIno:] E $inodeName       | $entry (inode type and inode id)
 * I [:ns:] $inode I                         | $inodeInfo
 * where
 * $inodeInfo = var byte
 * `E EntryInfo` will be used for recording inode entries for a directory inode.
 * it's unique for an dir entry, used for fast finding an inode with $inodeName.
 * `F` only serves as the upper bound when scanning the entries of a directory.
 * `I INodeInfo` will store the details of a inode.
 * --------------------------------------------------------------------
 * B [:ns:] [:inode:] B $offset              | $blkInfo
 * where
 * $blkInfo = var byte
 * `B BlockInfo` will be used for scanning blocks of a $inode.
 * it's ordered by the offset of a block, easy and fast to scan and split.
 */
public class KVInodeStore implements InodeStore {
    private static final Logger LOG = LoggerFactory.getLogger(KVInodeStore.class);

    /**
     * The two names label the inode and block id generators in initialize. Their byte forms are
     * passed as the first argument of every store call, which keeps inode and entry records apart
     * from block records.
     */
    public static final String INODE_NAME = "inode";
    public static final String BLOCK_NAME = "block";
    public static final byte[] INODE_CF = Bytes.toBytes(INODE_NAME);
    public static final byte[] BLOCK_CF = Bytes.toBytes(BLOCK_NAME);

    /**
     * True iff service is running.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);

    /**
     * Collaborators passed in by the constructor: the key-value store holding all records, the
     * namespace store that most operations consult through accessNs, and the storage id store used
     * to turn stored storage ids back into endpoints when block records are unpacked.
     */
    private final KVStore kvStore;
    private final KVNamespaceStore nsStore;
    private final KVStorageIdStore storageStore;
    /**
     * Set by initialize and read only by listDir, for its batch size. The id generators are also
     * created in initialize and stay null before it, which reset guards against.
     */
    private Conf conf;
    private IdGenerator inodeGenerator;
    private IdGenerator blockGenerator;

    /**
     * Only stores its collaborators; the store refuses work until initialize has run.
     */
    public KVInodeStore(KVStore kvStore, KVNamespaceStore nsStore, KVStorageIdStore storageStore) {
        this.kvStore = kvStore;
        this.nsStore = nsStore;
        this.storageStore = storageStore;
    }

    /**
     * Must run before any other operation. It creates the inode and block id generators over the
     * same key-value store and only then marks the store as running, which checkState requires.
     */
    @Override
    public void initialize(Conf conf) throws MetaException {
        this.conf = conf;
        this.inodeGenerator = new KVStoreIdGenerator(kvStore, INODE_NAME, 2);
        this.blockGenerator = new KVStoreIdGenerator(kvStore, BLOCK_NAME, BlockUtil.INIT_BLOCK_ID);
        this.isRunning.set(true);
    }

    /**
     * Creates a directory or file inode under an existing directory parent. A directory comes out
     * committed and gets its parent entry in the same batch. A file comes out uncommitted with
     * only its inode record, so name lookups and listings miss it until complete writes the entry.
     * The new inode has length zero, and both timestamps come from one clock read.
     */
    @Override
    public INodeInfo createINode(Context ctx, long nsId, long parentId, String name,
                                 INodeType type, int mode, byte[] checksum) throws MetaException {
        checkState();
        Namespace ns = nsStore.accessNs(nsId);
        LOG.debug("Start create inode, nsId: {}, parent: {}, name: {}, type: {}, mode: {}.",
                nsId, parentId, name, type, mode);
        checkCreateInodeConditions(parentId, name, type, checksum, ns);
        long curTs = System.currentTimeMillis();
        INodeInfo inode = INodeInfo.builder()
                .inode(inodeGenerator.nextId())
                .parentInode(parentId)
                .name(name)
                .inodeType(type)
                .inodeState(createINodeState(type))
                .mode(mode)
                .group(ctx.group())
                .owner(ctx.owner())
                .length(0)
                .accessTime(curTs)
                .modifiedTime(curTs)
                .checksum(checksum)
                .build();
        Batch batch = Batch.create().put(INODE_CF, inodeKey(nsId, inode.inode()), PackUtil.packInode(inode));
        // Only committed inodes get an entry here. For a file, complete writes the entry later,
        // keyed by the parent and name stored on this inode.
        if (inode.inodeState() == INodeState.COMMITTED) {
            batch.put(INODE_CF, entryKey(nsId, parentId, name), PackUtil.packEntry(type, inode.inode()));
        }
        kvStore.writeBatch(batch);
        LOG.debug("Create inode succeed, nsId: {}, parent: {}, name: {}, type: {}, mode: {}.",
                nsId, parentId, name, type, mode);
        return inode;
    }

    /**
     * Creates a committed file in one step, writing the inode, its parent entry and all its blocks
     * in one batch, so there is no uncommitted phase. The blocks' numBytes must add up to length;
     * for example, blocks of 4, 4 and 2 bytes fit a length of 10.
     */
    @Override
    public INodeInfo createFile(Context ctx, long nsId, long parent, String name,
                                int mode, byte[] checksum,
                                long length, List<BlockInfo> blocks) throws MetaException {
        checkState();
        Namespace ns = nsStore.accessNs(nsId);
        LOG.debug("Start create file, nsId: {}, parent: {}, name: {}, mode: {}, length: {}.",
                nsId, parent, name, mode, length);
        checkCreateInodeConditions(parent, name, INodeType.FILE, checksum, ns);
        checkBlockTotalNumBytes(length, blocks);

        long curTs = System.currentTimeMillis();
        INodeInfo inode = INodeInfo.builder()
                .inode(inodeGenerator.nextId())
                .parentInode(parent)
                .name(name)
                .inodeType(INodeType.FILE)
                .inodeState(INodeState.COMMITTED)
                .mode(mode)
                .group(ctx.group())
                .owner(ctx.owner())
                .length(length)
                .accessTime(curTs)
                .modifiedTime(curTs)
                .checksum(checksum)
                .build();
        // If a file entry with this name already exists, checkCreateInodeConditions lets it
        // through, and this put replaces it with an entry pointing to the new inode.
        Batch batch = Batch.create()
                .put(INODE_CF, inodeKey(nsId, inode.inode()), PackUtil.packInode(inode))
                .put(INODE_CF, entryKey(nsId, parent, name), PackUtil.packEntry(INodeType.FILE, inode.inode()));
        // Any block id passed in is replaced by a fresh one from the block generator. The key is
        // built from the block's offset, so blocks that share an offset share a key.
        for (BlockInfo block : blocks) {
            BlockInfo blockInfo = BlockInfo.builder()
                    .copy(block)
                    .blockId(blockGenerator.nextId())
                    .build();
            byte[] blockKey = blockKey(nsId, inode.inode(), blockInfo.offset());
            batch.put(BLOCK_CF, blockKey, PackUtil.packBlock(blockInfo));
        }
        kvStore.writeBatch(batch);
        LOG.debug("Creating file succeed, nsId: {}, parent: {}, name: {}, mode: {}, length: {}.",
                nsId, parent, name, mode, length);
        return inode;
    }

    /**
     * Replaces the mode, checksum, length and whole block list of a committed inode. The running
     * check happens inside accessInode, after the block-list precondition, so a null block list
     * fails with IllegalStateException before the store is read.
     */
    @Override
    public INodeInfo updateFile(Context ctx, long nsId, long inodeId, int mode, byte[] checksum,
                                long length, List<BlockInfo> blocks, boolean preserveBlockId) throws MetaException {
        // With preserveBlockId, the incoming ids are kept and must pass BlockUtil.validBlocks;
        // otherwise they are ignored and regenerated below.
        Preconditions.checkState(blocks != null && (!preserveBlockId || BlockUtil.validBlocks(blocks)), "Blocks have invalid id.");

        INodeInfo inode = accessInode(ctx, nsId, inodeId);
        checkBlockTotalNumBytes(length, blocks);

        INodeInfo newInode = INodeInfo.builder()
                .copy(inode)
                .mode(mode)
                .checksum(checksum)
                .length(length)
                .build();

        Batch batch = Batch.create()
                .put(INODE_CF, inodeKey(nsId, newInode.inode()), PackUtil.packInode(newInode));

        // All block records of the inode are cleared in the same batch before the new ones are
        // added, so blocks at offsets missing from the new list do not survive.
        batch.deleteRange(BLOCK_CF, minBlockKey(nsId, inodeId), maxBlockKey(nsId, inodeId));

        for (BlockInfo block : blocks) {
            long blockId = preserveBlockId ? block.blockId() : blockGenerator.nextId();
            BlockInfo blockInfo = BlockInfo.builder()
                    .copy(block)
                    .blockId(blockId)
                    .build();
            byte[] blockKey = blockKey(nsId, inode.inode(), blockInfo.offset());
            batch.put(BLOCK_CF, blockKey, PackUtil.packBlock(blockInfo));
        }
        kvStore.writeBatch(batch);
        LOG.debug("Updating file succeed, nsId: {}, inodeId: {}, name: {}, mode: {}, length: {}.",
                nsId, inodeId, newInode.name(), mode, length);
        return newInode;
    }

    /**
     * Looks up a child by parent and name through its entry, then loads the inode the entry points
     * to. An entry whose inode is not committed is reported as NOT_EXISTS, the same as a missing
     * entry.
     */
    @Override
    public INodeInfo accessInode(Context ctx, long nsId, long parent, String name) throws MetaException {
        checkState();
        Namespace ns = nsStore.accessNs(nsId);
        byte[] data = kvStore.get(INODE_CF, entryKey(nsId, parent, name));
        if (data == null) {
            throw new MetaException(NOT_EXISTS, "INode does not exist, parent: %d, name: %s, nsId: %s.", parent, name, nsId);
        }
        Entry entry = PackUtil.unpackEntry(data);
        // checkAndGetInode raises NOT_EXISTS if the entry points to an inode record that is gone.
        INodeInfo inode = checkAndGetInode(ns, entry.inode());
        if (inode.inodeState() != INodeState.COMMITTED) {
            throw new MetaException(NOT_EXISTS, "INode does not exist, parent: %s, name: %s, nsId: %s.",
                    parent, name, nsId);
        }
        return inode;
    }

    /**
     * Looks up an inode by id. Unlike the name lookup it needs no entry, but it still hides
     * uncommitted inodes behind NOT_EXISTS.
     */
    @Override
    public INodeInfo accessInode(Context ctx, long nsId, long inode) throws MetaException {
        checkState();
        Namespace ns = nsStore.accessNs(nsId);
        INodeInfo inodeInfo = checkAndGetInode(ns, inode);
        if (inodeInfo.inodeState() != INodeState.COMMITTED) {
            throw new MetaException(NOT_EXISTS, "Inode does not exist, inode: %s, nsId: %s.",
                    inode, nsId);
        }
        return inodeInfo;
    }

    /**
     * Lists the committed children of a committed directory in entry key order, starting after
     * marker. Nothing is scanned here: each call to iterator opens its own scan and registers it,
     * so that close shuts every scan opened through this iterable.
     */
    @Override
    public CloseableIterable<INodeInfo> listDir(Context ctx, long nsId, long parent, String marker) throws MetaException {
        checkState();
        Namespace ns = nsStore.accessNs(nsId);
        INodeInfo pInode = checkAndGetInode(ns, parent);
        if (!pInode.isDir()) {
            throw new MetaException(NOT_DIR, "INode is not a directory, inode: %s, nsId: %s.",
                    pInode, nsId);
        }
        // Directories are committed when created, so a directory in another state breaks an
        // invariant and fails with IllegalStateException instead of a MetaException.
        Preconditions.checkState(pInode.inodeState() == INodeState.COMMITTED,
                "Directory inode must be committed, inode: %s, nsId: %s.", pInode, nsId);
        // Read once here and shared by every iterator; it caps how many inodes one reload fetches.
        int batchSize = conf.get(ConfKeys.LIST_DIR_BATCH_SIZE);
        return new CloseableIterable<INodeInfo>() {
            private final List<KVIter> iters = new ArrayList<>();

            @Override
            public void close() {
                for (KVIter iter : iters) {
                    CommonUtils.runQuietly(iter::close);
                }
            }

            @Override
            public Iterator<INodeInfo> iterator() {
                List<byte[]> keys = Lists.newArrayListWithCapacity(batchSize);
                // The start key is exclusive, so the entry named marker itself is skipped and a
                // listing can resume after the last name returned.
                KVIter iter =
                        kvStore.scan(
                                INODE_CF,
                                Scan.builder()
                                        .startAt(entryKey(nsId, parent, marker), false)
                                        .stopAt(maxEntryKey(nsId, parent))
                                        .build()
                        );
                iters.add(iter);
                // Each reload reads up to batchSize entries, turns them into inode keys and
                // fetches them with one multiGet; the keys list is reused between reloads. It
                // returns whether the scan is exhausted. With batchSize 100 and 250 entries, the
                // reloads read 100, 100 and 50 entries and report true on the third.
                Reload<INodeInfo> reload = (buf) -> {
                    if (!iter.hasNext()) {
                        return true;
                    }
                    keys.clear();
                    while (iter.hasNext() && keys.size() < batchSize) {
                        keys.add(inodeKey(nsId, PackUtil.unpackEntry(iter.next().val()).inode()));
                    }
                    if (!keys.isEmpty()) {
                        // nCopies builds a column list parallel to keys, because multiGet takes
                        // one column per key.
                        List<byte[]> inodeBytes = kvStore.multiGet(Collections.nCopies(keys.size(), INODE_CF), keys);
                        for (byte[] data : inodeBytes) {
                            INodeInfo inodeInfo = PackUtil.unpackInode(data);
                            // Uncommitted inodes are dropped, so a reload can add fewer than
                            // batchSize inodes.
                            if (INodeState.COMMITTED == inodeInfo.inodeState()) {
                                buf.add(inodeInfo);
                            }
                        }
                    }
                    return !iter.hasNext();
                };
                return new LazyReloadIter<>(reload);
            }
        };
    }

    /**
     * Adds one block to an uncommitted file at the given offset with a fresh id, and refuses an
     * offset that already holds a block. It is a single put, not a batch, and leaves the inode
     * record unchanged; only complete sets the final length.
     */
    @Override
    public BlockInfo createBlock(Context ctx, long nsId, long inode, long offset,
                                 int numBytes, BlockLocation[] locations) throws MetaException {
        checkState();
        Preconditions.checkArgument(offset >= 0, "Offset should not be a negative number, offset: %s.", offset);
        Preconditions.checkArgument(numBytes > 0, "NumBytes should be a positive number, numBytes: %s.", numBytes);
        Preconditions.checkArgument(locations != null && locations.length > 0, "locations is empty.");
        Namespace ns = nsStore.accessNs(nsId);
        LOG.debug("Start creating block, nsId: {}, inode: {}, offset: {}, numBytes: {}.",
                nsId, inode, offset, numBytes);
        INodeInfo node = checkAndGetInode(ns, inode);
        checkFileInodeState(nsId, node, INodeState.UNCOMMITTED);
        byte[] blockKey = blockKey(nsId, inode, offset);
        byte[] blockData = kvStore.get(BLOCK_CF, blockKey);
        if (blockData != null) {
            // The existing block is decoded only to describe it in the error.
            BlockInfo oldBlock = PackUtil.unpackBlock(blockData, queryEndpoint(storageStore));
            throw new MetaException(ALREADY_EXISTS, "Block already exists, block: %s, nsId: %s.", oldBlock, nsId);
        }
        BlockInfo block = BlockInfo.builder()
                .blockId(blockGenerator.nextId())
                .offset(offset)
                .numBytes(numBytes)
                .locations(locations)
                .build();

        kvStore.put(BLOCK_CF, blockKey, PackUtil.packBlock(block));
        LOG.debug("Create block succeed, nsId: {}, inode: {}, offset: {}, numBytes: {}.",
                nsId, inode, offset, numBytes);
        return block;
    }

    /**
     * Opens a committed file for reading and records the access by rewriting the inode with the
     * current access time. Directories fail with NOT_FILE before the state is looked at.
     */
    @Override
    public INodeInfo open(Context ctx, long nsId, long inode) throws MetaException {
        checkState();
        Namespace ns = nsStore.accessNs(nsId);
        INodeInfo node = checkAndGetInode(ns, inode);
        if (node.isDir()) {
            throw new MetaException(NOT_FILE, "Cannot open a dir, inode: %s, ns: %s." ,
                    inode, nsId);
        }
        if (node.inodeState() != INodeState.COMMITTED) {
            throw new MetaException(NOT_EXISTS, "Inode does not exist, inode: %s, ns: %s."
                    , inode, nsId);
        }
        // Update last access time for a read operation
        INodeInfo newNode = INodeInfo.builder()
                .copy(node)
                .accessTime(System.currentTimeMillis())
                .build();
        kvStore.put(INODE_CF, inodeKey(nsId, inode), PackUtil.packInode(newNode));
        return newNode;
    }

    /**
     * Returns, as a list, the blocks covering the byte range from offset up to offset plus length
     * of a committed file.
     */
    @Override
    public Iterable<BlockInfo> accessBlocks(Context ctx, long nsId, long inode, long offset, long length) throws MetaException {
        checkState();
        Preconditions.checkArgument(offset >= 0, "Offset should not be a negative number, offset: %s.", offset);
        Preconditions.checkArgument(length >= 0, "Length should not be a negative number, offset: %s.", length);
        Namespace ns = nsStore.accessNs(nsId);
        // A zero length returns before the inode is loaded, so no existence or state check is made
        // for it.
        if (length == 0) {
            return Collections.emptyList();
        }
        INodeInfo node = checkAndGetInode(ns, inode);
        checkFileInodeState(nsId, node, INodeState.COMMITTED);
        long blockSize = ns.blockSize();
        // The start is rounded down to a block boundary so that the block holding offset is
        // included. With block size 100, offset 250 and length 120, the scan runs from offset 200
        // inclusive to 370 exclusive and returns the blocks at 200 and 300.
        long startOffset = offset - offset % blockSize;
        long endOffset = offset + length;
        Scan scan = Scan.builder()
                .startAt(blockKey(nsId, inode, startOffset), true)
                .stopAt(blockKey(nsId, inode, endOffset), false)
                .reversed(false)
                .build();
        // The results are copied into a list inside the try block because the scan is closed when
        // the block ends.
        try (CloseableIterator<KeyValue> it = kvStore.scan(BLOCK_CF, scan)) {
            return it
                    .transform(kv -> PackUtil.unpackBlock(kv.val(), queryEndpoint(storageStore)))
                    .toList();
        }
    }

    /**
     * Commits an uncommitted file at its final length. It trims the last block to that length,
     * then writes the committed inode and its parent entry in one batch, which makes the file
     * visible to name lookups and listings. The parent inode must still exist.
     */
    @Override
    public INodeInfo complete(Context ctx, long nsId, long inode, long length) throws MetaException {
        checkState();
        Preconditions.checkArgument(length >= 0, "Length should not be a negative number, length: %s.", length);
        Namespace ns = nsStore.accessNs(nsId);
        LOG.debug("Start completing file, nsId: {}, inode: {}, length: {}.",
                nsId, inode, length);
        INodeInfo node = checkAndGetInode(ns, inode);
        checkFileInodeState(nsId, node, INodeState.UNCOMMITTED);
        // Only the parent's record is checked; the entry below is keyed by the parent and name
        // stored on the inode.
        byte[] data = kvStore.get(INODE_CF, inodeKey(nsId, node.parentInode()));
        if (data == null) {
            throw new MetaException(NOT_EXISTS, "Parent inode does not exist, inode: %d, nsId: %s.",
                    inode, nsId);
        }
        Batch batch = Batch.create();
        long blockSize = ns.blockSize();
        // Block keys are ordered by offset, so a reversed scan from the key at length down to the
        // inode's lowest block key meets the last block first. With block size 100 and length 250,
        // it finds the block at offset 200 and sets its numBytes to 250 % 100 = 50. A length that
        // is a multiple of the block size leaves the blocks as they are.
        if (length % blockSize != 0) {
            // The last block's numBytes is less than its block size,
            // it needs to update the last block info firstly.
            try (KVIter iter = kvStore.scan(BLOCK_CF, blockKey(nsId, inode, length), minBlockKey(nsId, inode), true)) {
                if (iter.hasNext()) {
                    KeyValue kv = iter.next();
                    BlockInfo newLastBlock =
                            BlockInfo.builder()
                                    .copy(PackUtil.unpackBlock(kv.val(), queryEndpoint(storageStore)))
                                    .numBytes((int) (length % blockSize))
                                    .build();
                    batch.put(BLOCK_CF, kv.key(), PackUtil.packBlock(newLastBlock));
                } else {
                    // A missing last block only logs a warning; the file is still committed.
                    LOG.warn("Cannot find the last block key which less than {}, " +
                            "there might some blocks of inode {} missed.", blockKey(nsId, inode, length), inode);
                }
            }
        }

        long curTs = System.currentTimeMillis();
        INodeInfo newNode = INodeInfo.builder()
                .copy(node)
                .length(length)
                .inodeState(INodeState.COMMITTED)
                .accessTime(curTs)
                .modifiedTime(curTs)
                .build();
        // The entry is written only now, so the name becomes visible in the same batch that makes
        // the inode committed.
        batch.put(INODE_CF, inodeKey(nsId, inode), PackUtil.packInode(newNode))
                .put(INODE_CF, entryKey(nsId, newNode.parentInode(), newNode.name()), PackUtil.packEntry(INodeType.FILE, inode));
        kvStore.writeBatch(batch);
        LOG.debug("Completing file succeed, nsId: {}, inode: {}, length: {}.", nsId, inode, length);
        return newNode;
    }

    /**
     * Discards an uncommitted file by deleting its block records and inode record in one batch.
     * createINode writes no entry for an uncommitted file, so there is none to delete.
     */
    @Override
    public void abort(Context ctx, long nsId, long inode) throws MetaException {
        checkState();
        Namespace ns = nsStore.accessNs(nsId);
        LOG.debug("Start aborting inode, nsId: {}, inode: {}.", nsId, inode);
        INodeInfo node = checkAndGetInode(ns, inode);
        checkFileInodeState(nsId, node, INodeState.UNCOMMITTED);
        kvStore.writeBatch(Batch.create()
                .deleteRange(BLOCK_CF, minBlockKey(nsId, node.inode()), maxBlockKey(nsId, node.inode()))
                .delete(INODE_CF, inodeKey(nsId, node.inode())));
        LOG.debug("Aborting inode succeed, nsId: {}, inode: {}.", nsId, inode);
    }

    /**
     * Removes an empty directory and its entry in its parent. A missing inode is ignored without
     * error. The root is refused with IllegalArgumentException, a non-directory fails with
     * NOT_DIR, and a directory with any entry fails with DIR_NOT_EMPTY.
     */
    @Override
    public void removeDir(Context ctx, long nsId, long inode) throws MetaException {
        checkState();
        nsStore.accessNs(nsId);
        LOG.debug("Start removing dir, nsId: {}, inode: {}.", nsId, inode);
        Preconditions.checkArgument(inode != ROOT_INODE, "Cannot remove root dir %s, nsId: %s.", inode, nsId);
        byte[] inodeKey = inodeKey(nsId, inode);
        byte[] data = kvStore.get(INODE_CF, inodeKey);
        if (data != null) {
            INodeInfo dir = PackUtil.unpackInode(data);
            if (!dir.isDir()) {
                throw new MetaException(NOT_DIR, "Inode is not a directory, inode: %s nsId: %s.", dir.inode(), nsId);
            }
            // Any entry under the directory counts. Uncommitted files have no entry, so they do
            // not block the removal.
            try (KVIter iter = kvStore.scan(INODE_CF, minEntryKey(nsId, inode), maxEntryKey(nsId, inode), false)) {
                if (iter.hasNext()) {
                    throw new MetaException(DIR_NOT_EMPTY, "Directory is not empty, dir: %s, nsId: %s.", dir, nsId);
                }
            }
            Batch batch = Batch.create()
                    .delete(INODE_CF, entryKey(nsId, dir.parentInode(), dir.name()))
                    .delete(INODE_CF, inodeKey);
            kvStore.writeBatch(batch);
            LOG.debug("Remove dir succeed, nsId: {}, inode: {}.", nsId, inode);
        }
    }

    /**
     * Removes a committed file with its blocks, its entry and its inode record in one batch. A
     * missing or uncommitted inode is left as it is without an error, and the success message is
     * logged either way.
     */
    @Override
    public void removeFile(Context ctx, long nsId, long inode) throws MetaException {
        checkState();
        nsStore.accessNs(nsId);
        LOG.debug("Start removing file, nsId: {}, inode: {}.", nsId, inode);
        byte[] data = kvStore.get(INODE_CF, inodeKey(nsId, inode));
        if (data != null) {
            INodeInfo node = PackUtil.unpackInode(data);
            if (node.inodeState() == INodeState.COMMITTED) {
                if (!node.isFile()) {
                    throw new MetaException(NOT_FILE, "INode is not a file, inode: %s, nsId: %s."
                            , node.inode(), nsId);
                }
                kvStore.writeBatch(Batch.create()
                        .deleteRange(BLOCK_CF, minBlockKey(nsId, node.inode()), maxBlockKey(nsId, node.inode()))
                        .delete(INODE_CF, entryKey(nsId, node.parentInode(), node.name()))
                        .delete(INODE_CF, inodeKey(nsId, node.inode())));
            }
        }
        LOG.debug("Removing file succeed, nsId: {}, inode: {}.", nsId, inode);
    }

    /**
     * Moves an inode under another directory or gives it a new name, rewriting the inode record
     * and swapping the old entry for the new one in one batch. The root and uncommitted inodes
     * cannot be renamed. An existing destination name is refused rather than replaced, which
     * includes renaming an inode onto its current name.
     */
    @Override
    public void rename(Context ctx, long nsId, long srcInode, long dstParentInode, String dstName) throws MetaException {
        checkState();
        Namespace ns = nsStore.accessNs(nsId);
        LOG.debug("Start renaming inode, nsId: {}, srcInode: {}, destParentInode: {}, destName: {}.",
                nsId, srcInode, dstParentInode, dstName);
        if (srcInode == ROOT_INODE) {
            throw new MetaException(CANNOT_RENAME, "Cannot rename root inode, nsId: %s.", nsId);
        }
        INodeInfo oldNode = checkAndGetInode(ns, srcInode);
        if (oldNode.inodeState() == INodeState.UNCOMMITTED) {
            throw new MetaException(CANNOT_RENAME, "Cannot rename an uncommitted inode, inode: %s, nsId: %s."
                    , srcInode, nsId);
        }
        INodeInfo newParentNode = checkAndGetInode(ns, dstParentInode);
        if (!newParentNode.isDir()) {
            throw new MetaException(CANNOT_RENAME, "The dest parent inode should be a dir, inode: %s nsId: %s.",
                    dstParentInode, nsId);
        }
        // Walks up from the new parent's parent until it reaches the root or the source.
        // Reaching the source means the destination lies inside the source's own subtree. Any
        // missing inode on the way raises NOT_EXISTS from checkAndGetInode.
        long ancestorId = newParentNode.parentInode();
        while (ancestorId != ROOT_INODE && ancestorId != srcInode) {
            ancestorId = checkAndGetInode(ns, ancestorId).parentInode();
        }
        // The walk starts at the new parent's parent, so the case where the new parent is the
        // source itself needs its own test. For example, with source 5 and new parent 9 whose
        // ancestors are 7 and then 5, the walk stops at 5 and the rename is refused.
        if (ancestorId != ROOT_INODE || dstParentInode == srcInode) {
            throw new MetaException(CANNOT_RENAME,
                    "Cannot rename source inode to a descendant inode," +
                            " source inode: %s, descendant inode: %s, nsId: %s.",
                    srcInode, dstParentInode, nsId);
        }
        // An existing entry of any type blocks the rename, so a rename never overwrites.
        byte[] data = kvStore.get(INODE_CF, entryKey(nsId, dstParentInode, dstName));
        if (data != null) {
            throw new MetaException(CANNOT_RENAME, "Destination path already exists, path: %s, nsId: %s.", dstName, nsId);
        }
        long curTm = System.currentTimeMillis();
        INodeInfo updatedNode =
                INodeInfo.builder().copy(oldNode)
                        .parentInode(dstParentInode)
                        .name(dstName)
                        .modifiedTime(curTm)
                        .accessTime(curTm)
                        .build();

        // The new entry keeps the inode type. A directory moves with its whole subtree, because
        // its children's entries are keyed by its inode id, which does not change.
        Batch batch = Batch.create()
                .put(INODE_CF, inodeKey(nsId, srcInode), PackUtil.packInode(updatedNode))
                .delete(INODE_CF, entryKey(nsId, oldNode.parentInode(), oldNode.name()))
                .put(INODE_CF, entryKey(nsId, dstParentInode, dstName), PackUtil.packEntry(oldNode.inodeType(), srcInode));
        kvStore.writeBatch(batch);
        LOG.debug("Rename inode succeed, nsId: {}, srcInode: {}, destParentInode: {}, destName: {}.",
                nsId, srcInode, dstParentInode, dstName);
    }

    /**
     * Only clears the running flag; later calls fail in checkState, while shutdown and reset still
     * work.
     */
    @Override
    public void shutdown() throws MetaException {
        isRunning.set(false);
    }

    /**
     * Resets both id generators and ignores failures; the null checks allow calling it before
     * initialize.
     */
    @Override
    public void reset() throws MetaException {
        if (inodeGenerator != null) {
            CommonUtils.runQuietly(() -> inodeGenerator.reset());
        }
        if (blockGenerator != null) {
            CommonUtils.runQuietly(() -> blockGenerator.reset());
        }
    }

    /**
     * Builds the lookup that block unpacking uses to turn each stored storage id into an endpoint.
     * An id the storage store does not know maps to Endpoint.UNKNOWN instead of null.
     */
    private static Function<Long, Endpoint> queryEndpoint(StorageStore storage) {
        return id -> {
            StorageID sid = storage.storageID(id);
            return sid == null ? Endpoint.UNKNOWN : sid.endpoint();
        };
    }

    /**
     * Checks that the checksum is set, that the parent exists and is a directory, and that the
     * name is free in it. An existing FILE entry is accepted when a FILE is being created. An
     * existing directory under the name fails the first type test, and an existing file fails the
     * second when a directory is being created.
     */
    private void checkCreateInodeConditions(long parentId,
                                            String name,
                                            INodeType type,
                                            byte[] checksum,
                                            Namespace ns) throws MetaException {
        Preconditions.checkNotNull(checksum, "Checksum cannot be null, name: %s, ns: %s.", name, ns.id());
        INodeInfo parentInode = checkAndGetInode(ns, parentId);
        if (!parentInode.isDir()) {
            throw new MetaException(PARENT_NOT_DIR, "Parent inode is not a directory, parent inode: %s, ns: %s.",
                    parentInode, ns.id());
        }
        byte[] data = kvStore.get(INODE_CF, entryKey(ns.id(), parentId, name));
        if (data != null) {
            Entry entry = PackUtil.unpackEntry(data);
            // Ignore if the file already exist, to make the creation idempotent.
            if (entry.type() != INodeType.FILE) {
                throw new MetaException(ALREADY_EXISTS, "Entry already exists, " +
                        "entry: %s parent: %s, name: %s, ns: %s.", entry, parentInode, name, ns.id());
            }
            // At this point the existing entry is a FILE, so this test only fails when the
            // requested type is not FILE.
            if (entry.type() != type) {
                throw new MetaException(ALREADY_EXISTS, "Entry already exists, " +
                        "the inode type is different with existed inode type, " +
                        "entry: %s parent: %s, name: %s, ns: %s, " +
                        "existed inode type: %s, inode type: %s.", entry, parentInode, name, ns.id(), entry.type(), type);
            }
        }
    }

    /**
     * Sums the numBytes of the given blocks and requires the total to equal length, so an empty
     * list only fits a length of zero.
     */
    private static void checkBlockTotalNumBytes(long length, List<BlockInfo> blocks) {
        long totalBytes = 0;
        for (BlockInfo blockInfo : blocks) {
            totalBytes += blockInfo.numBytes();
        }
        Preconditions.checkArgument(totalBytes == length, "The file length %s doesn't match with total assigned block bytes %s", length, totalBytes);
    }

    /**
     * Reads an inode record by id with no state check; callers decide how to treat uncommitted
     * inodes.
     */
    private INodeInfo checkAndGetInode(Namespace ns, long inode) throws MetaException {
        byte[] data = kvStore.get(INODE_CF, inodeKey(ns.id(), inode));
        if (data == null) {
            throw new MetaException(NOT_EXISTS, "Inode does not exist, inode: %d, nsId: %s.", inode, ns.id());
        }
        return PackUtil.unpackInode(data);
    }

    /**
     * Directories are committed at creation, while files start uncommitted and wait for complete.
     * Any other type is refused.
     */
    private static INodeState createINodeState(INodeType type) {
        switch (type) {
            case DIR:
                return INodeState.COMMITTED;
            case FILE:
                return INodeState.UNCOMMITTED;
            default:
                throw new IllegalStateException("Unknown inode type: " + type);
        }
    }

    /**
     * Requires a file in the expected state. A file that is still uncommitted when a committed one
     * is expected is reported as NOT_EXISTS, matching how lookups hide it. Any other mismatch,
     * such as completing or aborting a committed file, gives WRONG_COMMIT_STATE.
     */
    private static void checkFileInodeState(long nsId, INodeInfo node, INodeState expectedState) throws MetaException {
        if (!node.isFile()) {
            throw new MetaException(NOT_FILE, "INode is not a file, inode: %s, nsId: %s."
                    , node.inode(), nsId);
        }
        if (node.inodeState() != expectedState) {
            if (node.inodeState() == INodeState.UNCOMMITTED) {
                throw new MetaException(NOT_EXISTS, "Inode does not exist, inode: %d, nsId: %s."
                        , node.inode(), nsId);
            } else {
                throw new MetaException(WRONG_COMMIT_STATE, "INode status is not match," +
                        " expect: %s, actual: %s inode: %s, nsId: %s.", expectedState, node.inodeState(), node.inode(), nsId);
            }
        }
    }

    /**
     * Reached by every operation except shutdown and reset. It fails with IllegalStateException
     * before initialize and after shutdown.
     */
    private void checkState() {
        Preconditions.checkState(isRunning.get(), "KV metastore is not available");
    }

    /**
     * Tags that open each key kind and appear again after the ids; F is used only in
     * maxEntryKey(nsId, parentId).
     */
    private static final char I = 'I';
    private static final char E = 'E';
    private static final char F = 'F';
    private static final char B = 'B';

    /**
     * Inode key format:
     * I, nsId, inode id, I
     */
    public static byte[] inodeKey(long nsId, long inode) {
        return Bytes.toBinary(I, nsId, inode, I);
    }

    /**
     * Lower bound of a namespace's inode records, at inode id 0; maxInodeKey uses Long.MAX_VALUE.
     */
    public static byte[] minInodeKey(long nsId) {
        return inodeKey(nsId, 0);
    }

    public static byte[] maxInodeKey(long nsId) {
        return inodeKey(nsId, Long.MAX_VALUE);
    }

    /**
     * Dir Entry key format:
     * E, nsId, parent inode id, E, fileName
     */
    public static byte[] entryKey(long nsId, long parentId, String name) {
        // The name comes last, so all entries of one parent share the prefix built by
        // minEntryKey(nsId, parentId), and a lookup by name is a single get.
        return Bytes.toBinary(E, nsId, parentId, E, name);
    }

    /**
     * Namespace-wide entry bounds, with parent ids 0 and Long.MAX_VALUE; like the per-parent
     * bounds, they stop at the second tag and carry no name.
     */
    public static byte[] minEntryKey(long nsId) {
        return Bytes.toBinary(E, nsId, 0L, E);
    }

    public static byte[] maxEntryKey(long nsId) {
        return Bytes.toBinary(E, nsId, Long.MAX_VALUE, E);
    }

    public static byte[] minEntryKey(long nsId, long parentId) {
        return Bytes.toBinary(E, nsId, parentId, E);
    }

    /**
     * Same prefix as minEntryKey but ending in F instead of E, so every entry of the parent falls
     * between the two whatever its name; listDir and removeDir scan up to this key.
     */
    public static byte[] maxEntryKey(long nsId, long parentId) {
        return Bytes.toBinary(E, nsId, parentId, F);
    }

    /**
     * Block key format:
     * B, nsId, inode id, B, offset
     */
    private static byte[] blockKey(long ns, long inode, long offset) {
        // The offset comes last, which lets accessBlocks and complete scan a file's blocks by
        // offset range.
        return Bytes.toBinary(B, ns, inode, B, offset);
    }

    /**
     * A prefix with no offset, below every block key of the inode. Paired with maxBlockKey(nsId,
     * inode), it bounds the block deletes in updateFile, abort and removeFile; complete's reversed
     * scan stops at it.
     */
    private static byte[] minBlockKey(long nsId, long inode) {
        return Bytes.toBinary(B, nsId, inode, B);
    }

    /**
     * Namespace-wide block bounds, from inode 0 at offset 0 up to Long.MAX_VALUE for both.
     */
    public static byte[] minBlockKey(long nsId) {
        return blockKey(nsId, 0, 0);
    }

    public static byte[] maxBlockKey(long nsId) {
        return blockKey(nsId, Long.MAX_VALUE, Long.MAX_VALUE);
    }

    /**
     * Uses offset Long.MAX_VALUE as the upper end of one inode's blocks.
     */
    public static byte[] maxBlockKey(long nsId, long inode) {
        return blockKey(nsId, inode, Long.MAX_VALUE);
    }
}
