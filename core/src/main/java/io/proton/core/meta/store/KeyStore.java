package io.proton.core.meta.store;

import io.proton.common.util.CloseableIterator;
import io.proton.core.entity.BlockInfo;
import io.proton.core.error.MetaCode;
import io.proton.core.error.MetaException;

import java.util.List;

/**
 * Stores key metadata and block lists, each scoped by namespace id and key name. FIRST_KEY_ID is
 * the lowest id KeyInfo.Builder accepts, so a key id below 1 never builds.
 */
public interface KeyStore extends Store {
    /**
     * The first id of key.
     */
    long FIRST_KEY_ID = 1;

    /**
     * The name of key.
     */
    String KEY_NAME = "key-info";

    /**
     * The name of key block.
     */
    String BLOCK_NAME = "key-block";

    /**
     * Access a key from meta store.
     *
     * @param ctx  access context.
     * @param nsId namespace id.
     * @param key  target key.
     * @return the access key info.
     * @throws MetaException if fail to access the target key.
     */
    KeyInfo accessKey(Context ctx, long nsId, String key) throws MetaException;

    /**
     * If target key does not exist, will return null; any other failure is thrown.
     *
     * @param ctx  access context.
     * @param nsId namespace id.
     * @param key  target key.
     * @return the access key info. null if target key does not exists.
     * @throws MetaException if fail to access the target key.
     */
    default KeyInfo accessKeyOrNull(Context ctx, long nsId, String key) throws MetaException {
        // Only a NOT_EXISTS failure becomes null. Any other MetaException code is rethrown
        // unchanged, so callers still see real failures.
        try {
            return accessKey(ctx, nsId, key);
        } catch (MetaException e) {
            if (e.code() == MetaCode.NOT_EXISTS) {
                return null;
            }

            throw e;
        }
    }

    /**
     * Access target key blocks from meta store.
     *
     * @param ctx    access context.
     * @param nsId   namespace id.
     * @param key    target key.
     * @param offset offset to start reading.
     * @param length number of bytes to read.
     * @return the blocks information data set.
     * @throws MetaException if fail to access the target key.
     */
    List<BlockInfo> accessBlocks(Context ctx, long nsId, String key, long offset, long length) throws MetaException;

    /**
     * Returns an iterator over keys selected by access time.
     *
     * @param ctx        access context.
     * @param nsId       namespace id.
     * @param accessTime the access time to select keys by.
     * @return the iterator over key names.
     * @throws MetaException if fail to access the target keys.
     */
    CloseableIterator<String> listKeysByAccessTime(Context ctx, long nsId, long accessTime)
            throws MetaException;

    /**
     * List all keys which start with the prefix.
     *
     * @param ctx      access context.
     * @param nsId     namespace id.
     * @param prefix   the key name prefix.
     * @return the iterator of key infomation.
     * @throws MetaException if fail to access the target keys.
     */
    CloseableIterator<KeyInfo> list(Context ctx, long nsId, String prefix)
            throws MetaException;

    /**
     * Create one key with given key blocks information.
     *
     * @param ctx      access context.
     * @param nsId     namespace id.
     * @param key      target key.
     * @param checksum the checksum of content.
     * @param blocks   the key blocks information.
     * @return the created key info.
     * @throws MetaException if fail to create the target key.
     */
    KeyInfo create(Context ctx, long nsId, String key, byte[] checksum, List<BlockInfo> blocks) throws MetaException;

    /**
     * Update access time of one key.
     *
     * @param ctx  access context.
     * @param nsId namespace id.
     * @param key  target key.
     * @return the updated key info.
     * @throws MetaException if fail to update the target key.
     */
    KeyInfo updateAccessTime(Context ctx, long nsId, String key) throws MetaException;

    /**
     * Update blocks information from given key.
     *
     * @param ctx      access context.
     * @param nsId     namespace id.
     * @param key      target key.
     * @param checksum the checksum of content.
     * @param blocks   the key blocks information.
     * @return the updated key info.
     * @throws MetaException if fail to update the target key.
     */
    default KeyInfo updateBlocks(Context ctx, long nsId, String key, byte[] checksum, List<BlockInfo> blocks)
            throws MetaException {
        // Delegates with preserveBlockId set to false, so every block gets a new id.
        return updateBlocks(ctx, nsId, key, checksum, blocks, false);
    }

    /**
     * Update blocks information from given key.
     *
     * @param ctx       access context.
     * @param nsId      namespace id.
     * @param key       target key.
     * @param checksum  the checksum of content.
     * @param blocks    the key blocks information.
     * @param preserveBlockId If true, keeps the given block ids instead of assigning new ones.
     * @return the updated key info.
     * @throws MetaException if fail to update the target key.
     */
    KeyInfo updateBlocks(Context ctx, long nsId, String key, byte[] checksum, List<BlockInfo> blocks, boolean preserveBlockId)
            throws MetaException;

    /**
     * Remove one key from meta store.
     *
     * @param ctx  access context.
     * @param nsId namespace id.
     * @param key  target key.
     * @throws MetaException if fail to remove the target key.
     */
    void remove(Context ctx, long nsId, String key) throws MetaException;

    /**
     * Rename one key in namespace.
     *
     * @param ctx  access context.
     * @param nsId namespace id.
     * @param key    target key.
     * @param newKey new key.
     * @throws MetaException if fail to rename the target key.
     */
    void rename(Context ctx, long nsId, String key, String newKey) throws MetaException;
}
