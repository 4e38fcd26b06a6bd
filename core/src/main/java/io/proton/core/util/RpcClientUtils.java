package io.proton.core.util;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.Endpoint;
import io.proton.core.ipc.client.RpcClient;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.protobuf.ServiceException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RpcClientUtils {
    private static final Logger LOG = LoggerFactory.getLogger(RpcClientUtils.class);

    private static final long RETRY_BACKOFF_MS = 200;

    private RpcClientUtils() {
    }

    public interface RpcCall<T> {
        T call() throws ServiceException, IOException;
    }

    /**
     * Builds a stub on the first meta server address; the deployment has a single meta server.
     */
    public static <T> T createMetaStub(Conf conf, Function<Endpoint, T> stubFactory) {
        List<String> addresses = conf.get(ConfKeys.META_SERVER_ADDRESSES);
        Preconditions.checkArgument(!addresses.isEmpty(), "No meta server address in %s",
            ConfKeys.META_SERVER_ADDRESSES.key());
        return stubFactory.apply(Endpoint.of(addresses.get(0)));
    }

    /**
     * Runs call up to 1 + maxRetries times. Only transport failures are retried: rename, delete
     * and commit are not idempotent, so an error the server answered with is thrown at once.
     */
    public static <T> T retryableRpcCall(RpcCall<T> call, int maxRetries) throws IOException {
        for (int attempt = 0; ; attempt++) {
            try {
                return call.call();
            } catch (ServiceException e) {
                IOException error = ErrorUtils.unwrapServiceException(e);
                if (!(e.getCause() instanceof RpcClient.TransportException) || attempt >= maxRetries) {
                    throw error;
                }
                LOG.warn("RPC attempt {} of {} failed, retrying: {}", attempt + 1, maxRetries + 1,
                    error.getMessage());
            }
            try {
                Thread.sleep(RETRY_BACKOFF_MS * (attempt + 1));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted between RPC retries");
            }
        }
    }
}
