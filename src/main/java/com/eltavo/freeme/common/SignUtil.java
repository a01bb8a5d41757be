/*
 * Produces MD5 digests as lower-case hex. sign hashes a string's UTF-8 bytes, and toHex turns any
 * byte array into hex, which DownloadUtils also uses for file digests. Any failure in sign gives
 * "".
 */
package com.eltavo.freeme.common;

import java.security.MessageDigest;

public final class SignUtil {
    private SignUtil() {
    }

    /**
     * 天气请求的签名：MD5 的小写十六进制，例如 "abc" 得到 "900150983cd24fb0d6963f7d28e17f72"
     */
    public static String sign(String text) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xff maps negative bytes to 0–255 so that %02x always prints two digits: -1
            // becomes "ff" and 5 becomes "05". The output is always twice the input length.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
