/*
 * Handles the SOCKS5 command that follows the greeting. For a CONNECT it pauses reading from the
 * client and asks ProxyConnector for the remote. Once the remote is ready it replies SUCCESS,
 * replaces the command decoder and itself with a RelayHandler, and resumes reading on both
 * channels. Anything other than a cleanly decoded CONNECT, or a remote that fails to open, gets an
 * error reply and the connection is closed.
 */
package com.privozo.trojan.client.netty.inbound;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.socksx.v5.DefaultSocks5CommandRequest;
import io.netty.handler.codec.socksx.v5.DefaultSocks5CommandResponse;
import io.netty.handler.codec.socksx.v5.Socks5AddressType;
import io.netty.handler.codec.socksx.v5.Socks5CommandRequestDecoder;
import io.netty.handler.codec.socksx.v5.Socks5CommandStatus;
import io.netty.handler.codec.socksx.v5.Socks5CommandType;

/**
 * SOCKS5 CONNECT: opens the remote leg, answers, then relays both ways.
 */
public class Socks5CommandRequestInboundHandler extends SimpleChannelInboundHandler<DefaultSocks5CommandRequest> {
    /**
     * Event loops on which the remote channels are created.
     */
    private final EventLoopGroup clientWorkGroup;

    public Socks5CommandRequestInboundHandler(EventLoopGroup clientWorkGroup) {
        this.clientWorkGroup = clientWorkGroup;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DefaultSocks5CommandRequest msg) {
        Channel client = ctx.channel();
        // Rejects undecodable requests as well as BIND and UDP ASSOCIATE.
        if (msg.decoderResult().isFailure() || msg.type() != Socks5CommandType.CONNECT) {
            client.writeAndFlush(new DefaultSocks5CommandResponse(Socks5CommandStatus.COMMAND_UNSUPPORTED, Socks5AddressType.IPv4))
                    .addListener(ChannelFutureListener.CLOSE);
            return;
        }
        // Stops client reads so bytes sent after the request are not fed to the command decoder
        // before the relay exists.
        client.config().setAutoRead(false);
        ProxyConnector.open(clientWorkGroup, client, msg.dstAddr(), msg.dstPort()).addListener(opened -> {
            if (!opened.isSuccess()) {
                client.writeAndFlush(new DefaultSocks5CommandResponse(Socks5CommandStatus.FAILURE, Socks5AddressType.IPv4))
                        .addListener(ChannelFutureListener.CLOSE);
                return;
            }
            Channel remote = (Channel) opened.getNow();
            client.writeAndFlush(new DefaultSocks5CommandResponse(Socks5CommandStatus.SUCCESS, Socks5AddressType.IPv4));
            // The relay is added before the decoder and this handler are removed; true makes
            // client reads count as upload.
            client.pipeline().addLast(new RelayHandler(remote, true));
            client.pipeline().remove(Socks5CommandRequestDecoder.class);
            client.pipeline().remove(this);
            // Both sides resume only now: the remote was created with auto-read off by
            // ProxyConnector.
            client.config().setAutoRead(true);
            remote.config().setAutoRead(true);
        });
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ctx.close();
    }
}
