/*
 * Accepts framed RPC requests on a Netty server channel, splits each frame into a request header
 * and a protobuf body, dispatches it to the service registered under the header's service name,
 * and writes back one framed answer. The event loop only copies the frame bytes; a handler pool
 * thread parses them, calls the service and builds the answer buffer, which Netty then writes on
 * the channel. RpcContext holds the caller's address while each call runs. Services are registered
 * before doStart, which creates the thread groups, the pool and the bound channel that doStop
 * later takes down.
 */
package io.proton.core.ipc.server;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.core.error.DataCode;
import io.proton.core.error.MetaException;
import io.proton.core.ipc.AbstractService;
import io.proton.core.ipc.ProtonRpcController;
import io.proton.core.ipc.RpcFrame;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.protobuf.BlockingService;
import io.proton.shaded.com.google.protobuf.Descriptors.MethodDescriptor;
import io.proton.shaded.com.google.protobuf.Message;
import io.proton.shaded.com.google.protobuf.ServiceException;
import io.proton.shaded.io.netty.bootstrap.ServerBootstrap;
import io.proton.shaded.io.netty.buffer.ByteBuf;
import io.proton.shaded.io.netty.buffer.ByteBufOutputStream;
import io.proton.shaded.io.netty.buffer.ByteBufUtil;
import io.proton.shaded.io.netty.channel.Channel;
import io.proton.shaded.io.netty.channel.ChannelHandlerContext;
import io.proton.shaded.io.netty.channel.ChannelInitializer;
import io.proton.shaded.io.netty.channel.ChannelOption;
import io.proton.shaded.io.netty.channel.EventLoopGroup;
import io.proton.shaded.io.netty.channel.SimpleChannelInboundHandler;
import io.proton.shaded.io.netty.channel.nio.NioEventLoopGroup;
import io.proton.shaded.io.netty.channel.socket.SocketChannel;
import io.proton.shaded.io.netty.channel.socket.nio.NioServerSocketChannel;
import io.proton.shaded.io.netty.util.concurrent.DefaultThreadFactory;
import io.proton.shaded.proto.generated.BaseProto.RequestHeader;
import io.proton.shaded.proto.generated.BaseProto.ResponseHeader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves registered BlockingServices over Netty, one frame per request and answer. Calls run on a
 * handler pool, never on the event loop, since services block on locks and the KV store. Every
 * failure of a call becomes an error answer and the connection stays open. Stopping the server
 * does not close the services; their owners do.
 */
public class NettyRpcServer extends AbstractService implements RpcServer {
    private static final Logger LOG = LoggerFactory.getLogger(NettyRpcServer.class);

    private final InetAddress bindAddr;
    private final int port;
    private final int handlerThreads;
    /**
     * Written by registerService and read at the same time by handler threads, so it is a
     * concurrent map.
     */
    private final Map<String, BlockingService> services = new ConcurrentHashMap<>();

    /**
     * Set by doStart and null until then, which lets doStop skip teardown when the server never
     * started.
     */
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private ExecutorService handlers;
    private Channel channel;

    public NettyRpcServer(InetAddress bindAddr, int port, Conf conf) {
        this.bindAddr = bindAddr;
        this.port = port;
        this.handlerThreads = conf.get(ConfKeys.RPC_SERVER_HANDLER_THREADS);
    }

    @Override
    public void registerService(String name, BlockingService service) {
        // putIfAbsent checks and inserts in one atomic step, so when a name is registered twice
        // the first service stays and the second call fails with IllegalArgumentException.
        Preconditions.checkArgument(services.putIfAbsent(name, service) == null,
            "Service %s is already registered", name);
    }

    /**
     * The bound address, which tells the port when the server was asked for port 0.
     */
    public InetSocketAddress address() {
        // Valid only after doStart has bound the channel.
        return (InetSocketAddress) channel.localAddress();
    }

    @Override
    protected void doStart() {
        // One boss thread accepts connections; the worker count of 0 lets Netty choose its default
        // number of I/O threads.
        bossGroup = new NioEventLoopGroup(1, new DefaultThreadFactory("rpc-server-boss"));
        workerGroup = new NioEventLoopGroup(0, new DefaultThreadFactory("rpc-server-io"));
        handlers = Executors.newFixedThreadPool(handlerThreads, new DefaultThreadFactory("rpc-server-handler"));
        ServerBootstrap bootstrap = new ServerBootstrap()
            .group(bossGroup, workerGroup)
            .channel(NioServerSocketChannel.class)
            .childOption(ChannelOption.TCP_NODELAY, true)
            .childHandler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) {
                    // Each connection gets its own Handler, placed after the decoder that cuts the
                    // byte stream into whole frames.
                    ch.pipeline().addLast(RpcFrame.decoder(), new Handler());
                }
            });
        try {
            // Waits for the bind to finish, so a port in use or a bad address makes doStart fail
            // instead of failing later.
            channel = bootstrap.bind(bindAddr, port).syncUninterruptibly().channel();
        } catch (Exception e) {
            throw new IllegalStateException(
                "Failed to bind the RPC server to " + bindAddr.getHostAddress() + ":" + port, e);
        }
        LOG.info("RPC server listens on {} with services {}", channel.localAddress(), services.keySet());
    }

    @Override
    protected void doStop() {
        if (channel != null) {
            // Closing the listening channel first stops new connections before the thread groups
            // shut down.
            channel.close().syncUninterruptibly();
        }
        if (bossGroup != null) {
            // With a quiet period of 0 the shutdown starts at once, and the 5-second timeout
            // bounds how long it can take.
            bossGroup.shutdownGracefully(0, 5, TimeUnit.SECONDS);
            workerGroup.shutdownGracefully(0, 5, TimeUnit.SECONDS);
            // Tasks already queued still run, but the pool accepts no new ones.
            handlers.shutdown();
            // Calls still running finish before the owners close the services.
            try {
                handlers.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private class Handler extends SimpleChannelInboundHandler<ByteBuf> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf frame) {
            // SimpleChannelInboundHandler releases the frame when this method returns, so its
            // bytes are copied before the work moves to a pool thread.
            byte[] content = ByteBufUtil.getBytes(frame);
            // Netty hands a write made from a pool thread over to the channel's event loop. If
            // answer throws, nothing is written for this request.
            handlers.execute(() -> ctx.writeAndFlush(answer(ctx, content)));
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            // Reached for decoder and socket errors, not for failed calls, which answer turns into
            // error frames.
            LOG.warn("Closing the RPC connection from {}", ctx.channel().remoteAddress(), cause);
            ctx.close();
        }
    }

    private ByteBuf answer(ChannelHandlerContext ctx, byte[] content) {
        // Starts as OK; the catch block below overwrites the code on any failure.
        ResponseHeader.Builder header = ResponseHeader.newBuilder().setCode(DataCode.OK.code());
        Message response = null;
        try {
            InputStream in = new ByteArrayInputStream(content);
            // The header is length-delimited, so after this read the stream sits at the first byte
            // of the body.
            RequestHeader request = RequestHeader.parseDelimitedFrom(in);
            // Copied before anything else can fail, so error answers for unknown methods or bad
            // bodies still carry the caller's request id.
            header.setRequestId(request.getRequestId()).setDebug(request.getDebug());
            BlockingService service = services.get(request.getService());
            // The service's own descriptor: the reflective service rejects any other.
            MethodDescriptor method = service == null ? null
                : service.getDescriptorForType().findMethodByName(request.getMethod());
            // An unknown service and an unknown method both fail here with
            // IllegalArgumentException, which the catch block turns into an INTERNAL_ERROR answer.
            Preconditions.checkArgument(method != null, "Unknown method %s.%s",
                request.getService(), request.getMethod());
            // Parses the rest of the frame as the method's request type.
            Message body = service.getRequestPrototype(method).getParserForType().parseFrom(in);
            RpcContext.set(ctx.channel().remoteAddress());
            try {
                response = service.callBlockingMethod(method, ProtonRpcController.DEFAULT, body);
            } finally {
                // Pool threads are reused, so without clearing, a later call on this thread could
                // see this caller's address.
                RpcContext.clear();
            }
        } catch (Throwable t) {
            // When a ServiceException wraps a cause, the cause is reported, so the client sees its
            // class and message. A ServiceException without a cause is reported as itself.
            Throwable cause = t instanceof ServiceException && t.getCause() != null ? t.getCause() : t;
            // Failures wrapped in ServiceException are logged at debug. Everything else, such as
            // parse errors or unknown methods, is logged at warn.
            if (t instanceof ServiceException) {
                LOG.debug("Call from {} failed", ctx.channel().remoteAddress(), cause);
            } else {
                LOG.warn("Call from {} failed", ctx.channel().remoteAddress(), cause);
            }
            header.setCode(DataCode.INTERNAL_ERROR.code()).setErrorClass(cause.getClass().getName());
            if (cause.getMessage() != null) {
                header.setMessage(cause.getMessage());
            }
            // The meta code name goes in its own header field, next to the error class name.
            if (cause instanceof MetaException) {
                header.setMetaCode(((MetaException) cause).code().name());
            }
        }
        ByteBuf buf = ctx.alloc().buffer();
        try {
            RpcFrame.write(new ByteBufOutputStream(buf), header.build(), response);
        } catch (IOException e) {
            // The buffer never reaches Netty on this path, so it is released here to free it.
            buf.release();
            throw new UncheckedIOException(e);
        }
        // Ownership passes to writeAndFlush, and Netty releases the buffer once it is written.
        return buf;
    }
}
