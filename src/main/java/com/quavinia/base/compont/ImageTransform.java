package com.quavinia.base.compont;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Bitmap transform for ImageLoader.loadTransformed: rounds the corners (posters).
 */
public class ImageTransform {

    /** Corner radius in px. */
    private final float radius = 8f;

    /** A new bitmap with rounded corners; the source is left as it is. */
    public Bitmap transform(Bitmap source) {
        if (source == null) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        return result;
    }

    /** Part of the memory-cache key, so transformed and plain bitmaps are kept apart. */
    public String key() {
        return "round" + radius;
    }
}
