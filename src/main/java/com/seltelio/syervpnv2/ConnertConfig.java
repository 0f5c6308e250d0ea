/*
 * Mutable static connection settings shared process-wide; both port fields default to 443.
 */
package com.seltelio.syervpnv2;

public class ConnertConfig {
    public static String server = "";
    public static int port = 443;
    public static int tcp = 443;
    public static String secret = "";
    public static int request_node=-1;
}
