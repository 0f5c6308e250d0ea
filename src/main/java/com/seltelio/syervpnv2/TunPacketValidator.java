/*
 * Checks that a packet read from a TUN device is a well-formed IPv4 or IPv6 datagram. check reads
 * the version nibble of the first byte and sends the packet to a checker for that version. The
 * checker compares the IP header's lengths with the buffer length and the optional MTU, then runs
 * basic checks on any TCP, UDP or ICMP header it can see. Every outcome is a Result holding the
 * verdict, version, protocol, measured lengths and a reason; the boolean helpers return only its
 * valid flag. The remaining helpers look only at the first bytes, for debugging or quick version
 * checks.
 */
package com.seltelio.syervpnv2;

/**
 * TUN 包校验器。
 *
 * 用法：
 *
 * if (!TunPacketValidator.isValidTunPacket(buf, 0, len, mtu)) {
 *     // 跳过这个包，不要写入 tun2socks
 *     continue;
 * }
 */
public final class TunPacketValidator {

    private TunPacketValidator() {
    }

    /**
     * These values match the version nibble in the first header byte.
     */
    public static final int IP_V4 = 4;
    public static final int IP_V6 = 6;
    public static final int IP_UNKNOWN = 0;

    /**
     * IP protocol numbers as they appear in the IPv4 protocol field or the IPv6 next-header field.
     */
    public static final int PROTO_TCP = 6;
    public static final int PROTO_UDP = 17;
    public static final int PROTO_ICMP = 1;
    public static final int PROTO_ICMPV6 = 58;

    /**
     * Holds the verdict plus whatever was parsed before the check stopped; fields not yet reached
     * are 0.
     */
    public static class Result {
        public boolean valid;
        public int ipVersion;
        public int protocol;
        /**
         * The IP total length once it has been read and checked, otherwise the len that was passed
         * in.
         */
        public int packetLength;
        /**
         * Length of the IP header in bytes: 40 for IPv6, ihl*4 for IPv4, and 0 if not reached.
         */
        public int headerLength;
        public String reason;

        public Result(boolean valid,
                      int ipVersion,
                      int protocol,
                      int packetLength,
                      int headerLength,
                      String reason) {
            this.valid = valid;
            this.ipVersion = ipVersion;
            this.protocol = protocol;
            this.packetLength = packetLength;
            this.headerLength = headerLength;
            this.reason = reason;
        }

        @Override
        public String toString() {
            return "Result{" +
                    "valid=" + valid +
                    ", ipVersion=" + ipVersion +
                    ", protocol=" + protocol +
                    ", packetLength=" + packetLength +
                    ", headerLength=" + headerLength +
                    ", reason='" + reason + '\'' +
                    '}';
        }
    }

    /**
     * 从 offset 0 开始校验包。
     */
    public static boolean isValidTunPacket(byte[] buf, int len, int mtu) {
        return check(buf, 0, len, mtu).valid;
    }

    /**
     * 校验完整 TUN 包。
     *
     * @param buf    TUN 读出来的数据
     * @param offset 有效数据起始位置
     * @param len    有效数据长度，也就是 read(n) 返回的 n
     * @param mtu    你配置给 TUN 的 MTU，例如 1400；传 0 表示不检查 mtu
     */
    public static boolean isValidTunPacket(byte[] buf, int offset, int len, int mtu) {
        return check(buf, offset, len, mtu).valid;
    }

    public static Result check(byte[] buf, int len, int mtu) {
        return check(buf, 0, len, mtu);
    }

    public static Result check(byte[] buf, int offset, int len, int mtu) {
        if (buf == null) {
            return fail(IP_UNKNOWN, 0, 0, 0, "data is null");
        }

        // offset+len must stay within buf; for example, offset 4 with len 100 needs buf.length of
        // at least 104.
        if (offset < 0 || len <= 0 || offset + len > buf.length) {
            return fail(IP_UNKNOWN, 0, len, 0, "bad offset or len");
        }

        // An mtu of 0 or less skips the size check. Here the raw read length is compared, because
        // the header's own length is not yet known.
        if (mtu > 0 && len > mtu) {
            return fail(IP_UNKNOWN, 0, len, 0, "packet bigger than mtu");
        }

        if (len < 1) {
            return fail(IP_UNKNOWN, 0, len, 0, "empty packet");
        }

        // The byte is masked to 0..255 first; for example, 0x45 gives version 4 and 0x60 gives
        // version 6.
        int first = buf[offset] & 0xFF;
        int version = first >> 4;

        if (version == IP_V4) {
            return checkIPv4(buf, offset, len, mtu);
        } else if (version == IP_V6) {
            return checkIPv6(buf, offset, len, mtu);
        } else {
            return fail(IP_UNKNOWN, 0, len, 0, "unknown ip version: " + version + ", first=" + first);
        }
    }

    private static Result checkIPv4(byte[] buf, int offset, int len, int mtu) {
        // 20 bytes is the smallest IPv4 header and must be present before any header field is
        // read.
        if (len < 20) {
            return fail(IP_V4, 0, len, 0, "ipv4 packet too short");
        }

        int first = buf[offset] & 0xFF;
        int version = first >> 4;
        // IHL counts 32-bit words: 0x45 gives ihl 5, a 20-byte header, and 0x46 gives 24 bytes.
        int ihl = first & 0x0F;
        int headerLen = ihl * 4;

        if (version != IP_V4) {
            return fail(IP_V4, 0, len, 0, "not ipv4");
        }

        if (ihl < 5) {
            return fail(IP_V4, 0, len, headerLen, "bad ipv4 ihl");
        }

        if (headerLen > len) {
            return fail(IP_V4, 0, len, headerLen, "ipv4 header bigger than packet");
        }

        // Bytes 2-3 hold header plus payload. The value may be smaller than len, in which case the
        // extra trailing bytes are ignored, but it may not be larger than len.
        int totalLen = readUnsigned16(buf, offset + 2);

        if (totalLen < headerLen) {
            return fail(IP_V4, 0, len, headerLen, "bad ipv4 total length");
        }

        if (totalLen > len) {
            return fail(IP_V4, 0, len, headerLen, "ipv4 total length bigger than buffer len");
        }

        if (mtu > 0 && totalLen > mtu) {
            return fail(IP_V4, 0, totalLen, headerLen, "ipv4 total length bigger than mtu");
        }

        // Byte 9 holds the protocol number.
        int protocol = buf[offset + 9] & 0xFF;

        // Bytes 6-7: flags and fragment offset. A later fragment holds no transport header, and a
        // first one (more fragments set) only the start of its datagram.
        int fragment = readUnsigned16(buf, offset + 6);
        if ((fragment & 0x1FFF) != 0) {
            return ok(IP_V4, protocol, totalLen, headerLen, "ok");
        }

        // Transport checks use totalLen, not len, so bytes beyond the datagram are never counted
        // as payload.
        int transportOffset = offset + headerLen;
        int transportLen = totalLen - headerLen;

        if (protocol == PROTO_TCP) {
            if (transportLen < 20) {
                return fail(IP_V4, protocol, totalLen, headerLen, "tcp header too short");
            }

            // The data offset is the high nibble of byte 12, in 32-bit words: 0x50 gives 20 bytes
            // and 0x80 gives 32.
            int tcpHeaderLen = ((buf[transportOffset + 12] & 0xF0) >> 4) * 4;

            if (tcpHeaderLen < 20) {
                return fail(IP_V4, protocol, totalLen, headerLen, "bad tcp header length");
            }

            if (tcpHeaderLen > transportLen) {
                return fail(IP_V4, protocol, totalLen, headerLen, "tcp header bigger than tcp payload");
            }
        } else if (protocol == PROTO_UDP) {
            if (transportLen < 8) {
                return fail(IP_V4, protocol, totalLen, headerLen, "udp header too short");
            }

            // Bytes 4-5 cover the UDP header plus data, so valid values run from 8 to
            // transportLen, or past it in a first fragment.
            int udpLen = readUnsigned16(buf, transportOffset + 4);

            if (udpLen < 8) {
                return fail(IP_V4, protocol, totalLen, headerLen, "bad udp length");
            }

            // 0x2000 is the more-fragments flag; when it is set, a first fragment may carry less
            // than udpLen. For example, udpLen 3000 in a 1400-byte first fragment passes.
            if (udpLen > transportLen && (fragment & 0x2000) == 0) {
                return fail(IP_V4, protocol, totalLen, headerLen, "udp length bigger than payload");
            }
        } else if (protocol == PROTO_ICMP) {
            if (transportLen < 4) {
                return fail(IP_V4, protocol, totalLen, headerLen, "icmp header too short");
            }
        }

        // Protocols other than TCP, UDP and ICMP pass on the IP checks alone.
        return ok(IP_V4, protocol, totalLen, headerLen, "ok");
    }

    private static Result checkIPv6(byte[] buf, int offset, int len, int mtu) {
        // 40 bytes is the fixed IPv6 header.
        if (len < 40) {
            return fail(IP_V6, 0, len, 0, "ipv6 packet too short");
        }

        int first = buf[offset] & 0xFF;
        int version = first >> 4;

        if (version != IP_V6) {
            return fail(IP_V6, 0, len, 0, "not ipv6");
        }

        // Bytes 4-5 give the payload length without the fixed header; for example, 1360 gives a
        // totalLen of 1400.
        int payloadLen = readUnsigned16(buf, offset + 4);
        int totalLen = 40 + payloadLen;

        if (totalLen > len) {
            return fail(IP_V6, 0, len, 40, "ipv6 total length bigger than buffer len");
        }

        if (mtu > 0 && totalLen > mtu) {
            return fail(IP_V6, 0, totalLen, 40, "ipv6 total length bigger than mtu");
        }

        // Only the first next-header value is examined. When an extension header comes first, no
        // transport check runs and the packet passes on the IP checks alone.
        int nextHeader = buf[offset + 6] & 0xFF;
        int payloadOffset = offset + 40;
        int payloadAvailable = payloadLen;

        if (nextHeader == PROTO_TCP) {
            if (payloadAvailable < 20) {
                return fail(IP_V6, nextHeader, totalLen, 40, "tcp header too short");
            }

            // Same data-offset rule as for IPv4: the high nibble times 4.
            int tcpHeaderLen = ((buf[payloadOffset + 12] & 0xF0) >> 4) * 4;

            if (tcpHeaderLen < 20) {
                return fail(IP_V6, nextHeader, totalLen, 40, "bad tcp header length");
            }

            if (tcpHeaderLen > payloadAvailable) {
                return fail(IP_V6, nextHeader, totalLen, 40, "tcp header bigger than payload");
            }
        } else if (nextHeader == PROTO_UDP) {
            if (payloadAvailable < 8) {
                return fail(IP_V6, nextHeader, totalLen, 40, "udp header too short");
            }

            int udpLen = readUnsigned16(buf, payloadOffset + 4);

            if (udpLen < 8) {
                return fail(IP_V6, nextHeader, totalLen, 40, "bad udp length");
            }

            // No fragment exception is needed here, because a fragment header would make
            // nextHeader something other than UDP.
            if (udpLen > payloadAvailable) {
                return fail(IP_V6, nextHeader, totalLen, 40, "udp length bigger than payload");
            }
        } else if (nextHeader == PROTO_ICMPV6) {
            if (payloadAvailable < 4) {
                return fail(IP_V6, nextHeader, totalLen, 40, "icmpv6 header too short");
            }
        }

        return ok(IP_V6, nextHeader, totalLen, 40, "ok");
    }

    private static Result ok(int ipVersion, int protocol, int packetLength, int headerLength, String reason) {
        return new Result(true, ipVersion, protocol, packetLength, headerLength, reason);
    }

    private static Result fail(int ipVersion, int protocol, int packetLength, int headerLength, String reason) {
        return new Result(false, ipVersion, protocol, packetLength, headerLength, reason);
    }

    /**
     * Reads big-endian, so the bytes 0x05 0xDC give 1500.
     */
    private static int readUnsigned16(byte[] buf, int offset) {
        return ((buf[offset] & 0xFF) << 8)
                | (buf[offset + 1] & 0xFF);
    }

    /**
     * 调试用，打印包头 hex。
     */
    public static String hexHead(byte[] buf, int len, int maxBytes) {
        if (buf == null) {
            return "null";
        }

        // Output is capped at the smallest of len, maxBytes and buf.length, always starting at
        // index 0; a negative len or maxBytes gives an empty string.
        int n = Math.min(len, Math.min(maxBytes, buf.length));
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < n; i++) {
            int b = buf[i] & 0xFF;
            if (i > 0) {
                sb.append(' ');
            }
            // Pads to two digits, so 10 prints as 0A.
            if (b < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(b).toUpperCase());
        }

        return sb.toString();
    }

    /**
     * 判断是不是 IPv4 或 IPv6。
     */
    public static boolean looksLikeIpPacket(byte[] buf, int len) {
        if (buf == null || len < 1) {
            return false;
        }

        // Looks only at the version nibble, with no length checks, so a first byte of 0x4F still
        // counts as IPv4.
        int version = (buf[0] & 0xF0) >> 4;
        return version == IP_V4 || version == IP_V6;
    }

    /**
     * 获取 IP 版本。
     */
    public static int getIpVersion(byte[] buf, int len) {
        if (buf == null || len < 1) {
            return IP_UNKNOWN;
        }

        int version = (buf[0] & 0xF0) >> 4;

        if (version == IP_V4) {
            return IP_V4;
        }

        if (version == IP_V6) {
            return IP_V6;
        }

        return IP_UNKNOWN;
    }
}
