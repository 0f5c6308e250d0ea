/*
 * Builds the remote side of one proxied connection. viaTrojan picks the route from TrojanConfig's
 * mode and PAC map. open then connects either straight to the requested host or to the configured
 * trojan server over TLS, and installs a RelayHandler that sends whatever the remote reads to the
 * client. For trojan, it also writes the trojanRequest header once the handshake is done. The
 * returned promise completes only after that header is queued, so callers may pass client bytes on
 * at once. A single client SslContext is built on first use and shared by every trojan connection.
 */
package com.privozo.trojan.client.netty.inbound;

import com.privozo.trojan.client.netty.models.PacModel;
import com.privozo.trojan.client.netty.util.IpUtil;
import com.privozo.trojan.client.netty.util.Sha224Util;
import com.seltelio.syervpnv2.TrojanConfig;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.socksx.v5.Socks5AddressType;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.Promise;

/**
 * Opens the remote leg of one proxied connection, direct or through the trojan server as the
 * PAC map says, and relays what the remote sends back to the local client.
 */
public class ProxyConnector {
    /**
     * Filled lazily by sslContext() under the class lock.
     */
    private static SslContext sslContext;

    /** PAC mode: the map's entry for the host or its nearest parent domain; else trojan. */
    public static boolean viaTrojan(String host) {
        Map<String, PacModel> map = TrojanConfig.pacModelMap;
        // Any mode other than "pac", or a map not yet loaded, sends every host through trojan.
        if (!"pac".equals(TrojanConfig.proxy_mode) || map == null) {
            return true;
        }
        // Strips one leading label per pass: "a.b.example.com" is tried, then "b.example.com",
        // "example.com", "com", and the loop ends when the name is empty.
        for (String name = host.toLowerCase(); !name.isEmpty(); ) {
            PacModel model = map.get(name);
            if (model != null) {
                // A proxyMode of 1 means trojan; any other value means direct.
                return model.getProxyMode() == 1;
            }
            int dot = name.indexOf('.');
            name = dot < 0 ? "" : name.substring(dot + 1);
        }
        return true;
    }

    /**
     * Completes with the remote channel once it is ready for the client's bytes. The remote is not
     * read until the caller has answered its client and turns auto-read on.
     */
    public static Future<Channel> open(EventLoopGroup group, Channel client, String host, int port) {
        // The promise belongs to the client's event loop, so its listeners run there alongside the
        // client's handlers.
        Promise<Channel> ready = client.eventLoop().newPromise();
        boolean trojan = viaTrojan(host);
        // AUTO_READ off keeps the remote's replies from being relayed before the caller has
        // answered its client.
        Bootstrap bootstrap = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .option(ChannelOption.AUTO_READ, false)
                .handler(new ChannelInitializer<SocketChannel>() {
                    // For trojan, TLS sits in front of the relay, so the relay sees decrypted
                    // bytes; SNI and port are the peer hints for the TLS session.
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        if (trojan) {
                            ch.pipeline().addLast(sslContext().newHandler(ch.alloc(), TrojanConfig.sni, TrojanConfig.port));
                        }
                        // false makes bytes read from the remote count as download.
                        ch.pipeline().addLast(new RelayHandler(client, false));
                    }
                });
        // For trojan the socket goes to the server; the real target travels in the request header
        // instead.
        String remoteHost = trojan ? TrojanConfig.address : host;
        int remotePort = trojan ? TrojanConfig.port : port;
        bootstrap.connect(remoteHost, remotePort).addListener(connected -> {
            if (!connected.isSuccess()) {
                ready.tryFailure(connected.cause());
                return;
            }
            Channel remote = ((io.netty.channel.ChannelFuture) connected).channel();
            if (!trojan) {
                ready.trySuccess(remote);
                return;
            }
            // The trojan header may only be written once TLS is established; a failed handshake
            // closes the socket and fails the promise.
            remote.pipeline().get(SslHandler.class).handshakeFuture().addListener(shaken -> {
                if (!shaken.isSuccess()) {
                    remote.close();
                    ready.tryFailure(shaken.cause());
                    return;
                }
                // The write is not awaited: the promise succeeds as soon as the header is queued,
                // and the channel's write order keeps it ahead of relayed client data.
                remote.writeAndFlush(trojanRequest(remote, host, port));
                ready.trySuccess(remote);
            });
        });
        return ready;
    }

    /** hex(SHA-224(password)) CRLF CMD ATYP DST.ADDR DST.PORT CRLF. */
    static ByteBuf trojanRequest(Channel remote, String host, int port) throws Exception {
        ByteBuf buf = remote.alloc().buffer();
        buf.writeCharSequence(Sha224Util.encryptThisString(TrojanConfig.password), StandardCharsets.US_ASCII);
        buf.writeByte('\r').writeByte('\n');
        // CMD 0x01 is CONNECT.
        buf.writeByte(0x01);
        Socks5AddressType type = IpUtil.parseAddress(host);
        buf.writeByte(type.byteValue());
        if (type == Socks5AddressType.DOMAIN) {
            byte[] name = host.getBytes(StandardCharsets.US_ASCII);
            buf.writeByte(name.length).writeBytes(name);
        } else {
            buf.writeBytes(InetAddress.getByName(host).getAddress());
        }
        // Port as two big-endian bytes, e.g. 443 becomes 0x01 0xBB.
        buf.writeShort(port);
        buf.writeByte('\r').writeByte('\n');
        return buf;
    }

    /**
     * Synchronized so that first calls arriving from different event loops build only one context.
     */
    private static synchronized SslContext sslContext() throws Exception {
        if (sslContext == null) {
            sslContext = SslContextBuilder.forClient().build();
        }
        return sslContext;
    }
}
