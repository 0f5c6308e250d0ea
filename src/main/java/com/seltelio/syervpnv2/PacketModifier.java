/*
 * Rewrites an IPv4 packet in place and returns the same array that was passed in. It replaces the
 * source address, and for TCP or UDP adds 1000 to the first 16-bit field after a 20-byte IP
 * header. It then recomputes that transport checksum over a pseudo-header plus the rest of the
 * packet, and finally the IP header checksum. Every offset assumes the IP header is exactly 20
 * bytes. main builds a sample packet and prints its rewritten header.
 */
package com.seltelio.syervpnv2;

import java.net.InetAddress;
import java.nio.ByteBuffer;

public class PacketModifier {

    /**
     * Requires at least 20 bytes in packet from offset. newSrcIp is resolved with
     * InetAddress.getByName and only the first four bytes of the result are copied. Any exception
     * inside the try, such as a resolution error or an index past the array, is rethrown as
     * IllegalArgumentException.
     */
    public static byte[] modifySourceIp(byte[] packet, int offset, int length, String newSrcIp) {
        if (packet.length < offset + length || length < 20) {
            throw new IllegalArgumentException("Invalid packet length or offset");
        }

        // 先读取IP头
        ByteBuffer buffer = ByteBuffer.wrap(packet, offset, length);
        byte[] ipHeader = new byte[20]; // 只读取20字节的基本IP头
        buffer.get(ipHeader, 0, 20);

        // 判断是否为IPv4
        if ((ipHeader[0] & 0xF0) != 0x40) { // 检查IP版本
            throw new IllegalArgumentException("Not an IPv4 packet");
        }

        // 获取协议字段（在IP头部偏移9的位置）
        byte protocol = ipHeader[9];

        try {
            // 修改源IP地址（在IP头部偏移12-15字节）
            byte[] newIp = InetAddress.getByName(newSrcIp).getAddress();
            System.arraycopy(newIp, 0, ipHeader, 12, 4);

            // 更新原始包中的IP头
            System.arraycopy(ipHeader, 0, packet, offset, 20);

            // 如果是TCP或UDP，修改端口号
            if (protocol == 6) {  // TCP
                // 修改TCP源端口（IP头部偏移量为20字节）
                int tcpHeaderOffset = offset + 20;
                // The port is read unsigned and written back as a short, so only the low 16 bits
                // survive: 5000 becomes 6000, while 65000 gives 66000 and is stored as 464.
                int newTcpSrcPort = (ByteBuffer.wrap(packet, tcpHeaderOffset, 2).getShort() & 0xFFFF) + 1000; // 增加1000
                ByteBuffer.wrap(packet, tcpHeaderOffset, 2).putShort((short)newTcpSrcPort);

                // 重新计算TCP校验和
                recomputeTransportChecksum(packet, tcpHeaderOffset, protocol, offset + length);
            } else if (protocol == 17) { // UDP
                // 修改UDP源端口（IP头部偏移量为20字节）
                int udpHeaderOffset = offset + 20;
                int newUdpSrcPort = (ByteBuffer.wrap(packet, udpHeaderOffset, 2).getShort() & 0xFFFF) + 1000; // 增加1000
                ByteBuffer.wrap(packet, udpHeaderOffset, 2).putShort((short)newUdpSrcPort);

                // 重新计算UDP校验和
                recomputeTransportChecksum(packet, udpHeaderOffset, protocol, offset + length);
            }

            // 重新计算IP头部校验和
            return recomputeChecksum(packet, offset);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to modify source IP: " + e.getMessage(), e);
        }
    }

    // 重新计算IP头部校验和
    private static byte[] recomputeChecksum(byte[] packet, int offset) {
        // 清空校验和字段
        packet[offset + 10] = 0;
        packet[offset + 11] = 0;

        // 校验和计算
        int sum = 0;

        // 对IP头的每个2字节包进行累加
        for (int i = 0; i < 20; i += 2) {
            // Ten words of at most 0xFFFF sum to at most 0x9FFF6. One carry fold can still leave
            // a carry (0x2FFFE gives 0x10000), so a second fold follows.
            sum += ((packet[offset + i] << 8) & 0xFF00) + (packet[offset + i + 1] & 0xFF);
        }

        // 将溢出部分加到校验和中
        sum = (sum & 0xFFFF) + (sum >> 16);
        sum = (sum & 0xFFFF) + (sum >> 16);
        sum = ~sum; // 取反

        // 设置新的校验和
        packet[offset + 10] = (byte)((sum & 0xFFFF) >> 8);
        // ~sum also sets the upper bits of the int, so masking keeps only the 16-bit checksum.
        // Zeroing the field beforehand keeps the old checksum out of the sum.
        packet[offset + 11] = (byte)(sum & 0xFF);

        return packet;
    }

    // 重新计算TCP或UDP校验和
    private static void recomputeTransportChecksum(byte[] packet, int offset, byte protocol, int end) {
        // The checksum sits at bytes 16-17 of a TCP header and at bytes 6-7 of a UDP header.
        int at = offset + (protocol == 6 ? 16 : 6);
        // 清空校验和字段
        packet[at] = 0;
        packet[at + 1] = 0;

        // 构建伪头部
        ByteBuffer pseudoHeader = ByteBuffer.allocate(12);
        // offset - 8 and offset - 4 land on IP header bytes 12 and 16, the source and destination
        // addresses, because the transport header starts 20 bytes after the IP header.
        pseudoHeader.put(packet, offset - 8, 4);  // source IP
        pseudoHeader.put(packet, offset - 4, 4);  // destination IP
        pseudoHeader.put((byte)0);  // reserved
        pseudoHeader.put(protocol);  // protocol
        // The length counts from the transport header up to end: a 60-byte packet at offset 0
        // gives 40.
        pseudoHeader.putShort((short)(end - offset));  // TCP/UDP length

        byte[] pseudoHeaderArray = pseudoHeader.array();

        // 校验和计算
        int sum = 0;

        // 处理伪头部
        for (int i = 0; i < pseudoHeaderArray.length; i += 2) {
            sum += ((pseudoHeaderArray[i] << 8) & 0xFF00) + (pseudoHeaderArray[i + 1] & 0xFF);
        }

        // 处理数据部分
        for (int i = offset; i < end; i += 2) {
            if (i + 1 < end) {
                sum += ((packet[i] << 8) & 0xFF00) + (packet[i + 1] & 0xFF);
            } else {
                // With an odd length, the last byte is paired with a zero low byte, so a lone 0xAB
                // adds 0xAB00.
                sum += ((packet[i] << 8) & 0xFF00);  // 唯一的字节
            }
        }

        // 将溢出部分加到校验和中
        sum = (sum & 0xFFFF) + (sum >> 16);
        sum = (sum & 0xFFFF) + (sum >> 16);
        sum = ~sum; // 取反

        // 设置新的校验和
        packet[at] = (byte)((sum & 0xFFFF) >> 8);
        packet[at + 1] = (byte)(sum & 0xFF);
    }

    /**
     * Apart from version, header length and source address, the sample packet is all zeros, so its
     * protocol byte is 0 and neither port branch runs. The printout shows 0A 00 00 01 at bytes 12
     * to 15 and a fresh checksum at bytes 10 and 11.
     */
    public static void main(String[] args) {
        // 示例调用
        byte[] packet = new byte[60];  // 示例IP包
        int offset = 0;
        int length = 60;
        String newSrcIp = "10.0.0.1";

        packet[0] = (byte) 0x45;  // IP版本+头部长度
        packet[12] = (byte) 0xC0;  // 源IP 192.168.0.1
        packet[13] = (byte) 0xA8;
        packet[14] = (byte) 0x00;
        packet[15] = (byte) 0x01;

        try {
            byte[] modifiedPacket = modifySourceIp(packet, offset, length, newSrcIp);
            System.out.println("Modified Packet (first 20 bytes):");
            for (int i = 0; i < 20; i++) {
                System.out.printf("%02X ", modifiedPacket[i]);
            }
        } catch (IllegalArgumentException e) {
            System.err.println("Error modifying packet: " + e.getMessage());
        }
    }
}
