package io.proton.core.ipc.server;

import io.proton.shaded.com.google.protobuf.BlockingService;

/**
 * Serves registered services by name. Services are registered before start.
 */
public interface RpcServer {

    void registerService(String name, BlockingService service);

    void start();
}
