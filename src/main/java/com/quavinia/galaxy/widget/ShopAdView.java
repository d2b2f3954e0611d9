/*
 * Shows a shopping advertisement image pinned to the bottom of the view for the live channel being
 * played. When a channel starts, it looks up that channel's ad and adds a GIF view or a plain
 * image view sized to the ad. It skips the rebuild when the same channel or the same ad id is
 * already showing. Loop events from the event bus can swap in a shop-specific ad for the current
 * channel. Stopping, playback and time-shift events clear the views and reset the tracking fields
 * so the next channel start shows its ad again.
 */
package com.quavinia.galaxy.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.felipecsl.gifimageview.library.GifImageView;
import com.felipecsl.gifimageview.library.f;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.bean.ShopADList;
import com.quavinia.base.event.LoopShopEvent;
import com.quavinia.base.event.PlaybackEvent;
import com.quavinia.base.event.TimeShiftEvent;
import com.quavinia.base.manager.ServerConfigManager;
import com.quavinia.base.manager.ShopAdManager;
import com.quavinia.base.ui.ScreenScaler;
import com.quavinia.base.util.HWInfoHelper;
import com.quavinia.base.util.ImageLoader;
import com.quavinia.base.widget.BaseLayout;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShopAdView extends BaseLayout {

    /**
     * Last ad shown through loop events, tracked apart from shownAd so each path skips only its
     * own repeats.
     */
    private ShopADList.ChannelAD currentAd;
    private LiveChannel currentChannel;

    //记录当前显示的广告
    private ShopADList.ChannelAD shownAd = null;

    public ShopAdView(Context context) {
        this(context, null);
    }

    public ShopAdView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ShopAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
    }

    private boolean isGif(String url){
        // The match is case-sensitive, so a url ending in ".GIF" goes through the plain image
        // path.
        return !TextUtils.isEmpty(url) && url.endsWith(".gif");
    }

    private void showAd(ShopADList.ChannelAD ad){
        if(ad == null){
            return;
        }

        if(isGif(ad.getUrl())){
            GifImageView adImage = new GifImageView(getContext());
            // The view takes the ad's width and height directly as layout params.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ad.getWidth(), ad.getHeight());
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            adImage.setScaleType(ImageView.ScaleType.FIT_XY);
            adImage.b();
            addView(adImage, params);
            f.b().a(adImage, ad.getUrl());
        }else {
            ImageView adImage = new ImageView(getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ad.getWidth(), ad.getHeight());
            if(ServerConfigManager.getInstance().containsShiftViewModel( HWInfoHelper.getInstance().getModel())){
                // Models in the server's shift list get negative margins scaled to the screen. At
                // scale 1.5 the image moves 60 px left and 30 px down, partly off the edge.
                params.leftMargin = (int) (-40 * ScreenScaler.getInstance().getScale());
                params.bottomMargin = (int) (-20 * ScreenScaler.getInstance().getScale());
            }
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            adImage.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(adImage, params);
            // Loaded at the ad's own width and height.
            ImageLoader.getInstance().loadResized(adImage, ad.getUrl(), ad.getWidth(), ad.getHeight());
        }
    }

    @Override
    public void onChannelStart(LiveChannel channel) {
        super.onChannelStart(channel);
        if(channel == null){
            return;
        }

        // Comparison is by reference, so only the same channel object counts as a repeat.
        if(currentChannel != null && currentChannel == channel){
            return;
        }

        currentChannel = channel;

        ShopADList.ChannelAD ad = ShopAdManager.getInstance().findChannelAd(channel.getId());
        if(ad == null){
            //设为null
            shownAd = null;
            // No ad for this channel removes whatever was shown for the previous one.
            removeAllViews();
            return;
        }

        //做判断只有切换广告的时候才showAd
        if(shownAd != null && !TextUtils.isEmpty(shownAd.getId()) && shownAd.getId().equals(ad.getId())){
            Log.i("test_ad", "相同广告跳过");
            return;
        }

        shownAd = ad;

        removeAllViews();
        showAd(ad);
    }

    @Override
    public void onPlayStop() {
        super.onPlayStop();
        // GIF children are handled one by one before all views are removed.
        int count = getChildCount();
        for(int i = 0;i < count;i++){
            View view = getChildAt(i);
            if(view instanceof GifImageView){
                ((GifImageView) view).c();
            }
        }
        removeAllViews();
        // Clearing both fields lets the next onChannelStart show its ad even for the same channel.
        currentChannel = null;
        shownAd = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoopStopEvent(LoopShopEvent event){
        // Events are ignored while no channel has started and ignored for any other channel.
        if(event == null || TextUtils.isEmpty(event.getChannelId()) || currentChannel == null){
            return;
        }

        if(!event.getChannelId().equals(currentChannel.getId())){
            return;
        }

        // Looked up by shop id and channel id together, unlike the per-channel lookup in
        // onChannelStart.
        ShopADList.ChannelAD ad = ShopAdManager.getInstance().findChannelAd(event.getShopId(), event.getChannelId());

        if(ad == null){
            currentAd = null;
            removeAllViews();
            return;
        }

        // The same ad id as the last loop ad is skipped, so the displayed image is not reloaded.
        if(currentAd != null && !TextUtils.isEmpty(currentAd.getId()) && currentAd.getId().equals(ad.getId())){
            return;
        }

        currentAd = ad;

        removeAllViews();

        showAd(ad);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaybackEvent(PlaybackEvent event){
        // Entering playback or time shift clears any ad on screen, so the live channel that
        // follows shows its ad again.
        removeAllViews();
        currentChannel = null;
        shownAd = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimeShiftEvent(TimeShiftEvent event){
        // Same reset as onPlaybackEvent; currentAd from loop events is left unchanged.
        removeAllViews();
        currentChannel = null;
        shownAd = null;
    }
}
