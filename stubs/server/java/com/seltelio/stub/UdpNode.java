/*
 * Stand-in for the legacy UDP VPN node (ReconnertService, BlueVpnService): the key exchange on
 * TCP 3389 and the UDP tunnel node. The exchange decrypts the request with the backend's private
 * key, serves only a session the backend holds whose account has not expired, and answers the
 * node's UDP port and a fresh secret; a test may have it refuse the next exchanges for now (503).
 * The node finds the client's key by trial decryption of the connect frame, hands out a count and
 * a tunnel address, answers keep-alives and reconnect frames, ends the client on its exit frame
 * and, inside the tunnel, answers ICMP echo requests with echo replies; other packets go nowhere.
 */
package com.seltelio.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class UdpNode {
    public static final int KEY_PORT = 3389;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One client after its key exchange; count is set once it connected. */
    private static class Client {
        byte[] key;
        String secret;
        int count;
    }

    private final BackendServer backend;
    private final List<Client> exchanged = new CopyOnWriteArrayList<>();
    private final Map<Integer, Client> connected = new ConcurrentHashMap<>();
    private final AtomicInteger nextCount = new AtomicInteger(2);
    public final AtomicInteger refuseNext = new AtomicInteger();
    private DatagramSocket node;

    public UdpNode(BackendServer backend) {
        this.backend = backend;
    }

    public UdpNode start() throws IOException {
        InetAddress host = InetAddress.getByName(backend.host());
        node = new DatagramSocket(new InetSocketAddress(host, 0));
        StandIns.listen(new ServerSocket(), host, KEY_PORT, "node-3389-request", this::exchange);
        StandIns.daemon("node-udp", this::serveUdp);
        return this;
    }

    private void exchange(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(10000);
            String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            JSONObject request = new JSONObject(backend.rsaDecrypt(line));
            BackendServer.Device device = backend.devices.get(request.optString("session"));
            JSONObject reply = new JSONObject();
            if (refuseNext.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                reply.put("state", 503);
            } else if (device == null || !"connert".equals(request.optString("type"))) {
                reply.put("state", 404);
            } else if (BackendServer.expire(device) <= System.currentTimeMillis() / 1000) {
                reply.put("state", 403);
            } else {
                Client client = new Client();
                client.key = Base64.getDecoder().decode(request.getString("secret"));
                byte[] secret = new byte[16];
                RANDOM.nextBytes(secret);
                client.secret = BackendServer.hex(secret);
                exchanged.add(client);
                reply.put("state", 200).put("port", node.getLocalPort()).put("secret", client.secret);
            }
            s.getOutputStream().write((reply + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.err.println("node stand-in 3389: " + e);
        }
    }

    private void serveUdp() {
        byte[] buffer = new byte[2048];
        while (true) {
            DatagramPacket in = new DatagramPacket(buffer, buffer.length);
            try {
                node.receive(in);
                byte[] reply = answer(Arrays.copyOf(in.getData(), in.getLength()));
                if (reply != null) {
                    node.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
                }
            } catch (Exception e) {
                System.err.println("node stand-in udp: " + e);
            }
        }
    }

    private byte[] answer(byte[] frame) throws Exception {
        if (frame.length <= 1) {
            return new byte[] {1}; // keep-alive answered
        }
        int length = frame.length;
        if (frame[0] == 10 && frame[length - 1] == 10 && length > 6) {
            // connect 0A|i32 -1|IV|ct|0A, or reconnect 0A|i32 count|IV|ct|0A
            byte[] sealed = Arrays.copyOfRange(frame, 5, length - 1);
            Client known = connected.get(ByteBuffer.wrap(frame, 1, 4).getInt());
            for (Client client : known != null ? List.of(known) : exchanged) {
                JSONObject json = json(open(client.key, sealed), 0);
                if (json != null && client.secret.equals(json.optString("paswowrd"))) {
                    if (known != null && "reconnert".equals(json.optString("type"))) {
                        return new byte[] {1};
                    }
                    if (known == null && "connert".equals(json.optString("type"))) {
                        exchanged.remove(client);
                        client.count = nextCount.getAndIncrement();
                        connected.put(client.count, client);
                        String address = "10.9." + (client.count >> 8 & 255) + "." + (client.count & 255);
                        byte[] reply = new JSONObject().put("count", client.count).put("address", address).toString().getBytes(StandardCharsets.UTF_8);
                        return BackendServer.sealWithIv(client.key, ByteBuffer.allocate(1 + reply.length).put((byte) 1).put(reply).array(), 96);
                    }
                }
            }
        }
        // data IV|ct|i32 count; exit the same with plaintext 00|json|00
        Client client = length < 28 ? null : connected.get(ByteBuffer.wrap(frame, length - 4, 4).getInt());
        byte[] plain = client == null ? null : open(client.key, Arrays.copyOf(frame, length - 4));
        if (plain == null || plain.length == 0) {
            return null;
        }
        if (plain[0] == 0) {
            JSONObject json = json(plain, 1);
            if (json != null && "exit".equals(json.optString("type")) && client.secret.equals(json.optString("password"))) {
                connected.remove(client.count);
            }
            return null;
        }
        byte[] echo = echoReply(plain);
        return echo == null ? null : BackendServer.sealWithIv(client.key, echo, 96);
    }

    private static JSONObject json(byte[] plain, int skip) {
        try {
            return new JSONObject(new String(plain, skip, plain.length - skip, StandardCharsets.UTF_8).trim().replace("\0", ""));
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] open(byte[] key, byte[] sealed) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(96, sealed, 0, 12));
            return cipher.doFinal(sealed, 12, sealed.length - 12);
        } catch (Exception e) {
            return null;
        }
    }

    /** The echo reply to an IPv4 ICMP echo request; null for any other packet (both nodes). */
    static byte[] echoReply(byte[] packet) {
        if (packet.length < 28) {
            return null;
        }
        int header = (packet[0] & 15) * 4;
        int total = Math.min(packet.length, (packet[2] & 255) << 8 | packet[3] & 255);
        if ((packet[0] & 0xf0) != 0x40 || total < header + 8 || packet[9] != 1 || packet[header] != 8) {
            return null;
        }
        byte[] reply = Arrays.copyOf(packet, total);
        System.arraycopy(packet, 16, reply, 12, 4);
        System.arraycopy(packet, 12, reply, 16, 4);
        reply[8] = 64;
        reply[header] = 0;
        checksum(reply, 10, 0, header);
        checksum(reply, header + 2, header, total - header);
        return reply;
    }

    private static void checksum(byte[] b, int at, int from, int length) {
        b[at] = b[at + 1] = 0;
        int sum = 0;
        for (int i = from; i < from + length; i += 2) {
            sum += (b[i] & 255) << 8 | (i + 1 < from + length ? b[i + 1] & 255 : 0);
        }
        sum = (sum & 0xffff) + (sum >> 16);
        sum = ~(sum + (sum >> 16));
        b[at] = (byte) (sum >> 8);
        b[at + 1] = (byte) sum;
    }
}
