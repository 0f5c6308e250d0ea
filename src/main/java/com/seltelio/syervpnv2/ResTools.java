/*
 * Closes a stream or socket, skipping null and swallowing any IOException from close, so cleanup
 * code needs no try block of its own.
 */
package com.seltelio.syervpnv2;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Quiet, null-safe closing.
 */
public class ResTools {
    public static void closeInput(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }
    }

    public static void closeSocket(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
    }
}
