/*
 * Starts the stand-ins on this machine: the backend (TCP 26030) and the UDP VPN node (key exchange
 * TCP 3389, UDP node) on the address of the system property syer.backend (default 127.0.0.1).
 */
package com.seltelio.stub;

import java.io.IOException;
import java.net.BindException;

public class StandIns {
    public static BackendServer backend;
    public static UdpNode udpNode;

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
    }

    public static void main(String[] args) throws Exception {
        startAll();
        System.out.println("stand-ins running; Ctrl-C stops them");
        Thread.currentThread().join();
    }
}
