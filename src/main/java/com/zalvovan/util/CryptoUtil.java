/*
 * Converts between bytes and hex text in both directions, passing null through as null; hex2Bytes
 * reads two characters per byte and bytes2Hex writes two.
 */
package com.zalvovan.util;

/**
 * Hex strings for the cipher keys, IVs and cipher texts.
 */
public class CryptoUtil {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private CryptoUtil() {
    }

    /**
     * Turns a hex string, in either case, into its bytes: "0aFF" gives {0x0a, 0xff}. A null string
     * gives null; an odd length or a non-hex character throws IllegalArgumentException.
     */
    public static byte[] hex2Bytes(String hex) {
        if (hex == null) {
            return null;
        }

        int length = hex.length();
        if (length % 2 != 0) {
            throw new IllegalArgumentException("hex string has an odd length: " + length);
        }

        byte[] bytes = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            int high = Character.digit(hex.charAt(i), 16);
            int low = Character.digit(hex.charAt(i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not a hex string: " + hex);
            }
            // The first character is the high nibble: for "fF", high 15 and low 15 give (15 << 4)
            // | 15 = 255, stored as byte -1.
            bytes[i / 2] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * Writes the bytes as lowercase hex, two digits a byte. Null gives null.
     */
    public static String bytes2Hex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns the signed byte into 0 to 255 first: byte -1 becomes 255, giving
            // digits f and f, where -1 >>> 4 alone would index far past the table.
            int value = bytes[i] & 0xff;
            hex[i * 2] = HEX_DIGITS[value >>> 4];
            hex[i * 2 + 1] = HEX_DIGITS[value & 0x0f];
        }
        return new String(hex);
    }
}
