/*
 * A value type for host and port that equals and hashes by both fields and prints as host:port.
 */
package io.proton.common.util;

import io.proton.shaded.com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * A host and port; name() is "host:port", which of(String) parses back.
 */
public final class Endpoint {

    /**
     * A placeholder whose name() is "unknown:-1".
     */
    public static final Endpoint UNKNOWN = new Endpoint("unknown", -1);

    private final String host;
    private final int port;

    private Endpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static Endpoint of(String host, int port) {
        return new Endpoint(host, port);
    }

    /**
     * Parses "host:port"; malformed input throws IllegalArgumentException.
     */
    public static Endpoint of(String hostPort) {
        // lastIndexOf lets the host itself contain ':', so "::1:8080" gives host "::1" and port
        // 8080.
        int i = hostPort.lastIndexOf(':');
        // Rejects input with no colon (i = -1) and an empty host such as ":80" (i = 0).
        Preconditions.checkArgument(i > 0, "Invalid endpoint %s, expected host:port.", hostPort);
        // A missing or non-numeric port, as in "host:", throws NumberFormatException, a subclass
        // of IllegalArgumentException.
        return of(hostPort.substring(0, i), Integer.parseInt(hostPort.substring(i + 1)));
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }

    public String name() {
        return host + ":" + port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Endpoint)) {
            return false;
        }
        Endpoint that = (Endpoint) o;
        return port == that.port && host.equals(that.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port);
    }

    @Override
    public String toString() {
        return name();
    }
}
