/*
 * Converts between hex text and bytes, one byte per pair of digits, and gives bytes back as
 * lowercase pairs.
 */
package com.veltatra.utils;

/**
 * Hex text to bytes and back, two digits a byte ("a1b2" is a1 b2).
 */
public class HexUtil {

    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        // The length is halved by integer division, so an odd trailing digit is dropped: "a1b"
        // gives one byte.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) | Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return bytes;
    }

    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff keeps (byte) 0xa1, which is -95, from printing as a negative
            // number, so it prints as a1.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
