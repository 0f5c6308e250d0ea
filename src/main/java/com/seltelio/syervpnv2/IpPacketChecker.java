package com.seltelio.syervpnv2;

/**
 * Whether a frame from the node holds an IP packet that may be written to the tun.
 */
public class IpPacketChecker {
    public static boolean isValidIpPacket(byte[] buf, int len) {
        return TunPacketValidator.isValidTunPacket(buf, len, 1500);
    }
}
