// Stand-in for the app's backend, for runs and tests on this machine: its hand-made data, read
// from the JSON files in stubs/backend/data (or the folder the system property backend.data names),
// and the placeholders the served text may hold: {base} (http://127.0.0.1:port), {host}
// (127.0.0.1:port) and {md5:NAME} (MD5 of the generated file /files/NAME).
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {

    private static final Pattern MD5 = Pattern.compile("\\{md5:([^}]+)\\}");

    final JsonObject channels;
    final JsonObject settings;
    final JsonObject ads;
    final JsonObject guide;
    final JsonObject updates;
    private final String base;

    Store(String base) {
        this.base = base;
        channels = load("channels.json");
        settings = load("settings.json");
        ads = load("ads.json");
        guide = load("guide.json");
        updates = load("updates.json");
    }

    private static JsonObject load(String name) {
        try {
            String dir = System.getProperty("backend.data");
            File file = new File(dir != null ? dir : "stubs/backend/data", name);
            String text;
            if (file.isFile()) {
                text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            } else {
                try (InputStream in = Store.class.getResourceAsStream("/backend/data/" + name)) {
                    if (in == null) {
                        throw new IllegalStateException("backend data not found: " + file.getAbsolutePath());
                    }
                    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    text = new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
            }
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("backend data " + name + ": " + e, e);
        }
    }

    /** Fills the placeholders of a served text. */
    String fill(String text) {
        text = text.replace("{base}", base).replace("{host}", base.substring("http://".length()));
        Matcher m = MD5.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Protocol.md5(file(m.group(1))));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** The bytes of a downloadable file (apk, patch): 48 KB derived from its name, so nothing binary is kept. */
    static byte[] file(String name) {
        byte[] data = new byte[48 * 1024];
        new Random(name.hashCode()).nextBytes(data);
        return data;
    }

    JsonObject obj(JsonObject parent, String name) {
        JsonElement e = parent.get(name);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }
}
