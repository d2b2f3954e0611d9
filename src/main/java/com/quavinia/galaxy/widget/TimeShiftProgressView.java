/*
 * Draws a time-shift progress bar from startTime to endTime, with a cursor bitmap and elapsed-time
 * label under the current position and an elapsed/total readout at the right, and moves the
 * current time on D-pad left/right. Holding a direction seeks with a growing step; on key up the
 * listener gets onSeekFinished if the time moved and no edge was hit. A key-down at either end
 * fires a rewind or forward request only on the first key-down of a press, while onStartEdge and
 * onEndEdge fire from each draw that finds the cursor at an end. Nothing is drawn until setTime
 * gives a nonzero current time.
 */
package com.quavinia.galaxy.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.dami.tv.R;
import com.quavinia.base.ui.ScreenScaler;
import com.quavinia.base.util.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeShiftProgressView extends View {


    private Bitmap cursorBitmap;
    private int barTop;
    private long startTime;
    private long endTime;
    private long currentTime;
    /**
     * Today's local midnight, set by setTime; rewind requests and start-edge callbacks need
     * currentTime more than 1 s past it.
     */
    private long dayStartTime;


    private int barHeight;
    private int timeLabelWidth;
    private int barMarginLeft;

    //拖动游标时显示的时间字体大小
    private int timeTextSize = 24;
    //拖动游标时显示的时间距离游标的位置
    private int timeTextOffset;

    private int cursorHeight;
    private int cursorWidth;

    Paint barBackgroundPaint;

    Paint progressPaint;

    Paint timeTextPaint;

    Paint elapsedTextPaint;

    Paint totalTextPaint;

    private int timeTextBaseY;

    private int elapsedTextSize;

    private int cursorGap;

    public TimeShiftProgressView(Context context) {
        super(context);
        initViews(context);
    }

    public TimeShiftProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public TimeShiftProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        barMarginLeft = (int) (ScreenScaler.getInstance().getScale() * 48);
        timeLabelWidth = (int) (ScreenScaler.getInstance().getScale() * 60);
        barTop = (int) (ScreenScaler.getInstance().getScale() * 0);
        barHeight = (int) (ScreenScaler.getInstance().getScale() * 14);

        timeTextBaseY = (int) (ScreenScaler.getInstance().getScale() * 184);
        elapsedTextSize = (int) (ScreenScaler.getInstance().getScale() * 24);

        barBackgroundPaint = new Paint();
        barBackgroundPaint.setColor(Color.WHITE);
        barBackgroundPaint.setAntiAlias(true);

        progressPaint = new Paint();
        progressPaint.setColor(ContextCompat.getColor(getContext(), R.color.color_main_blue));
        progressPaint.setAntiAlias(true);

        cursorWidth = (int) (ScreenScaler.getInstance().getScale() * 27);
        cursorHeight = (int) (ScreenScaler.getInstance().getScale() * 24);
        cursorGap = (int) (ScreenScaler.getInstance().getScale() * 6);

        cursorBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_progress_cursor), cursorWidth, cursorHeight, true);

        timeTextSize = (int) (ScreenScaler.getInstance().getScale() * 26);
        timeTextOffset = (int) (ScreenScaler.getInstance().getScale() * 24);
        timeTextPaint = new Paint();
        timeTextPaint.setStrokeWidth(1.0f);
        timeTextPaint.setColor(Color.WHITE);
        timeTextPaint.setAntiAlias(true);
        timeTextPaint.setTextSize(timeTextSize);

        elapsedTextPaint = new Paint();
        elapsedTextPaint.setStrokeWidth(1.0f);
        elapsedTextPaint.setColor(Color.WHITE);
        elapsedTextPaint.setAntiAlias(true);
        elapsedTextPaint.setTextSize(elapsedTextSize);

        totalTextPaint = new Paint();
        totalTextPaint.setStrokeWidth(1.0f);
        totalTextPaint.setColor(0xfff8f8f8);
        totalTextPaint.setAntiAlias(true);
        totalTextPaint.setTextSize(timeTextSize);

    }

    /**
     * Per-press flags: hasSeeked records that the time moved, reachedEdge that a limit was hit,
     * and isFirstPress that no key-down has come since the last key-up; onKeyUp resets all three.
     */
    private boolean hasSeeked = false;

    private boolean reachedEdge = false;
    private boolean isFirstPress = true;
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    private void notifyForwardRequest() {
        if (listener != null) {
            listener.onForwardRequest(currentTime);
        }
    }

    private void notifyRewindRequest() {
        //当前时间距当天零点超过1秒才回调左限
        if (listener != null && currentTime - dayStartTime > 1000) {
            listener.onRewindRequest(currentTime);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The equal-times check also prevents division by zero in the bar and cursor math.
        if (currentTime != 0 && startTime != endTime) {
            drawProgressBar(canvas);
            drawCursor(canvas);
            drawTimeLabels(canvas);
        }
    }

    /**
     * Seek increment in ms: starts at 10 s and grows by 1 s after each move, so a held key moves
     * 10 s, 11 s, 12 s and so on; reset on key up.
     */
    private long seekStep = 10000;

    /**
     * The listener may consume any key first. Left and right are always consumed here, either
     * moving the time or, at a limit, reporting the edge.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (listener != null && listener.onKeyDown(keyCode, event)) {
            return true;
        }
        if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode) {
            // A move needs at least 1 s of room above startTime; the result is clamped to
            // startTime.
            if (this.currentTime >= this.startTime + 1000) {
                this.currentTime = currentTime - seekStep;
                if (this.currentTime < this.startTime) {
                    this.currentTime = startTime;
                }
                seekStep += 1000;
                invalidate();
                hasSeeked = true;
            } else if (this.currentTime < this.startTime + 1000 && isFirstPress) {
                reachedEdge = true;
                notifyRewindRequest();
            }
            isFirstPress = false;
            return true;
        }
        if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
            // Moving right needs at least 900 ms of room below endTime.
            if (this.currentTime + 900 <= this.endTime) {
                this.currentTime = this.currentTime + seekStep;
                if (this.currentTime > this.endTime) {
                    // Overshooting lands 100 ms before endTime, inside the 900 ms margin, so the
                    // next key-down takes the edge branch unless the clock clamp below lowers it.
                    this.currentTime = this.endTime - 100;
                }
                // The time never passes the system clock, even when endTime lies later.
                if (this.currentTime > System.currentTimeMillis()) {
                    this.currentTime = System.currentTimeMillis();
                }
                seekStep += 1000;
                invalidate();
                hasSeeked = true;
            } else if (this.currentTime + 900 > this.endTime && isFirstPress) {
                reachedEdge = true;
                notifyForwardRequest();
            }
            isFirstPress = false;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Every key-up re-arms the first-press flag and restores the 10 s step; for left/right it
     * reports the final time only if this press moved it without hitting an edge, then clears both
     * flags and consumes the key.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        isFirstPress = true;
        seekStep = 10000;
        if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode || KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
            if (hasSeeked && !reachedEdge) {
                notifySeekFinished();
            }
            hasSeeked = false;
            reachedEdge = false;
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Stores the range and current time as given and recomputes dayStartTime from the system
     * clock.
     */
    public void setTime(long currentTime, long startTime, long endTime) {
        this.currentTime = currentTime;
        this.startTime = startTime;
        this.endTime = endTime;
        long cTime = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(cTime));
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        long endOfDayTime = cal.getTime().getTime();
        dayStartTime = cTime - 604800000L;
        //定义起始时间
        cal.setTime(new Date(cTime));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        dayStartTime = cal.getTime().getTime();
        invalidate();
    }

    private TimeShiftListener listener;

    public void setTimeShiftListener(TimeShiftListener listener) {
        this.listener = listener;
    }

    /**
     * onKeyDown lets the owner consume keys before seeking; onForwardRequest fires when right is
     * pressed at the end, onStartEdge and onEndEdge from drawing.
     */
    public interface TimeShiftListener {

        boolean onKeyDown(int keyCode, KeyEvent event);

        /**
         * 拖动游标达到左限
         */
        void onRewindRequest(long currentTime);

        void onForwardRequest(long currentTime);

        /**
         * 拖动游标停止
         */
        void onSeekFinished(long currentTime);

        void onStartEdge(long currentTime);

        void onEndEdge(long currentTime);
    }

    /**
     * Works in whole seconds: elapsed 900 s and total 3,725 s show 15:00 then /01:02:05, the total
     * placed after the measured width of the elapsed text.
     */
    private void drawTimeLabels(Canvas canvas) {
        long duration = (endTime - startTime) / 1000;
        long elapsedTime = (currentTime - startTime) / 1000;
        String totalTime = formatDuration(duration);
        String time = formatDuration(elapsedTime);
        int len = (int) timeTextPaint.measureText(time);
        canvas.drawText(time, getWidth() - timeLabelWidth + 10, timeTextBaseY, elapsedTextPaint);
        canvas.drawText("/" + totalTime, getWidth() - timeLabelWidth + len + 15, timeTextBaseY, totalTextPaint);
    }

    /**
     * Hours appear only when nonzero: 3,725 gives 01:02:05 and 59 gives 00:59.
     */
    private String formatDuration(long duration) {
        StringBuilder retval = new StringBuilder();
        long hours = duration / 3600;
        if (hours > 0) {
            retval.append(hours > 9 ? hours : "0" + hours);
            retval.append(":");
        }
        duration %= 3600;
        long minutes = duration / 60;
        long seconds = duration % 60;
        retval.append(minutes > 9 ? minutes : "0" + minutes).append(":").append(seconds > 9 ? seconds : "0" + seconds);
        return retval.toString();
    }

    /**
     * Fills the rounded background, then overlays a rounded progress bar of width elapsed ×
     * barWidth / duration; with barWidth 1000 and 15 of 60 minutes elapsed it is 250 px.
     */
    private void drawProgressBar(Canvas canvas) {
        //背景
        int barWidth = getWidth() - barMarginLeft - timeLabelWidth;
        RectF barRect = new RectF(barMarginLeft, barTop, barMarginLeft + barWidth, barTop + barHeight);
        canvas.drawRoundRect(barRect, barHeight / 2, barHeight / 2, barBackgroundPaint);
        ///起始时间，结束时间
        long duration = endTime - startTime;
        long elapsedTime = currentTime - startTime;
        int progressWidth = (int) (elapsedTime * barWidth / duration);
        RectF progressRect = new RectF(barMarginLeft, barTop, barMarginLeft + progressWidth, barTop + barHeight);
        canvas.drawRoundRect(progressRect, barHeight / 2, barHeight / 2, progressPaint);
    }

    /**
     * Centres the cursor bitmap below the bar at the progress end's x, labels it with the elapsed
     * time, then checks both edges.
     */
    private void drawCursor(Canvas canvas) {
        int barWidth = getWidth() - barMarginLeft - timeLabelWidth;
        long elapsedTime = currentTime - startTime;
        long duration = endTime - startTime;
        int cursorX = (int) (elapsedTime * barWidth / duration);
        cursorX += barMarginLeft;
        canvas.drawBitmap(cursorBitmap, cursorX - cursorBitmap.getWidth() / 2, barTop + barHeight + cursorGap, progressPaint);
        String time = TimeUtil.formatDuration(currentTime - startTime);
        canvas.drawText(time, cursorX - (int) timeTextPaint.measureText(time) / 2, barTop + cursorHeight + barHeight + cursorGap + timeTextOffset, timeTextPaint);
        //游标到达左限/右限时回调
        if (startTime > this.currentTime - 1000 && currentTime - dayStartTime > 1000) {
            if (listener != null) {
                listener.onStartEdge(currentTime);
            }
        }
        if (endTime < currentTime + 900) {
            if (listener != null) {
                listener.onEndEdge(currentTime);
            }
        }
    }

    private void notifySeekFinished() {
        if (listener != null) {
            listener.onSeekFinished(currentTime);
        }
    }
}
