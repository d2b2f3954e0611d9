/*
 * A LinearLayout that passes each child given to the two-argument addView through
 * ScreenScaler.scaleView, so its size, padding, margins and text follow the screen scale.
 */
package com.quavinia.base.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class TvLinearLayout extends LinearLayout {
    public TvLinearLayout(Context context) {
        super(context);
    }

    public TvLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TvLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // Scaling runs before super.addView with the factor in effect at that moment, so later
        // init calls do not rescale children already added.
        ScreenScaler.getInstance().scaleView(child, params);
        super.addView(child, params);
    }

}
