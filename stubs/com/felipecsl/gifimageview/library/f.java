// Stand-in for the GIF loader (obfuscated name f) that the app calls with the GifImageView library,
// which is not served here: b() is the shared loader, a(view, url) fetches the GIF over HTTP on a
// thread of its own and sets its bytes on the view's thread.
package com.felipecsl.gifimageview.library;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class f {
    private static final f instance = new f();

    public static f b() {
        return instance;
    }

    public void a(final GifImageView view, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    InputStream input = conn.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int size;
                    while ((size = input.read(buffer)) > 0) {
                        out.write(buffer, 0, size);
                    }
                    final byte[] bytes = out.toByteArray();
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setBytes(bytes);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }, "GifLoader").start();
    }
}
