package io.proton.core.meta.server;

import io.proton.shaded.com.google.protobuf.BlockingService;

import java.io.Closeable;

/**
 * A service the meta server registers on its RPC server under name(). The meta server closes it
 * after the RPC server stops.
 */
public interface MetaService extends Closeable {

    String name();

    BlockingService blockingService();
}
