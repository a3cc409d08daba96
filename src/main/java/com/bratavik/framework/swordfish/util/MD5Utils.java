/*
 * Hashes text to a lowercase hex MD5 string.
 */
package com.bratavik.framework.swordfish.util;

import java.security.MessageDigest;

public class MD5Utils {

    /** UTF-8 字节的 MD5, 小写十六进制 */
    public static String encode(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // OR-ing with 0x100 forces three hex digits, so substring(1) keeps two of them
                // with any leading zero; byte 0x0a gives "10a", then "0a".
                sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
