/*
 * Shared static settings for the Trojan client: server address, ports, SNI and password, plus a
 * proxy mode that starts as "pac" and a PAC model map that stays null until filled.
 */
package com.seltelio.syervpnv2;

import com.privozo.trojan.client.netty.models.PacModel;

import java.util.Map;

public class TrojanConfig {
    public static int port=22004;
    public static int sock_port=25100;
    public static String sock_host="";
    public static String sock_sni="";
    public static String address="proxy-node.example";
    public static String sni="www.microsoft.com";
    public static String password="YOUR_TROJAN_PASSWORD";
    public static int socks5=1;
    public static String proxy_mode="pac"; //pac mode
    public static int state=1;
    public static int bindport;
    public static Map<String, PacModel> pacModelMap = null;
}
