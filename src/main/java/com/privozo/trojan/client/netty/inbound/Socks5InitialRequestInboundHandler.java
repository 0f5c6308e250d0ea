/*
 * Answers the SOCKS5 greeting by choosing no authentication. Before replying it removes its
 * decoder and itself, so the next bytes reach whatever follows in the pipeline. A greeting that
 * fails to decode or is not SOCKS5 closes the connection.
 */
package com.privozo.trojan.client.netty.inbound;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.socksx.SocksVersion;
import io.netty.handler.codec.socksx.v5.DefaultSocks5InitialRequest;
import io.netty.handler.codec.socksx.v5.DefaultSocks5InitialResponse;
import io.netty.handler.codec.socksx.v5.Socks5AuthMethod;
import io.netty.handler.codec.socksx.v5.Socks5InitialRequestDecoder;

/**
 * The SOCKS5 greeting: no authentication is asked for.
 */
public class Socks5InitialRequestInboundHandler extends SimpleChannelInboundHandler<DefaultSocks5InitialRequest> {
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DefaultSocks5InitialRequest msg) {
        if (msg.decoderResult().isFailure() || msg.version() != SocksVersion.SOCKS5) {
            ctx.close();
            return;
        }
        // Removed before the reply is written, so a command sent right after the reply is not
        // parsed as a second greeting.
        ctx.pipeline().remove(Socks5InitialRequestDecoder.class);
        ctx.pipeline().remove(this);
        ctx.writeAndFlush(new DefaultSocks5InitialResponse(Socks5AuthMethod.NO_AUTH));
    }
}
