// Stand-in for GifImageView (com.felipecsl.gifimageview), which is not served here, with the
// obfuscated member names the app calls: b() starts the animation, c() clears the view. It decodes
// only the first frame of the GIF, with BitmapFactory.
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBytes(byte[] bytes) {
        Bitmap frame = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        setImageBitmap(frame);
    }

    /** startAnimation: only the first frame is shown, so there is nothing to start. */
    public void b() {
    }

    /** clear: drops the frame. */
    public void c() {
        setImageDrawable(null);
    }
}
