/*
 * Stand-in for the trojan server the app's local proxy (TrojanConfig.address:port) goes through.
 * TLS with a self-signed certificate that keytool makes at start; the JVM is told to trust it
 * (javax.net.ssl.trustStore), as a device would trust the real server's certificate. A request is
 * hex(SHA-224(password)) CRLF, CMD ATYP DST.ADDR DST.PORT CRLF, then payload; a wrong hash or a
 * command other than CONNECT closes the connection. It connects to the target and relays both
 * ways, and keeps the targets it served.
 */
package com.seltelio.stub;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Relays only CONNECT requests and hangs up on any request it rejects. A trojan server, unlike
 * this stub, also relays UDP ASSOCIATE (command 3) and hands a connection whose password hash does
 * not match to its fallback address instead of closing it.
 */
public class TrojanServer {
    public static final int PORT = 22004;
    public static final String SNI = "trojan.stand-in.test";
    public final String password = "stand-in-" + Long.toHexString(System.nanoTime());
    /** "host:port" of each target served, in order. */
    public final List<String> targets = new CopyOnWriteArrayList<>();
    private final String host;
    private ServerSocket serverSocket;

    public TrojanServer(String host) {
        this.host = host;
    }

    public TrojanServer start() throws Exception {
        File store = File.createTempFile("trojan-stand-in", ".p12");
        store.delete();
        store.deleteOnExit();
        String secret = "changeit";
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "trojan", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + SNI,
                "-ext", "SAN=dns:" + SNI + ",ip:" + host, "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", secret, "-keypass", secret).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", secret);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, secret.toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, secret.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        serverSocket = tls.getServerSocketFactory().createServerSocket();
        StandIns.listen(serverSocket, InetAddress.getByName(host), PORT, "trojan-session", this::serve);
        return this;
    }

    private void serve(Socket client) throws Exception {
        try (Socket s = client) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String hash = new String(in.readNBytes(56), StandardCharsets.US_ASCII);
            if (!hash.equals(sha224(password)) || !crlf(in) || in.read() != 1) {
                return;
            }
            int type = in.read();
            String target;
            if (type == 3) {
                target = new String(in.readNBytes(in.read()), StandardCharsets.US_ASCII);
            } else {
                target = InetAddress.getByAddress(in.readNBytes(type == 4 ? 16 : 4)).getHostAddress();
            }
            int port = (in.read() << 8) | in.read();
            if (!crlf(in)) {
                return;
            }
            targets.add(target + ":" + port);
            try (Socket remote = new Socket(target, port)) {
                StandIns.daemon("trojan-down", () -> {
                    relay(remote.getInputStream(), s.getOutputStream());
                    s.close();
                });
                relay(in, remote.getOutputStream());
            }
        }
    }

    private static boolean crlf(InputStream in) throws IOException {
        return in.read() == '\r' && in.read() == '\n';
    }

    private static void relay(InputStream from, OutputStream to) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = from.read(buffer)) > 0; ) {
            to.write(buffer, 0, n);
            to.flush();
        }
    }

    private static String sha224(String text) throws Exception {
        return BackendServer.hex(MessageDigest.getInstance("SHA-224").digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
