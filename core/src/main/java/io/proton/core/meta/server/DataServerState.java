package io.proton.core.meta.server;

/**
 * NEW until the first heartbeat, OK while heartbeats arrive, EXPIRED once they stop for longer
 * than the expiry timeout.
 */
public enum DataServerState {
    NEW,
    OK,
    EXPIRED
}
