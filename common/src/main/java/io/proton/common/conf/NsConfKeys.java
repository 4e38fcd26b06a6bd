package io.proton.common.conf;

import static io.proton.common.conf.ConfKey.intKey;
import static io.proton.common.conf.ConfKey.stringKey;

/**
 * Keys read from a namespace's configuration.
 */
public final class NsConfKeys {

    private NsConfKeys() {
    }

    public static final ConfKey<Integer> NS_BLOCK_SIZE = intKey("proton.ns.block.size", 64 << 20);
    public static final ConfKey<Integer> NS_BLOCK_REPLICATION = intKey("proton.ns.block.replication", 1);
    /** Name of an {@code io.proton.common.object.ChecksumType} constant. */
    public static final ConfKey<String> NS_CHECKSUM_TYPE = stringKey("proton.ns.checksum.type", "CRC32C");
    /** Bytes covered by one checksum. */
    public static final ConfKey<Integer> NS_CHUNK_SIZE = intKey("proton.ns.chunk.size", 4096);
    /** Name of an {@code io.proton.core.entity.Consistency} constant. */
    public static final ConfKey<String> NS_CONSISTENCY = stringKey("proton.ns.consistency", "WEAK");
}
