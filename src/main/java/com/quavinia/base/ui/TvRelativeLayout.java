/*
 * A RelativeLayout that scales its children when they are added, like the frame and linear
 * variants; the shorter constructors chain into the three-argument one.
 */
package com.quavinia.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * 添加子控件时按屏幕比例缩放其尺寸、内边距、外边距和字号。
 */

public class TvRelativeLayout extends RelativeLayout {

    public TvRelativeLayout(Context context) {
        this(context,null);
    }

    public TvRelativeLayout(Context context, AttributeSet attrs) {
        // Passes null attrs from the one-argument form and -1 as defStyleAttr to the
        // three-argument constructor.
        this(context,attrs,-1);
    }

    public TvRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // Scaling must come before super.addView, because RelativeLayout lays the child out from
        // the size and margins held in these params.
        ScreenScaler.getInstance().scaleView(child, params);
        super.addView(child, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only delegates to RelativeLayout's measuring and adds no behaviour of its own.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
