/*
 * Encrypts and decrypts frames with AES-GCM, where each frame carries its own nonce. encrypt_IV
 * draws a fresh random 12-byte IV on every call and puts it in front of the output. decrypt_IV
 * reads the first 12 bytes back as the IV. The key length picks AES-128, -192 or -256.
 */
package com.seltelio.save;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM whose output carries its IV: IV(12) | cipher text | tag(96 bits), the tag length of
 * the UDP data frames.
 */
public class AesGcm {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] encrypt_IV(byte[] key, byte[] plain) throws Exception {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 96-bit tag adds 12 bytes, so 100 plain bytes give a 124-byte frame: 12 IV, 100
        // cipher text, 12 tag.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(96, iv));
        byte[] ct = cipher.doFinal(plain);
        byte[] out = Arrays.copyOf(iv, 12 + ct.length);
        System.arraycopy(ct, 0, out, 12, ct.length);
        return out;
    }

    public static byte[] decrypt_IV(byte[] key, byte[] ivCt) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(96, ivCt, 0, 12));
        // A frame that was altered, or the wrong key, makes doFinal throw AEADBadTagException.
        return cipher.doFinal(ivCt, 12, ivCt.length - 12);
    }
}
