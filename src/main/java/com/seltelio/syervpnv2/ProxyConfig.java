/*
 * Holds per-instance local SOCKS5 and HTTP ports and Trojan server settings, plus one shared
 * routing mode that starts as GLOBAL.
 */
package com.seltelio.syervpnv2;

public class ProxyConfig {
    public static Mode mode = Mode.GLOBAL;

    public int localSocksPort;     // 本地 SOCKS5 端口
    public int localHttpPort;      // 本地 HTTP 端口
    public String trojanServerHost;
    public int trojanServerPort;
    public String trojanPassword;
    public String trojanSniHost;

    public enum Mode {
        GLOBAL, WHITE, BLACK
    }
}
