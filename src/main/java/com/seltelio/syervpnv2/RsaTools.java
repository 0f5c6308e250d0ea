package com.seltelio.syervpnv2;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Requests to the backend are sealed with its RSA public key: the key text is the Base64 of an
 * X.509 SubjectPublicKeyInfo on one line (PEM armour and line breaks are dropped). The UTF-8
 * plain text is cut into blocks that fit RSA/ECB/PKCS1Padding, the cipher blocks are joined
 * and the whole is Base64 on one line.
 */
public class RsaTools {

    public static String encrypt(String plain, String keyText) throws Exception {
        PublicKey key = publicKey(keyText);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        int blockSize = cipher.getOutputSize(1) - 11;
        byte[] data = (plain == null ? "" : plain).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length || offset == 0; offset += blockSize) {
            out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** Lower-case hex MD5 of the key text. */
    public static String encodeMD5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static PublicKey publicKey(String keyText) throws Exception {
        String base64 = keyText.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        byte[] der = Base64.getDecoder().decode(base64);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }
}
