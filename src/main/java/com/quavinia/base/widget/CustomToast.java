/*
 * Shows a toast-like message as its own window. The constructor builds a full-screen container
 * holding a scaled text box at its top-right, and makeText sets the text and duration. show adds
 * the container to the WindowManager and removes it when a ValueAnimator of that duration ends.
 * The animator's values are never read; only its start and end callbacks serve as timers.
 */
package com.quavinia.base.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.quavinia.base.R;
import com.quavinia.base.ui.ScreenScaler;
import com.quavinia.base.ui.TvFrameLayout;

public class CustomToast {
	
	private WindowManager windowManager;
	private MessageTextView messageView;
	private TvFrameLayout container;
	private int duration;
	
	public CustomToast(Context context) {
		this.windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		// Sizes scale from a base layout through ScreenScaler: with scale 1.5 the text is 48 px,
		// the box 354 by 180, and the top margin 67, since 67.5 is truncated.
		int textSize = (int) (ScreenScaler.getInstance().getScale() * 32);
		int textColor = ContextCompat.getColor(context, R.color.toast_text_color);
		ContextCompat.getColor(context, R.color.toast_bg_color);
		
		container = new TvFrameLayout(context);
		container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		messageView = new MessageTextView(context);
		messageView.setGravity(Gravity.CENTER);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		messageView.setTextColor(textColor);
		messageView.applyBackground(R.drawable.bg_shift_time);
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				(int)(ScreenScaler.getInstance().getScale() * 236),
				(int)(ScreenScaler.getInstance().getScale() * 120));
		// Only horizontal gravity is set, so the box sits at the right edge and the top margin
		// places it down from the top.
		layoutParams.gravity = Gravity.RIGHT;
		layoutParams.topMargin = (int)(ScreenScaler.getInstance().getScale() * 45);
		messageView.setLayoutParams(layoutParams);
		container.addView(messageView);
	}
	
	public static CustomToast makeText(Context context, CharSequence text, int duration) {
		CustomToast result = new CustomToast(context);
		result.messageView.setText(text);
		result.duration = duration;
		return result;
	}
	
	private WindowManager.LayoutParams createWindowParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // The window takes neither touches nor focus, so input keeps going to the app below, and
        // it keeps the screen on while shown.
        params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.TRANSLUCENT;
        params.windowAnimations = R.style.toast;
        // Android 8+ refuses TYPE_TOAST windows from apps; the overlay type needs SYSTEM_ALERT_WINDOW.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_TOAST;
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.x = 0;
        params.y = 0;
        return params;
    }
	
	public void show() {
		// Animators need a Looper thread, so call show from one such as the main thread. Calling
		// show again while the toast is up makes the second addView fail and get printed. Each
		// animator end then calls removeView, and the later one fails and is printed too.
		ValueAnimator animator = ValueAnimator.ofFloat(0, 1).setDuration(getDurationMs(duration));
		animator.addListener(new AnimatorListenerAdapter() {
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				try {
					windowManager.addView(container, createWindowParams());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
				
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				try {
					windowManager.removeView(container);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		});
		
		animator.start();
	}
	
	private int getDurationMs(int duration)
    {
        // Any value other than LENGTH_LONG falls through to LENGTH_SHORT's 2000 ms, against 5000
        // ms for LENGTH_LONG.
        switch (duration)
        {
            default:
            case Toast.LENGTH_SHORT:
                return 2000;
            case Toast.LENGTH_LONG:
                return 5000;
        }
    }
	
	private class MessageTextView extends AppCompatTextView {
		public MessageTextView(Context context) {
			super(context);
		}
		public void applyBackground(@DrawableRes int resId) {
			setBackgroundResource(resId);
		}
	}
}
