/*
 * Converts between bytes and standard Base64 text through java.util.Base64, reading strings in the
 * platform charset.
 */
package com.jaltenor.fabric.common.encryption;

public class Base64 {
    public static byte[] decode(String s) {
        return java.util.Base64.getDecoder().decode(s.getBytes());
    }

    public static String encode(byte[] b) {
        return new String(java.util.Base64.getEncoder().encode(b));
    }
}
