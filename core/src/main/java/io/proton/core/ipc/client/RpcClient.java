/*
 * Runs blocking protobuf calls over Netty. A channel from createRpcChannel is bound to one
 * endpoint. Each call takes a fresh request id, finds or opens the endpoint's connection,
 * registers a pending future under that id, writes one frame and waits up to the call timeout. The
 * connection's handler completes the future when the matching answer arrives, and fails all
 * pending futures when the channel closes. The caller removes its entry on exit, so later answers
 * for that id are dropped.
 */
package io.proton.core.ipc.client;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.Endpoint;
import io.proton.core.error.DataCode;
import io.proton.core.error.MetaCode;
import io.proton.core.error.MetaException;
import io.proton.core.ipc.RpcFrame;
import io.proton.shaded.com.google.protobuf.BlockingRpcChannel;
import io.proton.shaded.com.google.protobuf.Descriptors.MethodDescriptor;
import io.proton.shaded.com.google.protobuf.Message;
import io.proton.shaded.com.google.protobuf.ServiceException;
import io.proton.shaded.io.netty.bootstrap.Bootstrap;
import io.proton.shaded.io.netty.buffer.ByteBuf;
import io.proton.shaded.io.netty.buffer.ByteBufInputStream;
import io.proton.shaded.io.netty.buffer.ByteBufOutputStream;
import io.proton.shaded.io.netty.channel.Channel;
import io.proton.shaded.io.netty.channel.ChannelFuture;
import io.proton.shaded.io.netty.channel.ChannelHandlerContext;
import io.proton.shaded.io.netty.channel.ChannelInitializer;
import io.proton.shaded.io.netty.channel.ChannelOption;
import io.proton.shaded.io.netty.channel.EventLoopGroup;
import io.proton.shaded.io.netty.channel.SimpleChannelInboundHandler;
import io.proton.shaded.io.netty.channel.nio.NioEventLoopGroup;
import io.proton.shaded.io.netty.channel.socket.SocketChannel;
import io.proton.shaded.io.netty.channel.socket.nio.NioSocketChannel;
import io.proton.shaded.io.netty.util.concurrent.DefaultThreadFactory;
import io.proton.shaded.proto.generated.BaseProto.RequestHeader;
import io.proton.shaded.proto.generated.BaseProto.ResponseHeader;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls one named service on any server that registers it, over one connection per endpoint.
 * Every failure reaches the caller as a ServiceException: a failure to reach the server or to get
 * its answer in time has a {@link TransportException} as cause; an error raised by the server
 * comes back as a MetaException with its code, as its own IOException type when that type has a
 * (String) constructor, or else as an IOException naming the remote class.
 */
public class RpcClient implements Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(RpcClient.class);

    private final String service;
    /**
     * Used both as the connect timeout and as the wait for each answer, so a call that must first
     * connect can take up to about twice this long.
     */
    private final long timeoutMs;
    private final EventLoopGroup group;
    private final Bootstrap bootstrap;
    /**
     * At most one entry per endpoint. A connection whose channel is no longer active is replaced
     * on the next call.
     */
    private final Map<Endpoint, Connection> connections = new ConcurrentHashMap<>();
    /**
     * Ids are unique within this client only and start at 1.
     */
    private final AtomicLong nextRequestId = new AtomicLong();

    public RpcClient(String service, Conf conf, int eventLoopThreads) {
        this.service = service;
        this.timeoutMs = conf.get(ConfKeys.RPC_CLIENT_CALL_TIMEOUT_MS);
        // Daemon threads: a client left open does not keep the JVM alive.
        this.group = new NioEventLoopGroup(eventLoopThreads,
            new DefaultThreadFactory("rpc-client-" + service, true));
        // The connect timeout option takes an int, so a call timeout above Integer.MAX_VALUE ms is
        // capped there.
        this.bootstrap = new Bootstrap()
            .group(group)
            .channel(NioSocketChannel.class)
            .option(ChannelOption.TCP_NODELAY, true)
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (int) Math.min(timeoutMs, Integer.MAX_VALUE))
            .handler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) {
                    // The frame decoder comes first, so the handler receives whole frames with the
                    // length field stripped. Each channel gets its own Connection, which is found
                    // later through the pipeline.
                    ch.pipeline().addLast(RpcFrame.decoder(), new Connection(ch));
                }
            });
    }

    public BlockingRpcChannel createRpcChannel(Endpoint endpoint) {
        return (method, controller, request, responsePrototype) ->
            call(endpoint, method, request, responsePrototype);
    }

    private Message call(Endpoint endpoint, MethodDescriptor method, Message request,
                         Message responsePrototype) throws ServiceException {
        String requestId = String.valueOf(nextRequestId.incrementAndGet());
        Connection connection = null;
        try {
            connection = connection(endpoint);
            CompletableFuture<Message> answer = connection.send(RequestHeader.newBuilder()
                .setRequestId(requestId)
                .setService(service)
                .setMethod(method.getName())
                .build(), request, responsePrototype);
            // The future completes with the parsed body, or fails from the send listener, the
            // answer handler or channelInactive.
            return answer.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // Unwraps the future's cause, so the caller sees the TransportException, MetaException
            // or IOException itself rather than the ExecutionException.
            throw new ServiceException(e.getCause());
        } catch (TimeoutException e) {
            throw new ServiceException(new TransportException(String.format(
                "No answer from %s to %s.%s within %d ms", endpoint.name(), service,
                method.getName(), timeoutMs), e));
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which get cleared, before turning the interruption into
            // an exception.
            Thread.currentThread().interrupt();
            throw new ServiceException(new InterruptedIOException("Interrupted calling " + endpoint.name()));
        } catch (IOException e) {
            throw new ServiceException(e);
        } finally {
            if (connection != null) {
                // The entry is removed on every exit, so a late answer or send failure for this id
                // finds nothing.
                connection.pending.remove(requestId);
            }
        }
    }

    /**
     * Synchronized on the client, so two concurrent first calls cannot open two connections to one
     * endpoint. This also means a connect in progress delays every other call on this client.
     */
    private synchronized Connection connection(Endpoint endpoint) throws IOException {
        Connection connection = connections.get(endpoint);
        if (connection != null && connection.channel.isActive()) {
            return connection;
        }
        // Blocks without reacting to interrupts and is bounded by the connect timeout set on the
        // bootstrap.
        ChannelFuture future = bootstrap.connect(endpoint.host(), endpoint.port()).awaitUninterruptibly();
        if (!future.isSuccess()) {
            throw new TransportException("Failed to connect to " + endpoint.name() + ": "
                + future.cause().getMessage(), future.cause());
        }
        // The handler instance that initChannel placed in this channel's pipeline.
        connection = future.channel().pipeline().get(Connection.class);
        connections.put(endpoint, connection);
        return connection;
    }

    @Override
    public void close() throws IOException {
        // Closing each channel fires channelInactive, which fails that channel's pending calls
        // with TransportException.
        connections.values().forEach(c -> c.channel.close());
        // No quiet period, and at most 5 seconds for the event loop threads to stop.
        group.shutdownGracefully(0, 5, TimeUnit.SECONDS).syncUninterruptibly();
    }

    /**
     * The server was not reached, the connection broke, or no answer came in time. Only these
     * failures may be retried: the server did not run the call, or it is unknown whether it did.
     */
    public static class TransportException extends IOException {
        public TransportException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private record Call(Message responsePrototype, CompletableFuture<Message> answer) {
    }

    private static class Connection extends SimpleChannelInboundHandler<ByteBuf> {
        private final Channel channel;
        /**
         * Calls written on this channel and not yet answered, keyed by request id.
         */
        private final Map<String, Call> pending = new ConcurrentHashMap<>();

        Connection(Channel channel) {
            this.channel = channel;
        }

        CompletableFuture<Message> send(RequestHeader header, Message request, Message responsePrototype)
            throws IOException {
            Call call = new Call(responsePrototype, new CompletableFuture<>());
            ByteBuf buf = channel.alloc().buffer();
            try {
                // The frame is encoded fully into the buffer before anything is written, so an
                // encoding failure sends nothing.
                RpcFrame.write(new ByteBufOutputStream(buf), header, request);
            } catch (IOException e) {
                // Released here because the buffer never reached writeAndFlush, which would
                // otherwise release it.
                buf.release();
                throw e;
            }
            // Registered before the write, so an answer or a send failure that arrives at once
            // still finds the call.
            pending.put(header.getRequestId(), call);
            channel.writeAndFlush(buf).addListener(f -> {
                if (!f.isSuccess()) {
                    fail(header.getRequestId(), new TransportException(
                        "Failed to send to " + channel.remoteAddress(), f.cause()));
                }
            });
            return call.answer();
        }

        /**
         * Does nothing when the call has already been answered, failed or removed by its caller.
         */
        private void fail(String requestId, IOException e) {
            Call call = pending.remove(requestId);
            if (call != null) {
                call.answer().completeExceptionally(e);
            }
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf frame) throws Exception {
            InputStream in = new ByteBufInputStream(frame);
            ResponseHeader header = ResponseHeader.parseDelimitedFrom(in);
            // Absent when the caller stopped waiting.
            Call call = pending.remove(header.getRequestId());
            if (call == null) {
                return;
            }
            // On OK, which is code 0, the rest of the frame is the body and is parsed with the
            // prototype's parser.
            if (header.getCode() == DataCode.OK.code()) {
                try {
                    call.answer().complete(call.responsePrototype().getParserForType().parseFrom(in));
                } catch (IOException e) {
                    call.answer().completeExceptionally(e);
                }
            } else {
                call.answer().completeExceptionally(remoteError(header));
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            for (String requestId : pending.keySet()) {
                // Each pending call fails. fail removes entries while the loop runs, which
                // ConcurrentHashMap's key view allows.
                fail(requestId, new TransportException("Connection to " + channel.remoteAddress() + " closed", null));
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            LOG.warn("Closing the RPC connection to {}", channel.remoteAddress(), cause);
            ctx.close();
        }
    }

    /**
     * The remote text is never used as a format, since a '%' in a path would break it.
     */
    private static Exception remoteError(ResponseHeader header) {
        String message = header.getMessage();
        if (header.hasMetaCode()) {
            // A meta code takes precedence over the error class; the code travels by name and maps
            // back through MetaCode.valueOf.
            return new MetaException(MetaCode.valueOf(header.getMetaCode()), "%s", message);
        }
        try {
            // A FileNotFoundException from the server, for example, is rebuilt as that type with
            // the remote message, provided the class loads here and has a public (String)
            // constructor.
            Class<?> clazz = Class.forName(header.getErrorClass());
            if (IOException.class.isAssignableFrom(clazz)) {
                return (Exception) clazz.getConstructor(String.class).newInstance(message);
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            // Covers a class that is missing or fails to load here, and one without a usable
            // (String) constructor; in those cases the generic IOException below is used.
            LOG.debug("Cannot rebuild the remote {}", header.getErrorClass(), e);
        }
        // Also reached for a class that is not an IOException. The class name is kept at the front
        // of the text.
        return new IOException(header.getErrorClass() + ": " + message);
    }
}
