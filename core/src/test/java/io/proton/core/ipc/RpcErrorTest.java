/*
 * Runs a real NettyRpcServer whose KV service is a dynamic proxy that fails every call, each
 * failure wrapped in ServiceException: get fails with a MetaException and any other method with a
 * SessionTimeoutException. Through an RpcClient stub, it checks that
 * RpcClientUtils.retryableRpcCall surfaces the get failure as a FileNotFoundException after a
 * single attempt. That exception must keep the MetaException as its cause and the formatted
 * message. A plain put must throw ServiceException whose unwrapped cause is still a
 * SessionTimeoutException, so the remote exception type survives the trip.
 */
package io.proton.core.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import io.proton.common.conf.Conf;
import io.proton.common.object.exceptions.SessionTimeoutException;
import io.proton.common.util.Endpoint;
import io.proton.core.error.MetaCode;
import io.proton.core.error.MetaException;
import io.proton.core.ipc.client.RpcClient;
import io.proton.core.ipc.server.NettyRpcServer;
import io.proton.core.util.ErrorUtils;
import io.proton.core.util.RpcClientUtils;
import io.proton.shaded.com.google.protobuf.ServiceException;
import io.proton.shaded.proto.generated.KVServerProto.GetRequest;
import io.proton.shaded.proto.generated.KVServerProto.KVService;
import io.proton.shaded.proto.generated.KVServerProto.PutRequest;

import java.io.FileNotFoundException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RpcErrorTest {

    @Test
    public void remoteErrorsKeepTheirTypeAndAreNotRetried() throws Exception {
        KVService.BlockingInterface failing = (KVService.BlockingInterface) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {KVService.BlockingInterface.class}, (p, m, args) -> {
                // The argument holds a '%' and the later message check expects "/a%b not found"
                // exactly, so the text must not be formatted a second time along the way.
                throw new ServiceException(m.getName().equals("get")
                    ? new MetaException(MetaCode.NOT_EXISTS, "%s not found", "/a%b")
                    : new SessionTimeoutException("unknown id"));
            });
        // Port 0 takes any free port; server.address() then gives the real one to the client
        // endpoint.
        NettyRpcServer server = new NettyRpcServer(InetAddress.getLoopbackAddress(), 0, new Conf());
        server.registerService("kv", KVService.newReflectiveBlockingService(failing));
        server.start();
        try (RpcClient client = new RpcClient("kv", new Conf(), 1)) {
            KVService.BlockingInterface stub = KVService.newBlockingStub(
                client.createRpcChannel(Endpoint.of("127.0.0.1", server.address().getPort())));
            AtomicInteger attempts = new AtomicInteger();
            FileNotFoundException e = assertThrows(FileNotFoundException.class, () -> RpcClientUtils.retryableRpcCall(() -> {
                attempts.incrementAndGet();
                return stub.get(ProtonRpcController.DEFAULT, GetRequest.getDefaultInstance());
            }, 3));
            // Only one attempt is expected although 3 is passed, so the NOT_EXISTS error must not
            // be retried.
            assertEquals(1, attempts.get());
            assertEquals(MetaCode.NOT_EXISTS, ((MetaException) e.getCause()).code());
            assertEquals("/a%b not found", e.getMessage());

            ServiceException se = assertThrows(ServiceException.class,
                () -> stub.put(ProtonRpcController.DEFAULT, PutRequest.getDefaultInstance()));
            assertEquals(SessionTimeoutException.class, ErrorUtils.unwrapServiceException(se).getClass());
        } finally {
            server.stop();
        }
    }
}
