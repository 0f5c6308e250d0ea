/*
 * Calls the app's public helpers directly and checks their results. Packets are built by ipv4 and
 * checked with a local ones'-complement sum (onesSum) over the IP header and over the TCP/UDP
 * pseudo header plus segment (transportSum). A correct checksum makes either sum 0xFFFF. The
 * second test builds packets whose sums carry past 0xFFFF, and a packet followed by stale buffer
 * bytes.
 */
package com.seltelio.syervpnv2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.privozo.trojan.client.netty.util.IpUtil;
import com.privozo.trojan.client.netty.util.Sha224Util;
import com.seltelio.stub.AndroidHost;

import io.netty.handler.codec.socksx.v5.Socks5AddressType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PublicHelpersTest {
    @Test
    public void publicHelpersWorkWhenCalled() throws Exception {
        // A UDP packet 192.168.0.1:5000 -> 8.8.8.8:53 with 4 bytes of data.
        byte[] packet = ipv4(17, 32, 32);
        // UDP header: source port 0x1388 = 5000, destination 53, length 12 (8 header + 4 data),
        // checksum 0, then "ping" ends at byte 32.
        System.arraycopy(new byte[] {0x13, (byte) 0x88, 0, 53, 0, 12, 0, 0, 'p', 'i', 'n', 'g'}, 0, packet, 20, 12);
        PacketModifier.modifySourceIp(packet, 0, 32, "10.0.0.1");
        assertArrayEquals(new byte[] {10, 0, 0, 1}, Arrays.copyOfRange(packet, 12, 16));
        // The rewrite also sets the source port: 6000 = 0x1770, read big-endian from bytes 20 and
        // 21.
        assertEquals(6000, (packet[20] & 0xFF) << 8 | packet[21] & 0xFF);
        assertEquals("IP header checksum", 0xFFFF, onesSum(Arrays.copyOf(packet, 20)));
        assertEquals("UDP checksum", 0xFFFF, transportSum(packet, 32));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // main prints to System.out, so output is captured here and the original stream is
        // restored in finally.
        System.setOut(new PrintStream(printed));
        try {
            PacketModifier.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("0A 00 00 01"));

        assertTrue(TunPacketValidator.isValidTunPacket(packet, 32, 1500));
        // A buffer of 28 bytes is shorter than the 32 in the header's total length field.
        assertEquals("ipv4 total length bigger than buffer len", TunPacketValidator.check(packet, 0, 28, 1500).reason);
        // With an MTU of 30, the 32-byte packet is too big.
        assertEquals("packet bigger than mtu", TunPacketValidator.check(packet, 0, 32, 30).reason);
        // 0x60 marks IPv6, and 4 bytes are far too short for it.
        assertFalse(TunPacketValidator.isValidTunPacket(new byte[] {0x60, 0, 0, 0}, 4, 1500));

        Application app = AndroidHost.app();
        PacInstaller.installIfNeeded(app);
        assertEquals(asset(app, "pac.txt"), new String(Files.readAllBytes(PacInstaller.getPacFile(app).toPath())));
        File trojanPac = new File(PacFileHelper.getPacFilePath(app));
        assertEquals(new File(app.getFilesDir(), "config/trojan/pac.txt"), trojanPac);
        assertEquals(asset(app, "trojan/pac.txt"), new String(Files.readAllBytes(trojanPac.toPath())));

        assertFalse(TxtFileUtil.exists(app, "t.txt"));
        assertTrue(TxtFileUtil.save(app, "t.txt", "一") && TxtFileUtil.append(app, "t.txt", "二"));
        // Saving then appending gives the two texts joined with a trailing newline.
        assertEquals("一二\n", TxtFileUtil.read(app, "t.txt"));
        assertTrue(TxtFileUtil.delete(app, "t.txt"));
        // After delete, reading the missing file gives "".
        assertEquals("", TxtFileUtil.read(app, "t.txt"));

        String password = PasswordUtils.getPsw(32);
        assertTrue(password, password.matches("[0-9a-zA-Z~!@#$%^&*()_+.,|<>?]{32}"));
        // [!-~] is printable ASCII without space.
        assertTrue(PasswordUtils.randomPassword(16).matches("[!-~]{16}"));
        // Equal bounds must return that bound, so both ends are inclusive.
        assertEquals(7, PasswordUtils.randInt(7, 7));

        // The standard SHA-224 digest of "abc", as lowercase hex.
        assertEquals("23097d223405d8228642a477bda255b32aadbce4bda0b3f7e36c9da7", Sha224Util.encryptThisString("abc"));
        assertEquals(Socks5AddressType.IPv4, IpUtil.parseAddress("10.0.0.1"));
        assertEquals(Socks5AddressType.IPv6, IpUtil.parseAddress("::1"));
        assertEquals(Socks5AddressType.DOMAIN, IpUtil.parseAddress("example.org"));
    }

    @Test
    public void checksumsFoldEveryCarryAndTheTransportSumStopsAtThePacketsEnd() {
        // An ICMP packet to 255.255.255.255 with id 0x70E2: from 10.0.0.1 its header sums to 0x2FFFE.
        byte[] icmp = ipv4(1, 28, 28);
        // Bytes 4 and 5 are the IP identification field.
        System.arraycopy(new byte[] {0x70, (byte) 0xE2}, 0, icmp, 4, 2);
        // Destination 255.255.255.255.
        Arrays.fill(icmp, 16, 20, (byte) 0xFF);
        PacketModifier.modifySourceIp(icmp, 0, 28, "10.0.0.1");
        assertEquals(0xFFFF, onesSum(Arrays.copyOf(icmp, 20)));
        // A UDP packet with 7 bytes of 0xB3: its sum carries past 0xFFFF twice.
        byte[] udp = ipv4(17, 35, 35);
        // UDP length 15 = 8-byte header + 7 data bytes, an odd length that needs padding in
        // transportSum.
        System.arraycopy(new byte[] {0x13, (byte) 0x88, 0, 53, 0, 15}, 0, udp, 20, 6);
        Arrays.fill(udp, 28, 35, (byte) 0xB3);
        PacketModifier.modifySourceIp(udp, 0, 35, "10.0.0.1");
        assertEquals(0xFFFF, transportSum(udp, 35));
        // A 60-byte TCP packet at the start of a 1500-byte read buffer that holds older bytes after it.
        byte[] tcp = ipv4(6, 60, 1500);
        // Sequence number 1, data offset 0x50 (5 words, a 20-byte header), flags 0x18.
        System.arraycopy(new byte[] {0x13, (byte) 0x88, 0, 80, 0, 0, 0, 1, 0, 0, 0, 0, 0x50, 0x18}, 0, tcp, 20, 14);
        Arrays.fill(tcp, 40, 60, (byte) 'a');
        // Bytes past the 60-byte packet must not enter the checksum, or this sum would not be
        // 0xFFFF.
        Arrays.fill(tcp, 60, 1500, (byte) 0x55);
        PacketModifier.modifySourceIp(tcp, 0, 60, "10.0.0.1");
        assertEquals(0xFFFF, transportSum(tcp, 60));
    }

    /** An IPv4 header 192.168.0.1 -> 8.8.8.8 at the start of a buffer of the given size. */
    private static byte[] ipv4(int protocol, int length, int size) {
        byte[] packet = new byte[size];
        packet[0] = 0x45;
        packet[3] = (byte) length;
        packet[8] = 64;
        packet[9] = (byte) protocol;
        System.arraycopy(new byte[] {(byte) 192, (byte) 168, 0, 1, 8, 8, 8, 8}, 0, packet, 12, 8);
        return packet;
    }

    /** The ones' complement sum of the pseudo header and the TCP or UDP segment (0xFFFF when its checksum is right). */
    private static int transportSum(byte[] packet, int length) {
        // The pseudo header takes 12 bytes plus a segment of length-20, so length-8 in all,
        // rounded up to even. For length 35 that is 27, and (35-7)&~1 gives 28, which leaves a
        // zero pad byte at the end.
        return onesSum(ByteBuffer.allocate((length - 7) & ~1).put(packet, 12, 8).put((byte) 0).put(packet[9])
                .putShort((short) (length - 20)).put(packet, 20, length - 20).array());
    }

    /**
     * data must have even length, since each step reads a pair. Two folds are needed because the
     * first can carry again: 0x1FFFF folds to 0xFFFF+1 = 0x10000, then to 0+1 = 1.
     */
    private static int onesSum(byte[] data) {
        int sum = 0;
        for (int i = 0; i < data.length; i += 2) {
            sum += (data[i] & 0xFF) << 8 | data[i + 1] & 0xFF;
        }
        sum = (sum & 0xFFFF) + (sum >> 16);
        return (sum & 0xFFFF) + (sum >> 16);
    }

    private static String asset(Application app, String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            // Decoded with the platform default charset, matching how the file content is read
            // back above.
            return new String(in.readAllBytes());
        }
    }
}
