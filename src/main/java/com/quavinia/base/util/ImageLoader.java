/*
 * Loads images for views and callers in this order: a memory cache of decoded bitmaps, then a disk
 * cache of downloaded files, then the network. loadInto records the view's latest URL in pending,
 * runs fetchBitmap on the app's cache thread pool and posts the result to the main thread.
 * fetchBitmap gets the file through getFile and then decodes it with power-of-two sampling. init
 * sets the disk directory, but getFile creates the same directory itself when init was not called.
 */
package com.quavinia.base.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.compont.ImageTransform;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Image loading over OkHttp and BitmapFactory: a disk cache of the downloaded files (cache/images,
 * named by the URL's MD5) and a memory cache of decoded bitmaps. load* calls work in the background
 * and set the bitmap on the main thread if the view still waits for that URL.
 */
public class ImageLoader {

    private static volatile ImageLoader instance;

    /**
     * This client is separate from HttpUtils and has its own timeouts, with a longer read timeout
     * for image bodies.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps each view to the URL it last asked for. Weak keys let views that are no longer
     * referenced drop out. All access is synchronized on the map itself.
     */
    private final Map<ImageView, String> pending = new WeakHashMap<>();
    private final LruCache<String, Bitmap> memoryCache;
    private File diskDir;

    private ImageLoader() {
        // The budget is one eighth of the maximum heap, counted in KB, for example 32768 KB for a
        // 256 MB heap.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // The size is in KB so that it matches the unit of the budget.
                return value.getByteCount() / 1024;
            }
        };
    }

    /**
     * Double-checked locking on the volatile field creates a single instance.
     */
    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        diskDir = new File(context.getCacheDir(), "images");
        if (!diskDir.exists()) {
            diskDir.mkdirs();
        }
    }

    /**
     * Width and height 0 mean the image is decoded at full size.
     */
    public void load(ImageView view, String url) {
        loadInto(view, url, 0, 0, null);
    }

    public void loadResized(ImageView view, String url, int width, int height) {
        loadInto(view, url, width, height, null);
    }

    public void loadTransformed(ImageView view, String url, ImageTransform transform) {
        loadInto(view, url, 0, 0, transform);
    }

    /** Downloads the file into the disk cache in the background. */
    public void preload(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // The file is discarded here. The call only warms the disk cache.
                getFile(url);
            }
        });
    }

    /**
     * Blocking: the bitmap decoded at about width x height (0 = full size), or null. Call it off
     * the main thread.
     */
    public Bitmap fetchBitmap(String url, int width, int height) {
        return fetchBitmap(url, width, height, null);
    }

    private Bitmap fetchBitmap(String url, int width, int height, ImageTransform transform) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // The key carries size and transform, for example "u#200x100", so each size of one URL is
        // cached on its own while the disk holds one file per URL.
        String key = url + "#" + width + "x" + height + (transform == null ? "" : "#" + transform.key());
        Bitmap bitmap = memoryCache.get(key);
        if (bitmap != null) {
            return bitmap;
        }
        File file = getFile(url);
        if (file == null) {
            return null;
        }
        bitmap = decode(file, width, height);
        if (bitmap != null && transform != null) {
            // The transformed bitmap, not the decoded one, is what the memory cache keeps.
            bitmap = transform.transform(bitmap);
        }
        if (bitmap != null) {
            memoryCache.put(key, bitmap);
        }
        return bitmap;
    }

    private void loadInto(final ImageView view, final String url, final int width, final int height,
                          final ImageTransform transform) {
        if (view == null) {
            return;
        }
        // The URL is recorded before the empty check, so an empty URL still replaces an earlier
        // request and that earlier result is then dropped.
        synchronized (pending) {
            pending.put(view, url);
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetchBitmap(url, width, height, transform);
                // On failure the view is left as it was and its pending entry remains.
                if (bitmap == null) {
                    Logger.info("ImageLoader", "no image from " + url);
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only a result for the view's latest URL is shown. With two loads of the
                        // same URL, the first to arrive removes the entry and the second then
                        // finds none and returns.
                        synchronized (pending) {
                            if (!url.equals(pending.get(view))) {
                                return;
                            }
                            pending.remove(view);
                        }
                        view.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    /** The cached file of url, downloaded first when missing; null on failure. */
    private File getFile(String url) {
        // This falls back to the application context when init was not called first.
        File dir = diskDir;
        if (dir == null) {
            dir = new File(BaseApplication.getContext().getCacheDir(), "images");
            dir.mkdirs();
            diskDir = dir;
        }
        File file = new File(dir, Md5Util.md5(url));
        // An empty file counts as missing and is downloaded again.
        if (file.exists() && file.length() > 0) {
            return file;
        }
        // The thread id in the temp name keeps threads downloading the same URL from writing into
        // one file.
        File temp = new File(dir, file.getName() + ".tmp" + Thread.currentThread().getId());
        try {
            Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            try {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    return null;
                }
                FileOutputStream out = new FileOutputStream(temp);
                try {
                    // body.bytes() holds the whole image in memory before it is written.
                    out.write(body.bytes());
                } finally {
                    out.close();
                }
            } finally {
                response.close();
            }
            // Rename can fail when another thread has already created the file. In that case its
            // copy is used.
            if (temp.renameTo(file) || file.exists()) {
                return file;
            }
        } catch (Exception e) {
            Logger.info("ImageLoader", url + " : " + e);
        } finally {
            // The temp file is always deleted. After a successful rename it no longer exists, so
            // nothing is removed.
            temp.delete();
        }
        return null;
    }

    /**
     * Bounds are read first, then the sample doubles while half the size still covers the target.
     * For example, 1920x1080 for 400x300 gives sample 2 and decodes at 960x540. Fresh options
     * clear inJustDecodeBounds, and out of memory returns null.
     */
    private static Bitmap decode(File file, int width, int height) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (width > 0 && height > 0) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                int sample = 1;
                while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                    sample *= 2;
                }
                options = new BitmapFactory.Options();
                options.inSampleSize = sample;
            }
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (OutOfMemoryError e) {
            Logger.info("ImageLoader", "out of memory decoding " + file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
