/*
 * Runs the on-screen controls for catch-up playback: a progress bar, a clock, a
 * channel-and-programme label, a play-state icon and a loading spinner. The shared PlaybackTimer
 * supplies the channel, programme, start index, duration and played time. The seek bar reports
 * buffering, play and seek results back through TimeShiftListener. A WeakHandler drives three
 * messages: 650 refreshes the clock every 500 ms and, when playback passes the end, fetches the
 * next programme; 651 hides the controls after 2 s idle; 652 hides the whole view. Seeks and
 * missing programmes go out to a LookBackListener, and isSwitchAllowed tells callers whether a
 * channel change is allowed right now.
 */
package com.quavinia.galaxy.widget;

import android.content.Context;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dami.tv.R;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.bean.LiveEpg;
import com.quavinia.base.event.StartDownloadEvent;
import com.quavinia.base.manager.PlaybackTimer;
import com.quavinia.base.manager.UMHelper;
import com.quavinia.base.util.TimeUtil;
import com.quavinia.base.util.WeakHandler;
import com.quavinia.base.widget.BaseLayout;
import com.quavinia.base.widget.CustomToast;
import com.quavinia.galaxy.hepler.EpgCache;

import java.text.SimpleDateFormat;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 回看控制视图
 */
public class LookBackView extends BaseLayout implements TimeShiftProgressView.TimeShiftListener {

    private View coverView;
    private View progressLayout;
    private TimeShiftProgressView progressView;
    private TextView timeText;
    private TextView clockText;
    private TextView channelText;
    private ImageView playIcon;
    private LoadingView loadingView;

    /**
     * Formatted length of the programme (duration minus index), kept so each clock tick can write
     * elapsed/total without reformatting the total.
     */
    private String durationText;
    private LookBackListener listener;
    private LiveChannel channel;
    private LiveEpg epg;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * True while the progress controls are active; message 651 hides them only when this is set.
     */
    private boolean controlsVisible = false;
    /**
     * While true, clock ticks leave the progress bar where the user moved it instead of snapping
     * it back to the played position.
     */
    private boolean seeking = false;

    /**
     * 上次播放完后请求epg的时间
     */
    private long lastEpgCheck = 0L;

    /**
     * 快进 or 快退
     */
    private boolean rewinding = true;
    //是否可以切台
    private boolean switchAllowed = false;
    //切台状态更新的时间
    private long lastTouchTime = 0;

    public LookBackView(Context context) {
        this(context, null);
    }

    public LookBackView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public LookBackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_lookback, this);
        coverView = findViewById(R.id.conver);
        progressLayout = findViewById(R.id.layoutProgress);
        progressView = findViewById(R.id.pbProgress);
        clockText = findViewById(R.id.tvTimeClock);
        channelText = findViewById(R.id.tvChannel);
        timeText = findViewById(R.id.tvTime);
        playIcon = findViewById(R.id.ivPlay);
        loadingView = findViewById(R.id.loadingView);
        progressView.setTimeShiftListener(this);
    }

    @Override
    public void show() {
        channelText.setSelected(true);

        channel = PlaybackTimer.getInstance().getChannel();
        epg = PlaybackTimer.getInstance().getEpg();
        channelText.setText(getEppMsg());

        // Arguments are played time, programme start (index) and programme end, so the bar covers
        // only this programme.
        progressView.setTime(PlaybackTimer.getInstance().getPlayedTime(), PlaybackTimer.getInstance().getIndex(), PlaybackTimer.getInstance().getDuration());

        durationText = TimeUtil.formatDuration(PlaybackTimer.getInstance().getDuration() - PlaybackTimer.getInstance().getIndex());
        timeText.setText("00:00/" + durationText);

        setVisibility(VISIBLE);
        coverView.setVisibility(GONE);
        playIcon.setVisibility(View.GONE);
        // The spinner stays up until onVideoPlay reports that playback has begun.
        loadingView.show();
        progressLayout.setVisibility(View.VISIBLE);
        progressView.requestFocus();

    }

    /**
     * 获取频道描述
     *
     * @return 频道 + 节目
     */
    public String getEppMsg() {

        StringBuilder builder = new StringBuilder();
        if (channel != null) builder.append(channel.getName());
        if (epg != null) builder.append(":").append(epg.getName());
        return builder.toString();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press first restarts the 2 s auto-hide.
        scheduleHide();
        //进度条未显示时，左右键先展示进度条
        if (!isProgressShown() && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            loadingView.hide();
            progressLayout.setVisibility(View.VISIBLE);
            // The first left or right press only reveals the bar and is consumed, so it does not
            // seek.
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // rewinding is true for left and false for right. onSeekFinished reports 0 for left and
            // 2 for right.
            rewinding = true;
            seeking = true;
            loadingView.hide();
            playIcon.setVisibility(View.VISIBLE);
            playIcon.setImageResource(R.drawable.ic_play_left);
            handler.removeMessages(651);
            scheduleHide();
            switchAllowed = false;
        } else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            rewinding = false;
            seeking = true;
            loadingView.hide();
            handler.removeMessages(651);
            playIcon.setVisibility(View.VISIBLE);
           playIcon.setImageResource(R.drawable.ic_play_right);
            switchAllowed = false;
        }else {
            // Any other key leaves seeking, so the clock loop resumes moving the bar.
            seeking = false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartDownloadEvent(StartDownloadEvent event){
        //开始下载后禁止切台
        switchAllowed = false;

    }

    private boolean isProgressShown(){
        return progressLayout.getVisibility() == VISIBLE;
    }

    private void loadNextEpg(){
        String channelId = PlaybackTimer.getInstance().getChannelId();
        if (TextUtils.isEmpty(channelId)) {
            return;
        }
        // The next programme is looked up on the day of the programme being played.
        LiveEpg playing = PlaybackTimer.getInstance().getEpg();
        String date = playing == null ? TimeUtil.getDate() : TimeUtil.formatMillis(playing.getStartMillis(), "yyyy-MM-dd");
        // The lookup is keyed by channel, date and the timer's programme start time; the result
        // comes back asynchronously.
        EpgCache.getInstance().fetchCurrentEpg(channelId, date, PlaybackTimer.getInstance().getEpgStartTime(), new EpgCache.EpgCallback() {
            @Override
            public void onEpgResult(String channelId, List<LiveEpg> epg) {
                // Results that arrive after the view is hidden are dropped.
                if (!isShown()) return;

                if (TextUtils.isEmpty(channelId) || !channelId.equals(PlaybackTimer.getInstance().getChannelId())) {//校验切换频道后回调
                    return;
                }

                if (epg != null && !epg.isEmpty()) {

                    UMHelper.reportTimeBackAction(3);
                    CustomToast.makeText(getContext(), "播放下一个节目", Toast.LENGTH_LONG).show();
                    // Only the first returned entry is used as the next programme.
                    LiveEpg currentEpg = epg.get(0);
                    long start = currentEpg.getStartMillis();
                    long end = currentEpg.getEndMillis();

                    LookBackView.this.epg = currentEpg;
                    // Start and index are both the programme start, so playback restarts at offset
                    // zero; the timer is then paused.
                    PlaybackTimer.getInstance().setPlayback(start, start, end, channel, LookBackView.this.epg);
                    PlaybackTimer.getInstance().setEpg(currentEpg);
                    PlaybackTimer.getInstance().pause();


                    durationText = TimeUtil.formatDuration(end - start);

                    timeText.setText("00:00/" + durationText);
                    // The bar is reset to the new programme's own start and end.
                    progressView.setTime(start, start, end);
                    channelText.setText(getEppMsg());
                    channelText.setSelected(true);

                } else if (listener != null) {
                    // An empty or null result hands control to the listener.
                    listener.onNoEpgFound();
                }
            }
        });
    }

    private WeakHandler handler = new WeakHandler<LookBackView>(this) {
        @Override
        public void onMessage(LookBackView parent, Message msg) {
            if (parent == null ||!parent.isShown() ||  msg == null) return;
            switch (msg.what) {
                case 650://update time
                    long millis = PlaybackTimer.getInstance().getPlayedTime();
                    // The fetch fires once played time reaches the end, then at most once per 5000
                    // ms. With ticks every 500 ms, about ten ticks pass between fetches while
                    // playback stays past the end.
                    if (millis >= PlaybackTimer.getInstance().getDuration() && SystemClock.elapsedRealtime() - lastEpgCheck > 5000) {
                        lastEpgCheck = SystemClock.elapsedRealtime();
                        loadNextEpg();
                    }
                    String time = TimeUtil.formatOrToday(millis, timeFormat);
                    clockText.setText("回看播放\n" + TimeUtil.getDayLabel(millis) + time);
                    if (!seeking) {
                        // Index is the programme start, so the bar is placed relative to this
                        // programme.
                        progressView.setTime(millis, PlaybackTimer.getInstance().getIndex(), PlaybackTimer.getInstance().getDuration());
                    }
                    // Elapsed time is counted from the programme start: played time 90 000 ms past
                    // the index formats as 90 seconds.
                    String progressText = TimeUtil.formatDuration(millis - PlaybackTimer.getInstance().getIndex());
                    timeText.setText(progressText + "/" + durationText);
                    // Each tick schedules the next; the chain ends when the handler sees the view
                    // is not shown or hideControls removes 650.
                    handler.sendEmptyMessageDelayed(650, 500);
                    break;
                case 651:
                    if (controlsVisible) {
                        playIcon.setVisibility(View.GONE);
                        progressLayout.setVisibility(View.GONE);
                    }
                    break;
                case 652: {
                    parent.setVisibility(View.GONE);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Buffering blocks channel switching until onBufferEnd.
     */
    @Override
    public void onBufferStart() {
        switchAllowed = false;
    }

    @Override
    public void onBufferEnd() {
        switchAllowed = true;
        // Stamps the time that isSwitchAllowed measures its 180 ms grace period from.
        lastTouchTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onStartEdge(long progress) {

    }

    @Override
    public void onEndEdge(long progress) {

    }

    @Override
    public void onForwardRequest(long progress) {

    }

    @Override
    public void onRewindRequest(long progress) {

    }

    @Override
    public void onVideoPlay() {
        if(!isShown()){
            return;
        }

        controlsVisible = true;
        seeking = false;
        PlaybackTimer.getInstance().pause();
        // Starts the 650 clock loop; nothing else in this class sends 650.
        handler.sendEmptyMessage(650);

        loadingView.hide();
        playIcon.setVisibility(View.VISIBLE);
        playIcon.setImageResource(R.drawable.ic_play_start);
        // The start icon is shown and then hidden with the bar by the 2 s auto-hide.
        scheduleHide();
        switchAllowed = true;
        lastTouchTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onSeekFinished(long progress) {
        // Without a listener, the seek is not acted on and the controls stay as they are.
        if (listener != null) {
            controlsVisible = false;
            playIcon.setVisibility(View.GONE);
            handler.removeMessages(651);

            loadingView.show();

            // Reports 2 for a forward seek and 0 for a rewind, taken from the last arrow key
            // pressed.
            UMHelper.reportTimeBackAction(!rewinding ? 2 : 0);

            // The seek target progress goes in the listener's end slot, and the programme start
            // index goes in the start slot.
            listener.onPlayLookBack(PlaybackTimer.getInstance().getChannel(), PlaybackTimer.getInstance().getEpg(), PlaybackTimer.getInstance().getIndex(), progress, PlaybackTimer.getInstance().getDuration());
        }
    }


    public void setLookBackLister(LookBackListener lister) {
        this.listener = lister;
    }

    /**
     * 是否允许切台
     */
    public boolean isSwitchAllowed(){
        // Switching is refused for 180 ms after buffering ends or play starts. A call 100 ms after
        // onBufferEnd returns false, and a call 200 ms after returns switchAllowed.
        if(SystemClock.elapsedRealtime() - lastTouchTime <= 180){
            return false;
        }
        return switchAllowed;
    }

    /**
     * Returns the new state. In both states the progress bar stays visible. Turning the controls
     * off cancels the auto-hide and puts up the cover and the start icon instead.
     */
    public boolean toggleControls(){
        controlsVisible = !controlsVisible;
        if(controlsVisible){
            loadingView.hide();
            progressLayout.setVisibility(View.VISIBLE);
            playIcon.setVisibility(View.GONE);
            coverView.setVisibility(GONE);
            scheduleHide();
        }else{
            handler.removeMessages(651);
            loadingView.hide();
            progressLayout.setVisibility(View.VISIBLE);
            coverView.setVisibility(View.VISIBLE);

            playIcon.setVisibility(View.VISIBLE);
            playIcon.setImageResource(R.drawable.ic_play_start);
        }
        return controlsVisible;
    }

    public void hideControls(){
        controlsVisible = false;
        coverView.setVisibility(GONE);
        setVisibility(View.GONE);
        // Removing all three message types stops the clock loop and any pending hide, so nothing
        // touches the views after they are hidden.
        handler.removeMessages(650);
        handler.removeMessages(651);
        handler.removeMessages(652);
    }

    public void scheduleHide(){
        // Removing before sending keeps one pending hide and restarts its 2 s countdown.
        handler.removeMessages(651);
        handler.sendEmptyMessageDelayed(651, 2000);
    }

    public interface LookBackListener {
        /**
         * start is the programme start index, end is the seek target from the bar, and duration is
         * the programme end as kept by PlaybackTimer.
         */
        void onPlayLookBack(LiveChannel channel, LiveEpg epg, long start, long end, long duration);

        void onNoEpgFound();
    }
}
