/*
 * Loads the tun2socks_jni native library on first use of the class.
 */
package com.seltelio.syervpnv2;

public final class Tun2SocksNative {

    static {
        System.loadLibrary("tun2socks_jni");
    }
}
