/*
 * onChannelStart fills the three lines with the channel and placeholder text, shows the bar,
 * restarts the single hide timer and asks EpgCache for the guide of the channel's source class.
 * The channelId field ties each answer to the channel that is current when the answer arrives.
 * clazzId marks a guide that is still owed, so the EpgClazzEvent handler asks again at most once
 * per channel start. Registration on the event bus lasts only from onFragmentStart to
 * onFragmentStop, and hide and detaching both cancel the pending timer message.
 */
package com.quavinia.galaxy.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.bean.LiveEpg;
import com.quavinia.base.event.EpgClazzEvent;
import com.quavinia.base.util.TimeUtil;
import com.quavinia.base.widget.BaseLayout;
import com.quavinia.galaxy.hepler.EpgCache;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Channel info bar at the bottom of the live page. When a channel starts playing it shows the
 * channel's number and name with the current and next programme, and hides itself after 5 s.
 */
public class EpgTipView extends BaseLayout {

    /**
     * The only message the handler acts on.
     */
    private static final int MSG_HIDE = 1;
    private static final long SHOW_MILLIS = 5000L;

    private TextView channelText;
    private TextView currentText;
    private TextView nextText;
    private String channelId;
    private String clazzId;

    /**
     * Bound to the main looper, so the delayed hide runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_HIDE) {
                hide();
            }
        }
    };

    public EpgTipView(Context context) {
        this(context, null);
    }

    public EpgTipView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public EpgTipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(0xCC000000);
        box.setPadding(60, 20, 60, 20);
        // The first, larger line holds the channel; the two smaller lines hold the current and the
        // next programme.
        channelText = addLine(box, 32);
        currentText = addLine(box, 24);
        nextText = addLine(box, 24);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(box, params);
        setVisibility(GONE);
    }

    private TextView addLine(LinearLayout box, int textSize) {
        TextView text = new TextView(getContext());
        text.setTextColor(Color.WHITE);
        text.setTextSize(textSize);
        // One line each, cut with an ellipsis, so long names keep the bar's height fixed.
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        box.addView(text);
        return text;
    }

    public void onFragmentStart() {
        registerEventBus();
    }

    public void onFragmentStop() {
        unregisterEventBus();
        hide();
    }

    @Override
    public void hide() {
        // Cancels the pending timer, so a bar hidden early keeps no hide message queued.
        handler.removeMessages(MSG_HIDE);
        super.hide();
    }

    @Override
    public void onChannelStart(LiveChannel channel) {
        if (channel == null) {
            return;
        }
        channelId = channel.getId();
        channelText.setText(channel.getNumber() + "  " + channel.getName());
        // These placeholders stay when the guide never answers or answers with fewer than two
        // programmes.
        currentText.setText("当前节目：暂无节目信息");
        nextText.setText("下一节目：暂无节目信息");
        show();
        // Removing before sending keeps a single timer, so on quick channel changes each new
        // channel gets the full 5 s.
        handler.removeMessages(MSG_HIDE);
        handler.sendEmptyMessageDelayed(MSG_HIDE, SHOW_MILLIS);
        // Stored so that onEpgClazzEvent can ask again for this class once its guide has been
        // loaded.
        clazzId = channel.getSrcParentClazzId();
        fetchEpg(clazzId);
    }

    /**
     * The class guide was not cached when the banner asked for it: asked once more when it has
     * been loaded, while the banner is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEpgClazzEvent(EpgClazzEvent event) {
        // This acts only for the current channel's class and only while the bar is on screen.
        // Clearing clazzId first turns later events for the same class into no-ops until the next
        // channel start.
        if (clazzId != null && clazzId.equals(event.getClazzId()) && isShown()) {
            clazzId = null;
            fetchEpg(event.getClazzId());
        }
    }

    private void fetchEpg(String clazzId) {
        // The guide gives the current and the next programme; a result for another channel is
        // dropped.
        EpgCache.getInstance().fetchChannelEpg(clazzId, channelId, TimeUtil.getDate(),
                new EpgCache.EpgCallback() {
                    @Override
                    public void onEpgResult(String id, List<LiveEpg> epgList) {
                        // channelId is read when the answer arrives, not when it was asked for.
                        // Index 0 is shown as the current programme and index 1 as the next.
                        if (epgList == null || epgList.size() < 2 || id == null || !id.equals(channelId)) {
                            return;
                        }
                        LiveEpg current = epgList.get(0);
                        LiveEpg next = epgList.get(1);
                        if (current != null) {
                            currentText.setText("当前节目：" + current.getStartTime() + " " + current.getName());
                        }
                        if (next != null) {
                            nextText.setText("下一节目：" + next.getStartTime() + " " + next.getName());
                        }
                    }
                });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // No hide message stays queued on the main looper after the view leaves its window.
        handler.removeMessages(MSG_HIDE);
    }
}
