/*
 * Hashes a string with SHA-224 and returns the digest as lowercase hex padded to 56 characters.
 */
package com.privozo.trojan.client.netty.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha224Util {
    public static String encryptThisString(String input){
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-224");
            // getBytes without a charset uses the platform default encoding, so non-ASCII input
            // hashes according to that setting.
            byte[] messageDigest = md.digest(input.getBytes());

            // Signum 1 reads the digest as a positive number, so toString(16) never yields a minus
            // sign.
            BigInteger no = new BigInteger(1, messageDigest);

            // A SHA-224 digest is 56 hex characters; restore leading zeros lost by BigInteger
            StringBuilder hashText = new StringBuilder(no.toString(16));
            while (hashText.length() < 56) {
                hashText.insert(0, "0");
            }
            return hashText.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
