/*
 * Iterator of KeyValue rows returned by KVStore.scan, closeable through CloseableIterator.
 */
package io.proton.core.kv;

import io.proton.common.util.CloseableIterator;

public interface KVIter extends CloseableIterator<KeyValue> {
}
