/*
 * Classifies a host string as a SOCKS5 address type: IPv4 or IPv6 when it is a valid literal of
 * that form, otherwise a domain name.
 */
package com.privozo.trojan.client.netty.util;

import io.netty.handler.codec.socksx.v5.Socks5AddressType;
import io.netty.util.NetUtil;

public class IpUtil {

    public static Socks5AddressType parseAddress(String ip) {
        if (NetUtil.isValidIpV4Address(ip)) {
            return Socks5AddressType.IPv4;
        }
        if (NetUtil.isValidIpV6Address(ip)) {
            return Socks5AddressType.IPv6;
        }
        return Socks5AddressType.DOMAIN;
    }
}
