package io.proton.core.meta.util;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;

import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The host a data server advertises to its peers, the master and clients. It is part of the
 * master identity, so it stays the same across restarts.
 */
public class DataServerHost {

    private DataServerHost() {}

    public static String host(Conf conf, InetAddress bindAddr) {
        String host = conf.get(ConfKeys.DATA_SERVER_HOST);
        if (!host.isEmpty()) {
            return host;
        }
        if (!bindAddr.isAnyLocalAddress()) {
            return bindAddr.getHostAddress();
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            throw new UncheckedIOException(e);
        }
    }
}
