/*
 * Provides static helpers for AES, Blowfish, Base64, URL encoding, SHA-1 and URL signing, built on
 * javax.crypto, android.util.Base64 and URLEncoder. The cipher methods catch every exception and
 * return "", the URL helpers return null on empty input or failure, and sha1Hex returns null on
 * failure. signUrl ties the parts together: it digests the hex device IP, the URL path and a
 * timestamp. It then interleaves that digest with the hex IP, encrypts the result through
 * encryptBlowfishCbc and encodeBase64, and writes sign and ts query parameters.
 */
package com.quavinia.base.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.quavinia.base.manager.KeyCacheManager;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    /**
     * Decodes desc from Base64, then decrypts it with AES-CBC and removes the PKCS5 padding. The
     * key is taken as UTF-8 bytes and must be 16, 24 or 32 bytes long, and vi must come to 16
     * bytes in the platform charset. Any failure, such as a wrong key or bad padding, yields "".
     */
    public static String decryptAesCbcBase64(String desc, String key, String vi) {
        String result = "";
        try {
            byte[] descBytes = decodeBase64(desc.getBytes());
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("utf-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");//使用CBC模式，需要一个向量iv，可增加加密算法的强度
            IvParameterSpec iv = new IvParameterSpec(vi.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
            byte[] finalDescBytes = cipher.doFinal(descBytes);

            result = new String(finalDescBytes, "utf-8");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Decrypts without removing padding, so desc must be a multiple of 16 bytes and any filler
     * bytes at the end stay in the returned string. Here the key is encoded with the platform
     * default charset rather than UTF-8.
     */
    public static String decryptAesCbcNoPadding(byte[] desc, String key, String vi) {
        String result = "";
        try {
            Log.i("test_source","desContent:" + desc.length);
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");//使用CBC模式，需要一个向量iv，可增加加密算法的强度
            IvParameterSpec iv = new IvParameterSpec(vi.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
            byte[] finalDescBytes = cipher.doFinal(desc);

            result = new String(finalDescBytes, "utf-8");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static byte[] decodeBase64(byte[] desc) {
        return Base64.decode(desc, Base64.DEFAULT);
    }

    /**
     * Same no-padding decryption as decryptAesCbcNoPadding, but the IV is passed as raw bytes and
     * the key is encoded as UTF-8.
     */
    public static String decryptAesCbcRaw(byte[] desc, String key, byte[] vi) {
        String result = "";
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("utf-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");//使用CBC模式，需要一个向量iv，可增加加密算法的强度
            IvParameterSpec iv = new IvParameterSpec(vi);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
            byte[] finalDescBytes = cipher.doFinal(desc);

            result = new String(finalDescBytes, "utf-8");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * ECB mode needs no IV: each 16-byte block is decrypted on its own, then the PKCS5 padding is
     * stripped. It reverses encryptAesEcbBase64 when given the same key.
     */
    public static String decryptAesEcbBase64(String desc, String key) {
        String result = "";
        try {
            byte[] descBytes = decodeBase64(desc.getBytes());
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("utf-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            byte[] finalDescBytes = cipher.doFinal(descBytes);

            result = new String(finalDescBytes, "utf-8");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Like decryptAesCbcBase64, but for ciphertext that is already raw bytes.
     */
    public static String decryptAesCbc(byte[] desc, String key, String vi) {
        String result = "";
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("utf-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");//使用CBC模式，需要一个向量iv，可增加加密算法的强度
            IvParameterSpec iv = new IvParameterSpec(vi.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
            byte[] finalDescBytes = cipher.doFinal(desc);

            result = new String(finalDescBytes, "utf-8");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Encodes the content as UTF-8, encrypts it with AES-ECB and PKCS5 padding, then passes it
     * through encodeBase64, so the output is a single line.
     */
    public static String encryptAesEcbBase64(String content, String key) {
        String result = "";
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("utf-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            byte[] finalDescBytes = cipher.doFinal(content.getBytes("utf-8"));

            result = encodeBase64(finalDescBytes);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String encodeBase64(byte[] desc) {
        // Base64.DEFAULT breaks output into lines; the regex removes whitespace and any '*',
        // leaving one unbroken line.
        return new String(Base64.encode(desc, Base64.DEFAULT)).replaceAll("[\\s*\t\n\r]", "");
    }

    /**
     * Builds the string with the platform default charset, unlike the UTF-8 decoding used by the
     * cipher methods.
     */
    public static String decodeBase64ToString(byte[] desc) {
        return new String(Base64.decode(desc, Base64.DEFAULT));
    }

    /**
     * Blowfish has an 8-byte block, so vi must encode to 8 bytes. The output is single-line
     * Base64, or "" on failure.
     */
    public static String encryptBlowfishCbc(String content, String key, String vi) {
        String result = "";
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("utf-8"), "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");//使用CBC模式，需要一个向量iv，可增加加密算法的强度
            IvParameterSpec iv = new IvParameterSpec(vi.getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
            byte[] finalDescBytes = cipher.doFinal(content.getBytes("utf-8"));

            result = encodeBase64(finalDescBytes);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Base64 output may contain '+', '/' and '=', which URLEncoder turns into %2B, %2F and %3D;
     * decodeUrlBase64 undoes both steps in reverse order.
     */
    public static String encodeBase64UrlEncoded(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        try {
            String encoded = encodeBase64(content.getBytes());
            encoded = URLEncoder.encode(encoded, "utf-8");

            return encoded;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String decodeUrlBase64(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        try {
            String decoded = URLDecoder.decode(content, "utf-8");
            decoded = decodeBase64ToString(decoded.getBytes());

            return decoded;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String urlEncode(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        try {
            content = URLEncoder.encode(content, "utf-8");

            return content;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the SHA-1 digest as 40 lowercase hex characters. It returns null if strSrc is null
     * or the algorithm is unavailable, because the catch covers both.
     */
    public static String sha1Hex(String strSrc) {
        String strDes = null;
        byte[] bt = null;

        char hexDigits[] = {'0', '1', '2', '3', '4', '5',
                '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");

            md.update(strSrc.getBytes("UTF-8"));
            bt = md.digest();

            int j = bt.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < bt.length; i++) {
                byte byte0 = bt[i];

                // The byte is sign-extended to an int, but masking after the shift keeps only the
                // high nibble. For byte 0xAB (-85), 0xFFFFFFAB >>> 4 is 0x0FFFFFFA, and & 0xf
                // gives 0xA, so 'a' is written, then 'b' from the low nibble.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];

                str[k++] = hexDigits[byte0 & 0xf];
            }

            strDes = new String(str);
            return strDes;
        } catch (Exception e) {
            return null;
        }
    }


    public static String signUrl(String url) {
        try {
            if (TextUtils.isEmpty(url)) {
                return url;
            }

            // Takes the IP from NetInfoHolder and falls back to HWInfoHelper when that value is
            // empty.
            String strIp = NetInfoHolder.getIp();
            if (TextUtils.isEmpty(strIp)) {
                strIp = HWInfoHelper.getInstance().getIpAddress();
            }

            String items[] = strIp.split("\\.");

            String strHexIp = "";
            for (int i = 0; i < items.length; ++i) {
                String strHex = Integer.toHexString(Integer.valueOf(items[i]));
                if (strHex.length() != 2) {
                    strHex = "0" + strHex;
                }

                strHexIp += strHex;
            }

            URL objUrl = new URL(url);
            // Only the path enters the digest; the host and the existing query do not.
            String strFile = objUrl.getPath();

            // The same nSeconds value goes into the digest and into the ts parameter, so the two
            // always agree.
            long nSeconds = TimeUtil.currentTime();
            String strMd5 = Md5Util.md5(strHexIp + strFile + "YOUR_SIGN_SALT" + nSeconds);

            char md5Array[] = strMd5.toCharArray();
            char ipArr[] = strHexIp.toCharArray();
            char retArr[] = new char[md5Array.length + ipArr.length];

            // interleave: one ip hex char after every four md5 chars while ip chars remain
            int md5Index = 0;
            int ipIndex = 0;
            int index4 = 0;
            // With an 8-char hex IP and a 32-char digest, retArr holds 40 chars. IP chars sit at
            // positions 0, 5, 10 and so on up to 35, with four digest chars between each pair, and
            // the last four digest chars come after position 35. index4 counts digest chars since
            // the last IP char and resets at 4.
            for (int i = 0; i < retArr.length; ++i) {
                if (i == 0) {
                    retArr[i] = ipArr[0];
                    ipIndex++;

                    continue;
                }

                if (index4 == 0 || index4 % 4 != 0) {
                    retArr[i] = md5Array[md5Index++];

                    index4++;
                    continue;
                }

                index4 = 0;

                if (ipIndex < ipArr.length) {
                    retArr[i] = ipArr[ipIndex++];

                    continue;
                }

                retArr[i] = md5Array[md5Index++];
                index4++;
            }

            // The interleaved string is Blowfish-encrypted with values held in KeyCacheManager,
            // then URL-encoded, because the Base64 result may contain '+', '/' and '='.
            String result = URLEncoder.encode(CryptoUtils.encryptBlowfishCbc(String.valueOf(retArr), KeyCacheManager.iv, KeyCacheManager.shortKey),"utf-8");
            // If a sign parameter is already present, sign and ts are replaced in place through
            // UrlUtil. Otherwise both are appended after '?' or '&', depending on whether the URL
            // already has a query.
            if (url.contains("sign=")) {
                url = UrlUtil.replaceQueryParam(url, "sign", result);
                url = UrlUtil.replaceQueryParam(url, "ts", String.valueOf(nSeconds));
            } else {
                url += ((url.contains("?") == true) ? "&" : "?") + "sign=" + result + "&ts=" + nSeconds;
            }

            return url;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return url;
    }
}
