// Stand-in for the app's backend, for runs and tests on this machine (the real backend can't be
// had). The request protocol as the app speaks it: the a/b query parameters are JSON objects,
// AES/ECB/PKCS5 with the app's KeyCacheManager.key, Base64 and URL-encoded; replies are plain JSON
// or, once the app holds a key list, rule prefix + AES/CBC/PKCS5 Base64 (KeyCacheManager.decryptUrl);
// upgrade and patch replies are AES/ECB Base64 with the same key.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Protocol {

    /** KeyCacheManager.key of the app (its request and upgrade key). */
    static final String APP_KEY = "1234567890123456";

    private Protocol() {
    }

    static String encryptEcb(String text) {
        return crypt(Cipher.ENCRYPT_MODE, "AES/ECB/PKCS5Padding", text, APP_KEY, null);
    }

    static String decryptEcb(String base64) {
        return crypt(Cipher.DECRYPT_MODE, "AES/ECB/PKCS5Padding", base64, APP_KEY, null);
    }

    static String encryptCbc(String text, String key, String iv) {
        return crypt(Cipher.ENCRYPT_MODE, "AES/CBC/PKCS5Padding", text, key, iv);
    }

    private static String crypt(int mode, String transformation, String text, String key, String iv) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            SecretKeySpec spec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
            if (iv == null) {
                cipher.init(mode, spec);
            } else {
                cipher.init(mode, spec, new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            }
            if (mode == Cipher.ENCRYPT_MODE) {
                return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            }
            return new String(cipher.doFinal(decodeBase64(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("bad cipher text", e);
        }
    }

    /** Base64 as Android's DEFAULT decoder reads it: line breaks and spaces (a '+' lost to URL decoding) allowed. */
    static byte[] decodeBase64(String text) {
        return Base64.getMimeDecoder().decode(text.trim().replace(' ', '+'));
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] md5Bytes(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The request's parameters: the decrypted a (public) and b (private) objects merged (b wins),
     * plus the "version" request header as "header.version". Plain query parameters other than
     * a/b are kept as they are.
     */
    static JsonObject params(Map<String, String> query, Map<String, String> headers) {
        JsonObject all = new JsonObject();
        for (Map.Entry<String, String> e : query.entrySet()) {
            if (!"a".equals(e.getKey()) && !"b".equals(e.getKey())) {
                all.addProperty(e.getKey(), e.getValue());
            }
        }
        for (String name : new String[]{"a", "b"}) {
            String value = query.get(name);
            if (value == null || value.trim().isEmpty()) {
                continue;
            }
            JsonElement json = JsonParser.parseString(decryptEcb(value));
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                all.add(e.getKey(), e.getValue());
            }
        }
        String version = headers.get("version");
        if (version != null) {
            all.addProperty("header.version", version);
        }
        return all;
    }

    static String str(JsonObject params, String name) {
        JsonElement e = params.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    static long num(JsonObject params, String name) {
        try {
            return (long) Double.parseDouble(str(params, name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Versions as the app keeps them (numbers or text): equal when both read as the same number or text. */
    static boolean sameVersion(String client, JsonElement data) {
        String ours = data == null || data.isJsonNull() ? "" : data.getAsString().trim();
        try {
            return Double.parseDouble(client) == Double.parseDouble(ours);
        } catch (NumberFormatException e) {
            return client.equals(ours);
        }
    }
}
