/*
 * Serves one decrypted transport-stream segment. serve reads the Base64 segment URL a and key URL
 * k, the IV text v and the optional header h. It gets the key through M3u8Handler's shared cache,
 * downloads the segment and decrypts it whole in memory, then answers it as video/mp2t. A missing
 * parameter, an unobtainable key, an empty download or a decryption failure each end in null.
 */
package com.quavinia.base.server;

import android.text.TextUtils;

import com.quavinia.base.manager.ServerManager;
import com.quavinia.base.util.CryptoUtils;
import com.quavinia.base.util.HttpUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Fetches one AES-128 segment that M3u8Handler listed and answers it decrypted (AES/CBC as in
 * CryptoUtils, on bytes, with the key from M3u8Handler's cache).
 */
public class TsDecryptHandler extends LocalServerHandler {

    public static String path = "/tsdecrypt";

    @Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        try {
            Map<String, String> parms = session.getParms();
            String tsUrl = decodeParam(parms.get("a"));
            String keyUrl = decodeParam(parms.get("k"));
            String iv = parms.get("v");
            if (TextUtils.isEmpty(tsUrl) || TextUtils.isEmpty(keyUrl) || TextUtils.isEmpty(iv)) return null;
            Map<String, String> headers = parseHeaders(decodeParam(parms.get("h")));

            // The key is obtained first, so no segment is downloaded when the key can't be had.
            byte[] key = M3u8Handler.getKey(keyUrl, headers);
            if (key == null) return null;
            byte[] data = HttpUtils.fetchBytesOrEmptyCopy(tsUrl, headers);
            if (data == null || data.length == 0) return null;

            byte[] plain = decrypt(data, key, ivBytes(iv));
            NanoHTTPD.Response resp = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "video/mp2t", new ByteArrayInputStream(plain));
            resp.addHeader("Access-Control-Allow-Origin", "*");
            resp.addHeader("Cache-Control", "no-cache");
            return resp;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        // doFinal strips the PKCS5 padding. A body whose length is not a multiple of 16, or whose
        // padding is wrong, throws and is answered with null.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /**
     * "0x" hex to 16 bytes, right-aligned.
     */
    private static byte[] ivBytes(String hex) {
        // Hex digits are read in pairs from the right, and missing leading bytes stay zero. For
        // "0x1f2", iv[15] is 0xF2 and iv[14] is 0x01 from the lone leftover digit. Beyond 32
        // digits, only the rightmost 32 are used.
        if (hex.startsWith("0x") || hex.startsWith("0X")) hex = hex.substring(2);
        byte[] iv = new byte[16];
        for (int i = 0; i < 16 && i * 2 < hex.length(); i++) {
            int end = hex.length() - i * 2;
            iv[15 - i] = (byte) Integer.parseInt(hex.substring(Math.max(0, end - 2), end), 16);
        }
        return iv;
    }

    /**
     * h: the Base64 header value as M3u8Handler received it (may be null).
     */
    public static String buildUrl(String tsUrl, String keyUrl, String iv, String h) {
        String url = ServerManager.getInstance().getBaseUrl() + path + "?a=" + CryptoUtils.encodeBase64UrlEncoded(tsUrl)
                + "&k=" + CryptoUtils.encodeBase64UrlEncoded(keyUrl) + "&v=" + iv;
        if (!TextUtils.isEmpty(h)) {
            // h is already Base64, so it is only URL-encoded here; decodeParam in serve turns it
            // back into header lines. v goes in raw as hex text.
            url += "&h=" + CryptoUtils.urlEncode(h);
        }
        return url;
    }
}
