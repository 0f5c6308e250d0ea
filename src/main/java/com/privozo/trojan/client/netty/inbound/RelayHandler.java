package com.privozo.trojan.client.netty.inbound;

import com.privozo.trojan.client.netty.TrafficStatsManager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * Passes what one side reads to the other side and counts it: upload when it goes from a local
 * client to the remote, download the other way. Either side closing closes the other.
 */
public class RelayHandler extends ChannelInboundHandlerAdapter {
    private final Channel peer;
    private final boolean upload;

    public RelayHandler(Channel peer, boolean upload) {
        this.peer = peer;
        this.upload = upload;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Decoded HTTP messages are counted where they are encoded again (HttpProxyInboundHandler).
        long bytes = msg instanceof ByteBuf ? ((ByteBuf) msg).readableBytes() : 0;
        if (upload) {
            TrafficStatsManager.addUpload(bytes);
        } else {
            TrafficStatsManager.addDownload(bytes);
        }
        peer.writeAndFlush(msg);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        closeOnFlush(peer);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        closeOnFlush(ctx.channel());
    }

    static void closeOnFlush(Channel channel) {
        if (channel.isActive()) {
            channel.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
        }
    }
}
