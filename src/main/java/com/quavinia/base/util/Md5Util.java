/*
 * Computes MD5 digests of a file's bytes or a string's UTF-8 bytes and renders them as 32
 * lowercase hex characters through toHex.
 */
package com.quavinia.base.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    /**
     * 获取文件的md5值
     */
    public static String fileMd5(File file) {
        // If the MD5 algorithm is unavailable, the result is an empty string. Read errors are only
        // printed, so the hex of the bytes digested before the failure comes back.
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
        try {
            byte[] buf = new byte[1024];
            int len = 0;
            InputStream is = new FileInputStream(file);
            while ((len = is.read(buf)) > 0) {
                md.update(buf, 0, len);
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toHex(md.digest());
    }

    /**
     * 获取字符串的md5值
     */
    public static String md5(String value) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(value.getBytes("utf-8"));
            return toHex(md.digest());
        } catch (Exception e) {
            // Unlike fileMd5, this method raises every failure, including a null value, as a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    private static String toHex(byte[] bytes) {

        final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
        StringBuilder ret = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // The high nibble is shifted down and masked first, then the low nibble. The mask also
            // drops the sign bits a negative byte gains from the shift. Example: byte 0x3A gives 3
            // then A, which the final lower-casing turns into 3a.
            ret.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0f]);
            ret.append(HEX_DIGITS[bytes[i] & 0x0f]);
        }

        return ret.toString().toLowerCase();
    }
}
