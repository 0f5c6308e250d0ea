package com.seltelio.aestools;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Replies encrypted under the 32-character password the client sent: AES-256 with that text
 * as the key, data = IV(12) | AES/GCM cipher text | 128-bit tag.
 */
public class AesHelper {
    public static byte[] decrypt(byte[] data, String password) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKeySpec key = new SecretKeySpec(password.getBytes(StandardCharsets.US_ASCII), "AES");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
        return cipher.doFinal(data, 12, data.length - 12);
    }
}
