package com.seltelio.syervpnv2;

import java.net.InetAddress;

/**
 * Process-wide settings and state in static fields. The backend address is a setting: the
 * system property syer.backend (on a device: this machine's loopback address); so is the Crisp
 * chat's website id (syer.crisp).
 */
public class Config {
    public static String server_host = System.getProperty("syer.backend", "127.0.0.1"); //后端地址
    public static String server_static = server_host; //up_ip 固定地址
    public static InetAddress connert_ip = backendAddress(); //注册服务地址
    public static String crisp_website = System.getProperty("syer.crisp", "syer-support"); //Crisp 客服网站ID
    public static int vr_code = 0;
    public static String MessagerLength = "0";
    public static String NoticesLength = "0";
    public static String session = "";
    public static String username = "";
    public static boolean proxy = false;
    public static volatile boolean Tcp_Connert = false;

    private static InetAddress backendAddress() {
        try {
            return InetAddress.getByName(server_host);
        } catch (Exception e) {
            return InetAddress.getLoopbackAddress();
        }
    }
}
