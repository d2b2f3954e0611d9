/*
 * Shows one timed corner ad over a live channel and counts its showings. onChannelStart looks up
 * the channel's ad in LiveMarkAdManager, builds an AdState and posts message 914. Each tick runs
 * tickAd, which waits out the start delay, then creates the image view and switches it between
 * shown for the ad's duration and hidden for its interval. Every showing raises and persists the
 * ad's shown count, and the loop ends once that count passes the limit. The handler, adState and
 * the child views are shared by the tick loop and the public calls, and clearAd, skipAd and
 * onChannelStart cancel queued ticks as they change that state.
 */
package com.quavinia.galaxy.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.felipecsl.gifimageview.library.GifImageView;
import com.felipecsl.gifimageview.library.f;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.bean.LiveMarkADList;
import com.quavinia.base.bean.SkipApp;
import com.quavinia.base.util.ImageLoader;
import com.quavinia.base.util.Logger;
import com.quavinia.base.manager.UMHelper;
import com.quavinia.base.manager.LiveMarkAdManager;
import com.quavinia.base.widget.BaseLayout;
import com.quavinia.galaxy.hepler.SkipAppManager;

/**
 * 直播角标广告视图
 *
 */
public class LiveMarkADView extends BaseLayout {

    /**
     * startTime is set again at every show or hide, so each tick measures from the latest switch,
     * not from channel start; pending stays true until the start delay has passed and creation has
     * been tried.
     */
    public class AdState {
        LiveMarkADList.LiveMarkAD ad;
        View adView;
        boolean pending = true;
        long startTime;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view. Each message
     * 914 runs one tickAd and posts itself again one second later only while tickAd returns true,
     * so a false return ends the loop until onChannelStart posts again.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 914:
                    // clearAd and skipAd set adState to null, so a tick already in the queue stops
                    // here and does not post again.
                    if (adState == null) {
                        return;
                    }
                    if (tickAd(adState)) {
                        handler.sendEmptyMessageDelayed(914, 1000L);
                    }
                    break;
            }
        }
    };

    /**
     * The ad being scheduled, or null when none is active.
     */
    private AdState adState;
    /**
     * The last channel given to onChannelStart, compared by reference to ignore repeated starts
     * for the same object.
     */
    private LiveChannel currentChannel;


    public LiveMarkADView(Context context) {
        this(context, null);
    }

    public LiveMarkADView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public LiveMarkADView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

    }

    @Override
    public void onPlayStop() {
        super.onPlayStop();
        // currentChannel is dropped, so a later onChannelStart with the same object rebuilds the ad.
        handler.removeMessages(914);
        removeAllViews();
        currentChannel = null;
    }

    /**
     * Keeps currentChannel, so a later onChannelStart with the same channel object returns early
     * and no ad is rebuilt.
     */
    public void clearAd() {
        removeAllViews();
        handler.removeMessages(914);
        adState = null;
    }

    /**
     * Does nothing unless the current ad has a skip target. On success it launches that target,
     * reports the click and then tears down as clearAd does.
     */
    public void skipAd() {
        if (adState != null) {
            if (adState.ad == null || adState.ad.getSkipApp() == null) {
                return;
            }
            // If onSkipClick or the report throws, the view and the tick loop stay in place.
            try {
                SkipApp skipApp = adState.ad.getSkipApp();
                SkipAppManager.getInstance().onSkipClick(2, skipApp);
                UMHelper.reportClickCornerAd(adState.ad.getName(), SkipApp.checkSkipType(adState.ad.getType()), skipApp.getAppName());
                removeAllViews();
                handler.removeMessages(914);
                adState = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * True only while the ad is on screen; before the first showing or while hidden between
     * showings the view is GONE and this returns false.
     */
    public boolean canSkipAd() {
        return adState != null && adState.adView != null && adState.ad.canSkip() && adState.adView.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only pending ticks are dropped here; adState stays, and in this class only
        // onChannelStart posts the tick message again.
        handler.removeMessages(914);
    }

    @Override
    public void removeAllViews() {
        // Calls c() on each GifImageView child before the base class removes all children.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof GifImageView) {
                ((GifImageView) child).c();
            }
        }
        super.removeAllViews();
    }

    @Override
    public void onChannelStart(LiveChannel channel) {
        if (channel == null) {
            return;
        }
        // Reference comparison: a new channel object with the same id still rebuilds the ad and
        // restarts its timing.
        if (currentChannel != null && currentChannel == channel) {
            return;
        }
        try {
            // adState is cleared before the lookup, so a tick still in the queue stops even if the
            // lookup throws.
            adState = null;
            currentChannel = channel;
            LiveMarkADList.LiveMarkAD ad = LiveMarkAdManager.getInstance().getAdForChannel(channel.getId());
            if (ad == null) {
                Logger.info("LiveMarkADView", "广告不存在");
                handler.removeMessages(914);
                removeAllViews();
                return;
            }
            handler.removeMessages(914);
            removeAllViews();
            // createAdState returns null when the shown count is already past the limit; then no
            // tick is posted and the view stays empty.
            AdState adState = createAdState(ad);
            if (adState != null) {
                Logger.info("LiveMarkADView", "开始执行广告逻辑");
                this.adState = adState;
                handler.sendEmptyMessageDelayed(914, 1000L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The view is added GONE at the ad's pixel size, placed by a top-left margin of posX and posY,
     * and its image starts loading at once. tickAd makes it visible later.
     */
    private View createAdView(LiveMarkADList.LiveMarkAD ad) {
        if (ad == null) {
            return null;
        }
        try {
            // GIF URLs get a GifImageView; all other URLs go through ImageLoader at the ad's width
            // and height.
            if (isGifUrl(ad.getUrl())) {
                GifImageView ivAD = new GifImageView(getContext());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ad.getWidth(), ad.getHeight());
                params.setMargins(ad.getPosX(), ad.getPosY(), 0, 0);
                ivAD.setScaleType(ImageView.ScaleType.FIT_XY);
                ivAD.b();
                addView(ivAD, params);
                ivAD.setVisibility(GONE);
                f.b().a(ivAD, ad.getUrl());
                return ivAD;
            } else {
                ImageView ivAD = new ImageView(getContext());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ad.getWidth(), ad.getHeight());
                params.setMargins(ad.getPosX(), ad.getPosY(), 0, 0);
                ivAD.setScaleType(ImageView.ScaleType.FIT_XY);
                addView(ivAD, params);
                ivAD.setVisibility(GONE);
                ImageLoader.getInstance().loadResized(ivAD, ad.getUrl(), ad.getWidth(), ad.getHeight());
                return ivAD;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The check is an exact, case-sensitive suffix test, so "x.GIF" or "x.gif?s=1" takes the
     * ImageView path.
     */
    private boolean isGifUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return url.endsWith(".gif");
    }

    private AdState createAdState(LiveMarkADList.LiveMarkAD ad) {
        if (ad == null) {
            return null;
        }
        try {
            // With hasShowTime 3 and showTime 3 a state is still made, but the first tick after
            // the start delay raises the count to 4 and ends the loop before showing.
            if (ad.getHasShowTime() > ad.getShowTime()) {
                return null;
            }
            AdState adState = new AdState();
            // At this point startTime measures the start delay, which is counted from channel
            // start.
            adState.startTime = SystemClock.elapsedRealtime();
            adState.ad = ad;
            return adState;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    // 返回 true 时继续下一次计时
    private boolean tickAd(AdState adState) {
        // Example with startShowTime 5000, duration 10000 and interval 60000: the view is created
        // and shown at the first tick past 5 s, hidden near 15 s, and shown again near 75 s. Each
        // switch lands on the next one-second tick. firstCreate makes the first showing skip the
        // interval wait.
        try {
            if (adState == null || adState.ad == null) {
                Logger.info("LiveMarkADView", "数据非法");
                return false;
            }
            boolean firstCreate = false;
            if (adState.pending) {
                long delta = SystemClock.elapsedRealtime() - adState.startTime;
                if (delta < adState.ad.getStartShowTime()) {
                    Logger.info("LiveMarkADView", "未达到进入频道展示时间");
                    return true;
                }
                adState.pending = false;
                firstCreate = true;
                // pending is already false, so if creation fails the null check below ends the
                // loop and creation is not tried again.
                adState.adView = createAdView(adState.ad);
            }
            if (adState.adView == null) {
                Logger.info("LiveMarkADView", "控件不存在");
                return false;
            }
            if (adState.adView.getVisibility() == View.VISIBLE) {
                long delta = SystemClock.elapsedRealtime() - adState.startTime;
                if (delta >= adState.ad.getDuration()) {
                    Logger.info("LiveMarkADView", "达到展示时间隐藏: " + adState.ad.getDuration() + "  interval:" + adState.ad.getInterval());
                    // Restarting the clock here makes the interval count from the moment of
                    // hiding.
                    adState.startTime = SystemClock.elapsedRealtime();

                    adState.adView.setVisibility(GONE);
                    return true;
                }
            } else {
                Logger.info("LiveMarkADView", "hasShowTime:" + adState.ad.getHasShowTime() + "  showTime:" + adState.ad.getShowTime());
                long delta = SystemClock.elapsedRealtime() - adState.startTime;
                if (delta >= adState.ad.getInterval() || firstCreate) {
                    adState.startTime = SystemClock.elapsedRealtime();
                    // The count is raised and persisted before the limit check. With showTime 3,
                    // counts 1 to 3 display and count 4 stops the ticks.
                    adState.ad.setHasShowTime(adState.ad.getHasShowTime() + 1);
                    LiveMarkAdManager.getInstance().persist();
                    Logger.info("LiveMarkADView", "达到间隔时间显示 :" + adState.ad.getHasShowTime() + "  interval:" + adState.ad.getInterval());
                    if (adState.ad.getHasShowTime() > adState.ad.getShowTime()) {
                        return false;
                    }
                    adState.adView.setVisibility(VISIBLE);
                    UMHelper.reportShowCornerAd(adState.ad.getName());
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.info("LiveMarkADView", e.toString());
            e.printStackTrace();
            // An exception keeps the loop running, so a failing tick is tried again every second.
            return true;
        }
        // Reached when neither the duration nor the interval has elapsed yet.
        return true;
    }
}
