/*
 * Stand-in for the app's backend (TCP 26030), which can't be had here. One request line in, one
 * reply line out, as the app reads them. It holds its own RSA key pair, keeps devices, accounts
 * and sessions in memory, and is the billing service too: accounts it makes are unpaid (grade
 * A10, expiry now); nothing in it marks an account paid.
 */
package com.seltelio.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class BackendServer {
    public static final int PORT = 26030;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One device that ran the app; it carries its account's data once logged in. */
    public static class Device {
        public String session;
        public int id;
        public long regTime;
        public String grade = "A10";
        public long expire;
        public String android;
        public String fingerprint;
        public String models = "";
        public String version = "";
        public Account account;
        public long loginTime;
        /** Messages this session sent to support, and support's replies waiting for it. */
        public final List<String> toSupport = Collections.synchronizedList(new ArrayList<>());
        public final List<String> replies = Collections.synchronizedList(new ArrayList<>());
        /** Bytes the app reported with upData. */
        public long upward, downward;
    }

    /** A registered user name. */
    public static class Account {
        public String username;
        public String password;
        public String email;
        public String grade = "A10";
        public long expire;
        public final List<Device> devices = new ArrayList<>();
    }

    public interface Handler {
        /** The reply line without its "\n"; the request is the decrypted JSON. */
        String handle(JSONObject request) throws Exception;
    }

    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Handler> handlers = new HashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(100000);
    private final KeyPair keyPair;
    private final String host;
    private ServerSocket serverSocket;

    public BackendServer(String host) throws Exception {
        this.host = host;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        StartRequests.register(this);
        AccountRequests.register(this);
        VpnRequests.register(this);
        ShopRequests.register(this);
        NoticeRequests.register(this);
    }

    public void on(String type, Handler handler) {
        handlers.put(type, handler);
    }

    public String host() {
        return host;
    }

    public BackendServer start() throws IOException {
        serverSocket = new ServerSocket();
        StandIns.listen(serverSocket, InetAddress.getByName(host), PORT, "backend-request", this::serve);
        return this;
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(10000);
            String line = readLine(s.getInputStream());
            if (line == null) {
                return;
            }
            JSONObject request = new JSONObject(line.startsWith("{") ? line : rsaDecrypt(line));
            Handler handler = handlers.get(request.optString("type"));
            String reply = handler == null ? new JSONObject().put("state", false).toString() : handler.handle(request);
            if (reply != null) {
                OutputStream out = s.getOutputStream();
                out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (Exception e) {
            System.err.println("backend stand-in: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }

    // ---- keys and ciphers ----

    /** The public key as the app stores it: Base64 of the X.509 encoding, one line. */
    public String publicKeyText() {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    public String publicKeyMd5() throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(publicKeyText().getBytes(StandardCharsets.UTF_8)));
    }

    /** Base64 of RSA/PKCS1 blocks (256 bytes each) back to the UTF-8 text. */
    public String rsaDecrypt(String base64) throws Exception {
        byte[] data = Base64.getDecoder().decode(base64.trim());
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += 256) {
            out.write(cipher.doFinal(data, offset, Math.min(256, data.length - offset)));
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Reply sealed with the key and IV the client sent (Base64): hex of AES-GCM, 128-bit tag. */
    public static String gcmReply(String text, String keyBase64, String ivBase64) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(keyBase64), "AES"),
                new GCMParameterSpec(128, Base64.getDecoder().decode(ivBase64)));
        return hex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Reply sealed under the client's 32-character password: hex of IV(12) | AES-GCM. */
    public static String passwordReply(String text, String password) throws Exception {
        return hex(sealWithIv(password.getBytes(StandardCharsets.US_ASCII), text.getBytes(StandardCharsets.UTF_8), 128));
    }

    /** IV(12) | AES-GCM with the tag length given (the nodes' frames carry 96 bits). */
    public static byte[] sealWithIv(byte[] key, byte[] plain, int tagBits) throws Exception {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(tagBits, iv));
        byte[] ct = cipher.doFinal(plain);
        byte[] out = new byte[12 + ct.length];
        System.arraycopy(iv, 0, out, 0, 12);
        System.arraycopy(ct, 0, out, 12, ct.length);
        return out;
    }

    public static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    // ---- devices ----

    /** A new device with a fresh session and id, unpaid. */
    public Device register(JSONObject request) {
        Device device = new Device();
        byte[] token = new byte[24];
        RANDOM.nextBytes(token);
        device.session = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
        device.id = nextId.incrementAndGet();
        device.regTime = System.currentTimeMillis();
        device.expire = System.currentTimeMillis() / 1000;
        device.android = request.optString("android");
        device.fingerprint = request.optString("fingerprint");
        device.models = request.optString("models");
        device.version = String.valueOf(request.opt("versiona"));
        devices.put(device.session, device);
        return device;
    }

    public Device device(JSONObject request) {
        String session = request.optString("session", null);
        return session == null ? null : devices.get(session);
    }

    /** The grade and expiry a device is served: its account's once logged in. */
    public static String grade(Device device) {
        return device.account != null ? device.account.grade : device.grade;
    }

    public static long expire(Device device) {
        return device.account != null ? device.account.expire : device.expire;
    }

    public static void main(String[] args) throws Exception {
        StandIns.main(args);
    }
}
