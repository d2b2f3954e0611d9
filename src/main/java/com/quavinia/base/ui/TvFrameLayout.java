/*
 * Scales each child with whatever factor the shared ScreenScaler holds when the child is added, so
 * ScreenScaler.init must have run first.
 */
package com.quavinia.base.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 添加子控件时按屏幕比例缩放其尺寸、内边距、外边距和字号。
 */

public class TvFrameLayout extends FrameLayout {
    public TvFrameLayout(Context context) {
        super(context);
    }

    public TvFrameLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TvFrameLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // Scaling runs before super.addView, so the parent stores the scaled params. Reusing the
        // same params object scales it again, and FrameLayout margins are left unscaled.
        ScreenScaler.getInstance().scaleView(child, params);
        super.addView(child, params);
    }
}
