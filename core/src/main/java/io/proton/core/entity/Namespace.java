/*
 * Describes one namespace by id, scheme and name. Its block size, replication and consistency are
 * read out of its configuration once, at construction. Identity for equals and hashCode rests on
 * the id, scheme and name alone.
 */
package io.proton.core.entity;

import io.proton.common.conf.Conf;
import io.proton.common.conf.NsConfKeys;
import io.proton.common.entity.MetaURI;
import io.proton.shaded.com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * A namespace, scheme://name, with the configuration it was created with. Its block size,
 * replication and consistency come from that configuration.
 */
public class Namespace {
    /**
     * Bounds in bytes: 1024 and 2^30, that is 1 GiB.
     */
    public static final long MIN_BLOCK_SIZE = 1024L;
    public static final long MAX_BLOCK_SIZE = 1L << 30;

    private final long id;
    private final String scheme;
    private final String name;
    private final Conf conf;
    private final long blockSize;
    private final int replication;
    private final Consistency consistency;

    /**
     * Reading the settings here makes a bad configuration fail when the namespace is built.
     * Consistency.valueOf throws IllegalArgumentException unless the value is exactly WEAK or
     * STRONG.
     */
    private Namespace(long id, String scheme, String name, Conf conf) {
        this.id = id;
        this.scheme = scheme;
        this.name = name;
        this.conf = conf;
        this.blockSize = conf.get(NsConfKeys.NS_BLOCK_SIZE);
        this.replication = conf.get(NsConfKeys.NS_BLOCK_REPLICATION);
        this.consistency = Consistency.valueOf(conf.get(NsConfKeys.NS_CONSISTENCY));
    }

    public static Namespace of(long id, String scheme, String name, Conf nsConf) {
        return new Namespace(id, scheme, name, nsConf);
    }

    public long id() {
        return id;
    }

    public String scheme() {
        return scheme;
    }

    public String name() {
        return name;
    }

    public Conf conf() {
        return conf;
    }

    public MetaURI uri() {
        return MetaURI.of(scheme, name, "/");
    }

    /**
     * Equals MetaURI.toNsKey() of every path in the namespace.
     */
    public String asKey() {
        return uri().toNsKey();
    }

    public long blockSize() {
        return blockSize;
    }

    public int replication() {
        return replication;
    }

    public Consistency consistency() {
        return consistency;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Namespace)) {
            return false;
        }
        Namespace that = (Namespace) o;
        // The configuration is left out, so two instances with the same id, scheme and name are
        // equal even when their settings differ. hashCode uses the same three fields to stay
        // consistent with this.
        return id == that.id && scheme.equals(that.scheme) && name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, scheme, name);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("scheme", scheme)
                .add("name", name)
                .add("blockSize", blockSize)
                .add("replication", replication)
                .add("consistency", consistency)
                .toString();
    }
}
