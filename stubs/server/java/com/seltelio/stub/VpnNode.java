/*
 * Stand-in for the TCP VPN node BlueTcpService talks to (frames: u32 big-endian length | body).
 * The handshake is the RSA text the app seals with the backend's public key; the node opens it
 * with the backend's private key, looks the session up in the backend and answers, sealed with the
 * AES key the app sent (IV(12) | AES-GCM with a 96-bit tag, as hex): state 200 and a tunnel
 * address for a known, unexpired session, state 403 otherwise. Then it answers heartbeats
 * (0A 0A -> 0A 00 64) and plays the far side of the tunnel: an ICMP echo request comes back as
 * the echo reply built from it; other packets are dropped. dropSessions ends every open tunnel;
 * a test may queue raw bytes that answer the next handshakes (a cut or odd reply), after which the
 * node hangs up.
 */
package com.seltelio.stub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public class VpnNode {
    public static final int PORT = 26443;
    private final BackendServer backend;
    private final Map<String, String> addresses = new ConcurrentHashMap<>();
    private final Set<Socket> sessions = ConcurrentHashMap.newKeySet();
    /** Each answers one handshake as it is, instead of the node's reply; then the node hangs up. */
    public final Queue<byte[]> rawReplies = new ConcurrentLinkedQueue<>();
    private ServerSocket serverSocket;

    public VpnNode(BackendServer backend) {
        this.backend = backend;
    }

    public VpnNode start() throws IOException {
        serverSocket = new ServerSocket();
        StandIns.listen(serverSocket, InetAddress.getByName(backend.host()), PORT, "node-session", this::serve);
        return this;
    }

    private void serve(Socket socket) throws Exception {
        sessions.add(socket);
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            JSONObject request = new JSONObject(backend.rsaDecrypt(new String(readFrame(in), StandardCharsets.UTF_8)));
            byte[] raw = rawReplies.poll();
            if (raw != null) {
                out.write(raw);
                out.flush();
                return;
            }
            BackendServer.Device device = backend.device(request);
            boolean admitted = device != null && BackendServer.expire(device) > System.currentTimeMillis() / 1000;
            JSONObject reply = new JSONObject().put("state", admitted ? 200 : 403);
            if (admitted) {
                reply.put("ip", addresses.computeIfAbsent(device.session, k -> "10.8.0." + (2 + addresses.size())));
            }
            byte[] key = Base64.getDecoder().decode(request.getString("secret"));
            writeFrame(out, BackendServer.hex(BackendServer.sealWithIv(key, reply.toString().getBytes(StandardCharsets.UTF_8), 96))
                    .getBytes(StandardCharsets.US_ASCII));
            while (admitted) {
                byte[] packet = readFrame(in);
                if (packet.length == 2 && packet[0] == 10 && packet[1] == 10) {
                    writeFrame(out, new byte[]{10, 0, 100});
                } else {
                    byte[] echo = UdpNode.echoReply(packet);
                    if (echo != null) {
                        writeFrame(out, echo);
                    }
                }
            }
        } catch (IOException e) {
            // the app closed the tunnel
        } finally {
            sessions.remove(socket);
        }
    }

    /** How many connections the node holds open. */
    public int openSessions() {
        return sessions.size();
    }

    /** Ends every open tunnel, as a node restart does; the app connects again. */
    public void dropSessions() throws IOException {
        for (Socket socket : sessions) {
            socket.close();
        }
    }

    private static byte[] readFrame(DataInputStream in) throws IOException {
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        return body;
    }

    private static synchronized void writeFrame(DataOutputStream out, byte[] body) throws IOException {
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }
}
