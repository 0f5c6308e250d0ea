/*
 * Starts the stand-ins on this machine: the backend (TCP 26030), the UDP VPN node (key exchange
 * TCP 3389, UDP node), the TCP VPN node (26443) and the trojan server (22004) on the address of
 * the system property syer.backend (default 127.0.0.1).
 */
package com.seltelio.stub;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class StandIns {
    public static BackendServer backend;
    public static UdpNode udpNode;
    public static VpnNode node;
    public static TrojanServer trojan;

    interface Work {
        void run() throws Exception;
    }

    interface Session {
        void serve(Socket socket) throws Exception;
    }

    /** Starts every stand-in once; a port another process already serves is left to it. */
    public static synchronized void startAll() throws Exception {
        String host = System.getProperty("syer.backend", "127.0.0.1");
        if (backend == null) {
            backend = new BackendServer(host);
            try {
                backend.start();
            } catch (BindException e) {
                System.out.println("backend already running on " + host);
            }
        }
        if (udpNode == null) {
            udpNode = new UdpNode(backend);
            try {
                udpNode.start();
            } catch (BindException e) {
                System.out.println("key exchange already running on " + host);
            }
        }
        if (node == null) {
            node = new VpnNode(backend).start();
            trojan = new TrojanServer(host).start();
        }
    }

    /** The app's node and trojan settings, pointed at these stand-ins. */
    public static void pointSettings() {
        com.seltelio.syervpnv2.ConnertConfig.server = backend.host();
        com.seltelio.syervpnv2.ConnertConfig.tcp = VpnNode.PORT;
        com.seltelio.syervpnv2.TrojanConfig.address = backend.host();
        com.seltelio.syervpnv2.TrojanConfig.port = TrojanServer.PORT;
        com.seltelio.syervpnv2.TrojanConfig.sni = TrojanServer.SNI;
        com.seltelio.syervpnv2.TrojanConfig.password = trojan.password;
    }

    static void daemon(String name, Work work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (Exception e) {
                // the connection or server ended
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** Binds the socket, then accepts connections for good, serving each on a daemon thread of its own. */
    static void listen(ServerSocket server, InetAddress host, int port, String name, Session session) throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        daemon(name + "-accept", () -> {
            while (true) {
                Socket socket = server.accept();
                daemon(name, () -> session.serve(socket));
            }
        });
    }

    public static void main(String[] args) throws Exception {
        startAll();
        System.out.println("stand-ins running; Ctrl-C stops them");
        Thread.currentThread().join();
    }
}
