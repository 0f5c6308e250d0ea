/*
 * Builds the pipeline for each accepted connection, choosing SOCKS5 or HTTP proxy handling from
 * the local port the connection arrived on. The EventLoopGroup given at construction is passed on
 * to the last handler of either pipeline.
 */
package com.privozo.trojan.client.netty.server;

import com.privozo.trojan.client.netty.inbound.Socks5CommandRequestInboundHandler;
import com.privozo.trojan.client.netty.inbound.Socks5InitialRequestInboundHandler;
import com.privozo.trojan.client.netty.inbound.http.HttpProxyInboundHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.socksx.v5.Socks5CommandRequestDecoder;
import io.netty.handler.codec.socksx.v5.Socks5InitialRequestDecoder;
import io.netty.handler.codec.socksx.v5.Socks5ServerEncoder;

public class NettyServerInitializer extends ChannelInitializer<SocketChannel> {
    private final EventLoopGroup clientWorkGroup;

    public NettyServerInitializer(EventLoopGroup clientWorkGroup) {
        this.clientWorkGroup = clientWorkGroup;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        // localAddress is the listening side, so this is the port NettyServer bound, 10808 or
        // 10809, not the client's port.
        int port = ch.localAddress().getPort();
        ChannelPipeline pipeline = ch.pipeline();
        // Port 10808 serves SOCKS5; any other bound port serves the HTTP proxy
        if (port == 10808) {
            // Order matters: the encoder sits first so that replies written by later handlers pass
            // through it, and the initial-request decoder and handler precede the command-request
            // pair, matching the SOCKS5 greeting that comes before the command.
            pipeline.addLast(Socks5ServerEncoder.DEFAULT);
            pipeline.addLast(new Socks5InitialRequestDecoder());
            pipeline.addLast(new Socks5InitialRequestInboundHandler());
            pipeline.addLast(new Socks5CommandRequestDecoder());
            pipeline.addLast(new Socks5CommandRequestInboundHandler(clientWorkGroup));
        } else {
            // The codec turns raw bytes into HTTP request objects and encodes responses, so the
            // proxy handler works with messages instead of bytes.
            pipeline.addLast(new HttpServerCodec());
            pipeline.addLast(new HttpProxyInboundHandler(clientWorkGroup));
        }
    }
}
