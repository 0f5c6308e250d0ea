package com.privozo.trojan.client.netty.server;

import android.util.Log;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.concurrent.atomic.AtomicBoolean;

public class NettyServer {
    /**
     * Atomic so that isStarted, which is not synchronized, sees the latest value from any thread.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    /**
     * Handed to the inbound handlers through NettyServerInitializer and shut down along with the
     * other two groups in stop.
     */
    private EventLoopGroup clientWorkGroup;
    private Channel socks5Channel;
    private Channel httpChannel;

    public synchronized void start() throws InterruptedException {
        // A second call while running returns without rebinding; a failed start leaves this false,
        // so start can be retried.
        if (started.get()) {
            return;
        }
        clientWorkGroup = new NioEventLoopGroup();
        bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();
        ServerBootstrap serverBootstrap = new ServerBootstrap();
        try {
            serverBootstrap
                    .group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .option(ChannelOption.SO_BACKLOG, 512)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 1500)
                    .childHandler(new NettyServerInitializer(clientWorkGroup));

            // sync blocks until the bind completes and rethrows its failure, for example a port
            // already in use, which lands in the catch blocks below.
            ChannelFuture socks5Future = serverBootstrap.bind("127.0.0.1", 10808).sync();
            Log.i("com.example.proxyclient", "开启socks5代理");
            ChannelFuture httpsFuture = serverBootstrap.bind("127.0.0.1", 10809).sync();
            Log.i("com.example.proxyclient", "开启https代理");
            socks5Channel = socks5Future.channel();
            httpChannel = httpsFuture.channel();
            // Set only after both binds succeed, so a failure in either one leaves the server
            // reported as stopped.
            started.set(true);
        } catch (InterruptedException e) {
            // Cleans up the groups and any channel already bound, then rethrows the interruption
            // unchanged.
            stop();
            throw e;
        } catch (Exception e) {
            stop();
            throw new RuntimeException("NettyServer start failed", e);
        }
    }

    public synchronized void stop() {
        // Also after a failed start, which has bound one port and made the groups.
        started.set(false);
        if (socks5Channel != null) {
            socks5Channel.close();
            socks5Channel = null;
        }
        if (httpChannel != null) {
            httpChannel.close();
            httpChannel = null;
        }
        if (bossGroup != null) {
            bossGroup.shutdownGracefully();
            bossGroup = null;
        }
        if (workerGroup != null) {
            workerGroup.shutdownGracefully();
            workerGroup = null;
        }
        if (clientWorkGroup != null) {
            clientWorkGroup.shutdownGracefully();
            clientWorkGroup = null;
        }
    }

    public boolean isStarted() {
        return started.get();
    }
}
