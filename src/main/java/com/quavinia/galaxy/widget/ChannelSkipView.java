/*
 * Registration on the event bus lasts only from onFragmentStart to onFragmentStop. Each channel
 * start clears the previous state before it asks ChannelSkipManager for an entry, so the stored
 * entry always belongs to the channel that started last. When the entry has a skip app,
 * onChannelStart stores the entry and the channel, fills the text and shows the view. confirmSkip
 * then reads both stored fields to hand the app to SkipAppManager and to report the click.
 */
package com.quavinia.galaxy.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavinia.base.bean.ChannelSkipList;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.bean.SkipApp;
import com.quavinia.base.manager.ChannelSkipManager;
import com.quavinia.base.manager.UMHelper;
import com.quavinia.base.widget.BaseLayout;
import com.quavinia.galaxy.hepler.SkipAppManager;

/**
 * Notice over a channel the backend lists in its skip list: while the channel plays inside the
 * entry's window, it names the app that carries the channel, and OK opens (or downloads) that app.
 */
public class ChannelSkipView extends BaseLayout {

    private TextView noticeText;
    private ChannelSkipList.ChannelSkipData skipData;
    private LiveChannel channel;
    /**
     * Set by confirmSkip and reset only by clear, so it stays true while the same channel keeps
     * playing.
     */
    private boolean skipping = false;

    public ChannelSkipView(Context context) {
        this(context, null);
    }

    public ChannelSkipView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ChannelSkipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        noticeText = new TextView(getContext());
        noticeText.setTextColor(Color.WHITE);
        noticeText.setTextSize(28);
        noticeText.setGravity(Gravity.CENTER);
        noticeText.setBackgroundColor(0xCC000000);
        noticeText.setPadding(40, 20, 40, 20);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(noticeText, params);
        // The view stays hidden until a channel with a usable skip entry starts.
        setVisibility(GONE);
    }

    public void onFragmentStart() {
        registerEventBus();
    }

    public void onFragmentStop() {
        unregisterEventBus();
        // Clearing on stop drops the stored entry, so confirmSkip does nothing until a new channel
        // start finds one.
        clear();
    }

    @Override
    public void onChannelStart(LiveChannel liveChannel) {
        // Cleared before the lookup, so a channel without an entry leaves no notice from the
        // previous channel on screen.
        clear();
        if (liveChannel == null) {
            return;
        }
        ChannelSkipList.ChannelSkipData data = ChannelSkipManager.getInstance().findSkipData(liveChannel);
        // An entry without a skip app has nothing to open, so no notice is shown for it.
        if (data == null || data.getSkipApp() == null) {
            return;
        }
        // Both are kept because confirmSkip needs the entry's app and id and the channel's name
        // for the click report.
        skipData = data;
        channel = liveChannel;
        SkipApp skipApp = data.getSkipApp();
        noticeText.setText(data.getName() + "\n按OK键打开" + skipApp.getAppName() + "观看");
        show();
        UMHelper.reportShowChannelBan(data.getName(), data.getId(), liveChannel.getName());
    }

    @Override
    public void onPlayStop() {
        clear();
    }

    private void clear() {
        skipData = null;
        channel = null;
        skipping = false;
        hide();
    }

    public boolean isSkipShown() {
        // Both checks are needed: a visible view with no stored entry has nothing to confirm.
        return skipData != null && getVisibility() == VISIBLE;
    }

    /**
     * True from OK on the notice until the next channel starts or playback stops.
     */
    public boolean isSkipping() {
        return skipping;
    }

    public void confirmSkip() {
        // This guard also keeps skipData and channel non-null for the report below.
        if (!isSkipShown()) {
            return;
        }
        SkipApp skipApp = skipData.getSkipApp();
        skipping = true;
        SkipAppManager.getInstance().onSkipClick(5, skipApp);
        UMHelper.reportClickChannelBan(skipData.getId(), channel.getName(), SkipApp.checkSkipType(skipApp.getType()), skipApp.getAppName());
    }
}
