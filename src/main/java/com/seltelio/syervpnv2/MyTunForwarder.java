/*
 * Loads the native tun2socks library when the class is first used and exposes its native run call,
 * which takes a TUN descriptor, SOCKS address, MTU and log level.
 */
package com.seltelio.syervpnv2;

public class MyTunForwarder {
    static {
        System.loadLibrary("tun2socks");
    }

    public static native void run(
        int tapFd,              // TUN/TAP文件句柄
        String socksServer,     // SOCKS5代理地址
        int mtu,               // MTU值
        int loglevel           // 日志级别
    );
}
