/*
 * Each call from the download flow sets percent and label, makes the view visible and redraws it.
 * onDraw turns those two fields into a ring, a clockwise arc from the top and a centred label, all
 * sized from the shorter side of the view. onDownloadResult hides the view whether or not the
 * download succeeded.
 */
package com.quavinia.galaxy.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.quavinia.base.bean.SkipApp;
import com.quavinia.base.widget.CustomToast;

/**
 * Round download progress shown on the live page while an app opened from a corner ad or a
 * channel-skip notice downloads. SkipAppManager drives it; it hides itself when the download ends.
 */
public class CircleProgressView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int percent = 0;
    private String label = "";

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(0x66FFFFFF);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(0xFF2E9BFF);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setVisibility(GONE);
    }

    public void onDownloadStart(SkipApp app) {
        percent = 0;
        label = "0%";
        setVisibility(VISIBLE);
        invalidate();
    }

    public void showDownloadWait(SkipApp app) {
        percent = 0;
        label = "等待";
        setVisibility(VISIBLE);
        invalidate();
    }

    public void updateProgress(int progress, int total, SkipApp app) {
        // The product is computed as a long so large byte counts cannot overflow an int; 512 of
        // 2048 gives 25. A total of zero or less gives 0 instead of dividing by zero.
        percent = total > 0 ? (int) (progress * 100L / total) : 0;
        label = percent + "%";
        setVisibility(VISIBLE);
        invalidate();
    }

    /**
     * On success the installer takes over; a failure is told with a toast.
     */
    public void onDownloadResult(boolean success, SkipApp app) {
        setVisibility(GONE);
        if (!success) {
            // A missing app or name becomes an empty prefix, so the failure toast still appears.
            String name = app == null || app.getAppName() == null ? "" : app.getAppName();
            CustomToast.makeText(getContext(), name + "下载失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring fits the shorter side; a view of zero size draws nothing.
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        // The stroke is a tenth of the side, so a 100 px side gives a 10 px ring and 25 px text.
        float stroke = size / 10f;
        trackPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        textPaint.setTextSize(size / 4f);
        // The rectangle is centred on the longer axis and inset by half the stroke, so the stroke
        // stays inside the view. In a 200x100 view, left is 50 + 5 and the rectangle spans 90 px.
        float left = (getWidth() - size) / 2f + stroke / 2f;
        float top = (getHeight() - size) / 2f + stroke / 2f;
        bounds.set(left, top, left + size - stroke, top + size - stroke);
        canvas.drawArc(bounds, 0, 360, false, trackPaint);
        // The arc starts at -90 degrees, the top, and sweeps 3.6 degrees per percent, so 25 draws
        // a clockwise quarter.
        canvas.drawArc(bounds, -90, 360f * percent / 100f, false, arcPaint);
        // Shifting the baseline by half of ascent plus descent centres the text vertically in the
        // ring.
        float y = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(label, bounds.centerX(), y, textPaint);
    }
}
