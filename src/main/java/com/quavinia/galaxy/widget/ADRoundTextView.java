package com.quavinia.galaxy.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Small label with a rounded background, used for the shop tip on a channel row. The background
 * colour comes from the tip data as a colour string such as "#FF5500".
 */
public class ADRoundTextView extends TextView {

    private GradientDrawable background = new GradientDrawable();

    public ADRoundTextView(Context context) {
        this(context, null);
    }

    public ADRoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        background.setCornerRadius(8f);
        background.setColor(Color.RED);
        setBackground(background);
        setTextColor(Color.WHITE);
    }

    /**
     * An empty or unparsable colour keeps the current one.
     */
    public void setColor(String color) {
        if (TextUtils.isEmpty(color)) {
            return;
        }
        try {
            background.setColor(Color.parseColor(color));
            invalidate();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        background.setCornerRadius(h / 2f);
    }
}
