/*
 * Acts as an HTTP proxy for one connection behind an HttpServerCodec, and the first request
 * decides the mode. CONNECT opens a tunnel through ProxyConnector, answers 200 and leaves only a
 * RelayHandler on the client pipeline. Any other method is rewritten to origin form and encoded
 * again on the remote channel; later client messages go down to a RelayHandler, and replies come
 * back as raw bytes. Messages that arrive while the remote is opening wait in pending, and the
 * fields opening and remote record the stage. All of this runs on the client's event loop, because
 * ProxyConnector's promise completes there.
 */
package com.privozo.trojan.client.netty.inbound.http;

import com.privozo.trojan.client.netty.TrafficStatsManager;
import com.privozo.trojan.client.netty.inbound.ProxyConnector;
import com.privozo.trojan.client.netty.inbound.RelayHandler;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoopGroup;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpRequestEncoder;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.ReferenceCountUtil;

/**
 * The HTTP proxy: CONNECT host:port opens a tunnel; any other request goes to the host of its
 * URI (or Host header) and the answer comes back as it is.
 */
public class HttpProxyInboundHandler extends ChannelInboundHandlerAdapter {
    private final EventLoopGroup clientWorkGroup;
    /**
     * Holds messages until the remote is ready; whoever clears the list must release or pass on
     * each entry.
     */
    private final List<Object> pending = new ArrayList<>();
    /**
     * Set only in forward mode; in tunnel mode this handler removes itself instead.
     */
    private Channel remote;
    private boolean opening;

    public HttpProxyInboundHandler(EventLoopGroup clientWorkGroup) {
        this.clientWorkGroup = clientWorkGroup;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // In forward mode, later messages (bodies, further requests) go downstream to the
        // RelayHandler, which writes them to the remote's encoder.
        if (remote != null) {
            ctx.fireChannelRead(msg);
        } else if (opening) {
            pending.add(msg);
        } else if (msg instanceof HttpRequest) {
            opening = true;
            HttpRequest request = (HttpRequest) msg;
            if (HttpMethod.CONNECT.equals(request.method())) {
                ReferenceCountUtil.release(msg);
                tunnel(ctx, request.uri());
            } else {
                forward(ctx, request);
            }
        } else {
            // Anything read before the first request is dropped and released.
            ReferenceCountUtil.release(msg);
        }
    }

    /** host:port, with the port given when the text has none. */
    private static InetSocketAddress authority(String text, int defaultPort) {
        // Splits at the last colon: "example.com:8443" gives example.com and 8443, and text
        // without a colon gets the default port. A port that is not a number throws
        // NumberFormatException, which reaches exceptionCaught and closes the connection.
        int colon = text.lastIndexOf(':');
        return colon < 0 ? InetSocketAddress.createUnresolved(text, defaultPort)
                : InetSocketAddress.createUnresolved(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1)));
    }

    private void tunnel(ChannelHandlerContext ctx, String authority) {
        // CONNECT targets without a port default to 443.
        InetSocketAddress target = authority(authority, 443);
        Channel client = ctx.channel();
        ProxyConnector.open(clientWorkGroup, client, target.getHostString(), target.getPort()).addListener(opened -> {
            if (!opened.isSuccess()) {
                fail(client);
                return;
            }
            Channel remote = (Channel) opened.getNow();
            // Messages read while the tunnel was opening are released, not sent.
            pending.forEach(ReferenceCountUtil::release);
            pending.clear();
            client.writeAndFlush(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                    new HttpResponseStatus(200, "Connection Established")));
            client.pipeline().addLast(new RelayHandler(remote, true));
            // With the codec and this handler gone, client bytes reach the relay untouched.
            client.pipeline().remove(this);
            client.pipeline().remove(HttpServerCodec.class);
            remote.config().setAutoRead(true);
        });
    }

    private void forward(ChannelHandlerContext ctx, HttpRequest request) throws Exception {
        URI uri = new URI(request.uri());
        InetSocketAddress target = uri.getHost() != null
                ? InetSocketAddress.createUnresolved(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort())
                : authority(request.headers().get(HttpHeaderNames.HOST, ""), 80);
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        request.setUri(uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery());
        // Proxy-Connection is a header for this proxy only and is not sent on to the remote.
        request.headers().remove("Proxy-Connection");
        // The request goes first in pending, so it reaches the remote before anything held after
        // it.
        pending.add(request);
        Channel client = ctx.channel();
        ProxyConnector.open(clientWorkGroup, client, target.getHostString(), target.getPort()).addListener(opened -> {
            if (!opened.isSuccess()) {
                fail(client);
                return;
            }
            remote = (Channel) opened.getNow();
            // The answer is relayed as raw bytes: the codec keeps only its request decoder.
            client.pipeline().get(HttpServerCodec.class).removeOutboundHandler();
            // The request is counted as upload once encoded, as the bytes that go to the remote.
            remote.pipeline().addLast(new ChannelOutboundHandlerAdapter() {
                @Override
                public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                    TrafficStatsManager.addUpload(((ByteBuf) msg).readableBytes());
                    ctx.write(msg, promise);
                }
            });
            remote.pipeline().addLast(new HttpRequestEncoder());
            // What the client sends on goes through a relay behind this handler.
            client.pipeline().addLast(new RelayHandler(remote, true));
            // fireChannelRead passes each held message to the RelayHandler after this one, which
            // writes it to the remote. Later reads take the same path because remote is now set.
            for (Object message : pending) {
                ctx.fireChannelRead(message);
            }
            pending.clear();
            // Client reads were never paused here; pending took in whatever arrived meanwhile.
            remote.config().setAutoRead(true);
        });
    }

    /**
     * Releases everything held, answers 502 and closes the client once the answer is written.
     */
    private void fail(Channel client) {
        for (Object message : pending) {
            ReferenceCountUtil.release(message);
        }
        pending.clear();
        client.writeAndFlush(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_GATEWAY))
                .addListener(ChannelFutureListener.CLOSE);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // In forward mode the remote leg is closed together with the client.
        if (remote != null) {
            remote.close();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ctx.close();
    }
}
