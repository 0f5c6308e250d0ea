/*
 * Converts hex text to bytes, two digits per byte; odd length or a character that is not a hex
 * digit throws IllegalArgumentException, and empty text gives an empty array.
 */
package com.seltelio.syervpnv2;

public class HexUtil {
    /** Hex text (either case, surrounding white space ignored) to bytes. */
    public static byte[] parseHexString(String hex) {
        String text = hex.trim();
        if (text.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] out = new byte[text.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(text.charAt(2 * i), 16);
            int low = Character.digit(text.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not hex: " + text.substring(2 * i, 2 * i + 2));
            }
            // For example, "7F" gives 7 and 15, so 0x7F (127); "ff" gives 255, stored as the byte
            // -1.
            out[i] = (byte) (high << 4 | low);
        }
        return out;
    }
}
