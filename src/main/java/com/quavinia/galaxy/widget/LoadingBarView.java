/*
 * Draws a ring of twelve filled dots around the view's centre and animates them as a spinner. On
 * creation it gives each dot a scale and a colour, then starts a self-reposting task that every
 * frameDelay milliseconds shifts both arrays by one slot and asks for a redraw. Drawing reads the
 * shared scales and colors arrays by dot index, so the pattern seems to travel around the ring.
 * start and stop switch the running flag that keeps the repost chain alive, and detaching from the
 * window stops it.
 */
package com.quavinia.galaxy.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆点旋转加载view
 * 圆点数：12
 */
public class LoadingBarView extends View {
    /**
     * 绘制单个点的画笔
     */
    private Paint paint;
    /**
     * 12个圆点，设置了12个颜色及大小
     */
    float[] scales = new float[]{1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f};

    /**
     * One colour per dot, indexed like scales and rotated together with it, so each dot keeps its
     * colour and size as a pair.
     */
    int[] colors;

    /**
     * 最小的点缩放
     */
    private int minIndex = 8;

    /**
     * 外圆周的点数
     */
    private int barCount = 12;

    /**
     * Dot centres, computed once on the first draw and cached, so a later size change does not
     * move them.
     */
    private Point[] points;

    /**
     * One shared instance so removeCallbacks in start and stop can find and cancel the pending
     * post.
     */
    private RotateRunnable rotateTask;

    //默认120ms循环一次
    private int frameDelay = 120;

    /**
     * Checked at the top of each rotate step; once false, the step returns without reposting,
     * which ends the animation chain.
     */
    private boolean running = false;

    public LoadingBarView(Context context) {
        this(context, null);
    }

    public LoadingBarView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public LoadingBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xffffffff);
        paint.setStyle(Paint.Style.FILL);



        // With minIndex 8 and barCount 12, j is 20 and i runs 8 to 19, so scales become 8/20 =
        // 0.4, 0.45, and so on up to 19/20 = 0.95 for index 11.
        for (int i = minIndex, j = minIndex + barCount; i < minIndex + barCount; i++) {
            //下标越大，点越大
            scales[i - minIndex] = i * 1.0f / j;
        }

       colors = new int[]{
                Color.parseColor("#F2F2F2"),
                Color.parseColor("#D7D7D7"),
                Color.parseColor("#C6C6C6"),
                Color.parseColor("#B0B0B0"),
                Color.parseColor("#9A9A9A"),
                Color.parseColor("#838383"),
                Color.parseColor("#6E6E6E"),
                Color.parseColor("#585858"),
                Color.parseColor("#424242"),
                Color.parseColor("#2C2C2C"),
                Color.parseColor("#161616"),
                Color.parseColor("#000000")
        };

        rotateTask = new RotateRunnable();
        // The animation starts on construction, so a newly created view spins without anyone
        // calling start.
        start();
    }

    public void start(){
        running = true;
        // Removing any pending post first keeps a single repost chain; two chains would rotate
        // twice per frame.
        removeCallbacks(rotateTask);
        post(rotateTask);
    }

    public void stop(){
        running = false;
        removeCallbacks(rotateTask);
    }


    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The width is divided as an integer before widening to float, so a width of 105 gives a
        // base radius of 10.
        float radius = getMeasuredWidth() / 10;
        if (points == null) {
            points = new Point[barCount];
            for (int i = 0; i < barCount; i++) {
                // The step angle is PI / 6 (30 degrees), and the orbit is half the width minus the
                // base radius, so a full-size dot stays inside the width. Width 100 gives orbit
                // 40: dot 0 sits at (90, 50), and dot 3 at angle PI/2 sits at (50, 90), below the
                // centre, because screen y grows downward.
                points[i] = polarPoint(getWidth(), getHeight(), getWidth() / 2 - radius, Math.PI / (barCount / 2) * i);
            }
        }

        for (int i = 0; i < barCount; i++) {
            Point p = points[i];
            canvas.save();
            // Translating to the dot centre and then scaling makes the drawn radius radius *
            // scales[i] around that centre; restore undoes both before the next dot.
            canvas.translate(p.x, p.y);
            canvas.scale(scales[i], scales[i]);
            paint.setColor(colors[i]);
            canvas.drawCircle(0, 0, radius, paint);
            canvas.restore();

        }

    }

    /**
     * 旋转任务，让每个点的颜色&大小交换
     */
    private class RotateRunnable implements Runnable {
        @Override
        public void run() {
            if (!running){
                return;
            }
            float firstScale = 1f;
            int firstColor = 0;
            // Walking from the last index down, each slot takes its predecessor's value, and slot
            // 0 takes the saved last value. For scales [0.4 … 0.95], one step gives [0.95, 0.4, …
            // 0.9], a right rotation by one.
            for (int i = barCount - 1; i >= 0; i--) {
                int preIndex = i - 1;
                if (i == barCount - 1) {
                    firstScale = scales[i];
                    firstColor = colors[i];
                }
                if (preIndex >= 0) {
                    scales[i] = scales[preIndex];
                    colors[i] = colors[preIndex];
                }else {
                    scales[i] = firstScale;
                    colors[i] = firstColor;
                }
            }

            // postInvalidate redraws with the rotated arrays; the repost then schedules the next
            // step.
            postInvalidate();
            postDelayed(this, frameDelay);
        }
    }

    /**
     * 根据角度计算点的坐标
     *
     * @param width  视图宽度
     * @param height 视图高度
     * @param radius 半径
     * @param angle  角度（弧度）
     * @return 点的直角坐标
     */
    Point polarPoint(int width, int height, float radius, double angle) {
        // The centre is half the width and half the height, plus the polar offset, and the sum is
        // truncated to int.
        return new Point(
                (int) (width / 2 + radius * Math.cos(angle)),
                (int) (height / 2 + radius * Math.sin(angle))
        );
    }

}
