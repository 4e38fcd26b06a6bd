package io.proton.core.entity;

import io.proton.shaded.com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * A data server holding a replica of a block: its storage id and the address it serves blocks on.
 * Equal by value, so lists of locations can be searched with contains.
 */
public class BlockLocation {
    private final long id;
    private final String host;
    private final int port;

    public BlockLocation(long id, String host, int port) {
        this.id = id;
        this.host = host;
        this.port = port;
    }

    public long id() {
        return id;
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BlockLocation)) {
            return false;
        }
        BlockLocation that = (BlockLocation) o;
        return id == that.id && port == that.port && Objects.equals(host, that.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, host, port);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("host", host)
                .add("port", port)
                .toString();
    }
}
