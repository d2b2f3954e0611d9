/*
 * A PopupWindow that appears at the top-start corner of its anchor's window, and only while the
 * anchor's Activity is running. A Handler bound to the constructing thread forwards every message
 * to onMessage. dismissRunnable closes the popup and then calls onAutoDismiss. Both dismiss and
 * cancelDismiss remove pending runs of that runnable from the same Handler.
 */
package com.quavinia.base.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * <p>
 * PopupWindow，可以根据需要重写：
 * <ul>
 * <li>{@link #onAutoDismiss(long)} 当自动消失时回调；</li>
 * <li>{@link #onMessage(Message)} 当收到自定义Message时回调；</li>
 * </ul>
 */
public class AutoDismissPopup extends PopupWindow {

    /**
     * Value handed to onAutoDismiss when dismissRunnable closes the popup.
     */
    private long dismissDelay = 1000l;

    private ViewGroup anchor;
    private Handler handler;

    public AutoDismissPopup(ViewGroup anchor, int width, int height) {
        super();
        this.anchor = anchor;
        setWidth(width);
        setHeight(height);
        setFocusable(true);
        setBackgroundDrawable(new BitmapDrawable());
        
        // The no-argument Handler binds to the current thread's Looper, so the popup must be built
        // on a Looper thread such as the main thread.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                AutoDismissPopup.this.onMessage(msg);
            }
        };
        
    }

    public Context getAnchorContext() {
        return anchor.getContext();
    }

    /**
     * 显示该Popup
     */
    public void show() {
        Context context = getAnchorContext();
        // Showing is skipped silently unless the anchor's context is an Activity that is not
        // finishing.
        if (context == null || !(context instanceof Activity)) {
            return;
        }
        if (((Activity) context).isFinishing()) {
        	return;
        }
        
        if (!isShowing()) {
            try {
                // Gravity START|TOP with offset 0,0 puts the popup at the top-left of the anchor's
                // window; failures are only printed.
                showAtLocation(anchor, Gravity.START | Gravity.TOP, 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 当收到自定义Message时回调
     */
    protected void onMessage(Message msg) {

    }

    /**
     * 当自动消失时被调用
     */
    public void onAutoDismiss(long delay) {

    }

    public void dismiss() {
        try {
            // Cancelled first so a pending auto-dismiss can't fire after a manual close; a
            // non-Activity context makes the cast below throw, which the generic catch prints.
            cancelDismiss();
            if (!isShowing()) {
                return;
            }
            Activity activity = (Activity) getAnchorContext();
            if (activity == null) {
                return;
            }

            super.dismiss();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Runnable dismissRunnable = new Runnable() {

        @Override
        public void run() {
            Activity activity = (Activity) getAnchorContext();
            if (activity.isFinishing()) {
                return;
			}
            dismiss();
            onAutoDismiss(dismissDelay);
        }
    };

    public void cancelDismiss() {
        if (handler != null)
            handler.removeCallbacks(dismissRunnable);
    }

}
