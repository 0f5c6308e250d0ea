/*
 * Loads trojan_jni on first use of the class and declares three native calls: initialise the core
 * from a config path, start it and stop it.
 */
package com.seltelio.syervpnv2;

public class TrojanNative {
    static {
        System.loadLibrary("trojan_jni");
    }

    public static native int initCore(String configPath);
    public static native int startCore();
    public static native void stopCore();
}
