/*
 * Contract for a byte-array key-value store with column families, batch writes, range scans and
 * compare-and-set. Each default overload without a column family forwards to its cf-taking form
 * with DEFAULT_CF, and the start/stop scan forms build a Scan. Implementations therefore supply
 * only the abstract methods.
 */
package io.proton.core.kv;

import io.proton.common.conf.Conf;

import java.util.List;

import org.rocksdb.RocksDB;

public interface KVStore {
    /**
     * RocksDB's default column family name, used for every call that names no column family.
     */
    byte[] DEFAULT_CF = RocksDB.DEFAULT_COLUMN_FAMILY;

    void initialize(KVStoreOpts opts, Conf conf) throws KVException;

    default byte[] get(byte[] k) throws KVException {
        return get(DEFAULT_CF, k);
    }

    byte[] get(byte[] cf, byte[] k) throws KVException;

    List<byte[]> multiGet(List<byte[]> cfs, List<byte[]> keys) throws KVException;

    default void put(byte[] k, byte[] v) throws KVException {
        put(DEFAULT_CF, k, v);
    }

    void put(byte[] cf, byte[] k, byte[] v) throws KVException;

    void writeBatch(Batch batch) throws KVException;

    default void delete(byte[] k) throws KVException {
        delete(DEFAULT_CF, k);
    }

    void delete(byte[] cf, byte[] k) throws KVException;

    default KVIter scan(byte[] start, byte[] stop, boolean reversed) throws KVException {
        return scan(DEFAULT_CF, start, stop, reversed);
    }

    default KVIter scan(byte[] cf, byte[] start, byte[] stop, boolean reversed) throws KVException {
        // Uses Scan's defaults of an inclusive start and an exclusive stop. build throws
        // IllegalArgumentException if both keys are non-empty and out of order for the direction.
        return scan(cf, Scan.builder().startAt(start).stopAt(stop).reversed(reversed).build());
    }

    default KVIter scan(Scan scan) throws KVException {
        return scan(DEFAULT_CF, scan);
    }

    KVIter scan(byte[] cf, Scan scan) throws KVException;

    default boolean cas(byte[] k, byte[] expected, byte[] updated) throws KVException {
        return cas(DEFAULT_CF, k, expected, updated);
    }

    boolean cas(byte[] cf, byte[] k, byte[] expected, byte[] updated) throws KVException;

    void reset() throws KVException;

    void shutdown() throws KVException;
}
