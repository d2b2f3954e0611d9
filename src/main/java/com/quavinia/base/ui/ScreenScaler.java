/*
 * Holds one app-wide factor that maps sizes from a fixed design resolution to the real screen.
 * init reads the full physical screen size and divides the longer axis by the matching design
 * dimension. scaleView then multiplies a child's layout size, padding, margins and text size by
 * that factor. The Tv layouts call scaleView from addView, so init must run before those layouts
 * get children; until then scale stays 1.
 */
package com.quavinia.base.ui;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Method;

public class ScreenScaler {

    /**
     * Created lazily on the first getInstance call.
     */
    private static ScreenScaler instance;

    /**
     * The default of 1 leaves sizes unchanged before init, apart from the clamp that raises sizes
     * below 1 to 1.
     */
    private float scale = 1f;

    private int screenWidth;

    private int screenHeight;

    /**
     * Only the design height is kept; the design width is used inside init and then dropped.
     */
    private int designHeight;

    private ScreenScaler(){}

    public static ScreenScaler getInstance(){
        if (instance == null){
            synchronized (ScreenScaler.class){
                if (instance == null){
                    instance = new ScreenScaler();
                }
            }
        }

        return instance;
    }

    /**
     * 计算屏幕缩放比例：横屏按宽度缩放，竖屏按高度缩放。
     * @param designWidth
     *            设计宽度
     * @param designHeight
     *            设计高度
     */
    public void init(Context context, int designWidth, int designHeight){
        this.designHeight = designHeight;
        int screenSize[] = getScreenSize(context);
        this.screenWidth = screenSize[0];
        this.screenHeight= screenSize[1];

        // Example: a 1280x720 screen with a 1920x1080 design is landscape, so scale = 1280/1920 ≈
        // 0.667. A 720x1280 screen with design height 1920 uses height, giving 1280/1920 ≈ 0.667.
        // A design value of 0 gives a float infinity rather than an exception.
        if (screenWidth >= screenHeight)
            scale = screenWidth * 1.0f / designWidth;
        else
            scale = screenHeight * 1.0f / designHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public float getScale() {
        return scale;
    }

    public int getDesignHeight() {
        return designHeight;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * 获取屏幕的实际参数。包含内嵌的工具条在内的屏幕。
     */
    public int[] getScreenSize(Context context) {
        int[] size = new int[2];

        // 1920x1080 is returned whenever there is no context or window manager, or when an
        // exception occurs below.
        if (context == null) {
            size[0] = 1920;
            size[1] = 1080;
            return size;
        }

        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            size[0] = 1920;
            size[1] = 1080;
            return size;
        }

        try {
            Display display = wm.getDefaultDisplay();
            int screenWidth = 0;
            int screenHeight = 0;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            // Starts from the metrics size, which is the app's display area; the branches below
            // replace it with the whole screen when reflection succeeds.
            display.getMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;

            // Below API 17 the raw size comes from getRawWidth and getRawHeight, looked up by
            // reflection; if that fails, the metrics values stay.
            if (Build.VERSION.SDK_INT < 17) {
                try {
                    Method mGetRawW = Display.class.getMethod("getRawWidth");
                    Method mGetRawH = Display.class.getMethod("getRawHeight");
                    screenWidth = (Integer) mGetRawW.invoke(display);
                    screenHeight = (Integer) mGetRawH.invoke(display);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // From API 17, getRealSize gives the whole screen, including built-in bars; the two
            // SDK branches never both run.
            if (Build.VERSION.SDK_INT >= 17) {
                try {
                    Point realSize = new Point();
                    Display.class.getMethod("getRealSize", Point.class)
                            .invoke(display, realSize);
                    screenWidth = realSize.x;
                    screenHeight = realSize.y;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            size[0] = screenWidth;
            size[1] = screenHeight;
        } catch (Exception e) {
            e.printStackTrace();
            size[0] = 1920;
            size[1] = 1080;
        }

        return size;
    }

    /**
     * Changes params and the view in place, so scaling the same params or view twice applies the
     * factor twice; params must not be null.
     */
    public void scaleView(View child, ViewGroup.LayoutParams params){
        // MATCH_PARENT and WRAP_CONTENT are negative flags, not sizes, so they are left as they
        // are.
        if (params.width != ViewGroup.LayoutParams.MATCH_PARENT && params.width != ViewGroup.LayoutParams.WRAP_CONTENT){
            params.width = (int)(params.width * scale);
            // At scale 0.667, a 1 px width becomes (int)0.667 = 0 and is raised to 1; a width of 0
            // also ends up as 1.
            if (params.width < 1) params.width = 1;
        }

        if (params.height != ViewGroup.LayoutParams.MATCH_PARENT && params.height != ViewGroup.LayoutParams.WRAP_CONTENT){

            params.height = (int)(params.height * scale);
            if (params.height < 1) params.height = 1;
        }

        // Padding is truncated and not clamped, so 1 px at 0.667 becomes 0.
        child.setPadding((int)(child.getPaddingLeft() * scale),
                (int)(child.getPaddingTop() * scale),
                (int)(child.getPaddingRight() * scale),
                (int)(child.getPaddingBottom() * scale));

        // Margins are scaled only for RelativeLayout and LinearLayout params; other types, such as
        // FrameLayout's, keep their margins.
        if (params instanceof RelativeLayout.LayoutParams){
            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)params;
            relativeParams.leftMargin = (int)(relativeParams.leftMargin * scale);
            relativeParams.rightMargin = (int)(relativeParams.rightMargin * scale);
            relativeParams.topMargin = (int)(relativeParams.topMargin * scale);
            relativeParams.bottomMargin = (int)(relativeParams.bottomMargin * scale);

        }else if (params instanceof LinearLayout.LayoutParams){
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)params;
            linearParams.leftMargin = (int)(linearParams.leftMargin * scale);
            linearParams.rightMargin = (int)(linearParams.rightMargin * scale);
            linearParams.topMargin = (int)(linearParams.topMargin * scale);
            linearParams.bottomMargin = (int)(linearParams.bottomMargin * scale);

        }

        // getTextSize returns pixels, so the new size is set in pixel units to avoid applying
        // density a second time; 30 px at 0.667 becomes 20 px.
        if (child instanceof TextView){
            ((TextView)child).setTextSize(TypedValue.COMPLEX_UNIT_PX,((TextView)child).getTextSize()* scale);
        }
    }
}
