/*
 * Drives a TV time-shift overlay: a cursor panel with program title, direction or play icon and
 * loading spinner, a running playback clock, and a timed empty-result tip. The overridden playback
 * callbacks and EventBus events set the timeShiftActive and seekAllowed flags that
 * toggleTimeShift, canSeek and the hide logic read. Left and right keys go to the cursor view,
 * whose callbacks fill the labels and, on key release, pass the chosen timestamp to the
 * TimeshiftListener. The clock refresh and all delayed hiding run through one WeakHandler with
 * three message codes, and each hide is removed before it is re-posted, so only the newest delay
 * counts.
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

import com.dami.tv.R;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.event.EduEpgEvent;
import com.quavinia.base.event.StartDownloadEvent;
import com.quavinia.base.manager.PlaybackTimer;
import com.quavinia.base.manager.UMHelper;
import com.quavinia.base.ui.TvRelativeLayout;
import com.quavinia.base.util.TimeUtil;
import com.quavinia.base.util.WeakHandler;
import com.quavinia.base.widget.BaseLayout;

import java.text.SimpleDateFormat;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TimeShiftView extends BaseLayout implements TimeShiftCursorView.TimeShiftCursorListener {

    /**
     * Message codes for uiHandler: clock refresh, hide of the panel only, and hide of the whole
     * view.
     */
    private static final int MSG_UPDATE_PLAY_TIME = 0x212;
    private static final int MSG_HIDE_TIME_SHIFT  = 0x213;
    private static final int MSG_HIDE_EMPTY_TIP   = 0x214;

    private LiveChannel            channel;
    private LoadingView            loadingView;
    private ImageView              logoView;
    private TextView               epgNameView;
    private TextView               clockView;
    private TextView               cursorTipView;
    private TvRelativeLayout       timeShiftLayout;
    private TvRelativeLayout       emptyTipLayout;
    private TimeShiftCursorView    cursorView;
    private TimeshiftListener      timeshiftListener;
    private boolean                shownOverride = false;
    /**
     * True while time-shift playback is on; set by toggleTimeShift and onVideoPlay, and the panel
     * hide message does nothing while it is false.
     */
    private boolean                timeShiftActive = false;
    private ImageView              playButton;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * Gate for canSeek: cleared while buffering, on a cursor left/right press and on
     * StartDownloadEvent, set again when buffering ends or playback starts.
     */
    private boolean                seekAllowed = false;
    /**
     * elapsedRealtime in ms of the last buffer end or play start; canSeek waits 180 ms past it.
     */
    private long                   lastSeekTime = 0L;

    private WeakHandler uiHandler = new WeakHandler<TimeShiftView>(this) {

        @Override
        public void onMessage(TimeShiftView ref, Message msg) {
            // Returning early while the view is hidden also skips the re-post below, so the clock
            // loop stops by itself once the overlay is gone.
            if (ref == null || !isShown() || msg == null) {
                return;
            }

            if (msg.what == MSG_UPDATE_PLAY_TIME) {
                final long playedTime = PlaybackTimer.getInstance().getPlayedTime();
                String clock = TimeUtil.formatOrToday(playedTime, ref.timeFormat);
                clockView.setText("时移播放\n" + TimeUtil.getDayLabel(playedTime) + clock);
                uiHandler.sendEmptyMessageDelayed(MSG_UPDATE_PLAY_TIME, 500L);

            } else if (msg.what == MSG_HIDE_TIME_SHIFT && timeShiftActive) {
                // Runs only while timeShiftActive is true, so a hide posted before toggling off is
                // ignored; it hides the panel and spinner but keeps the view and clock visible.
                loadingView.setVisibility(View.GONE);
                timeShiftLayout.setVisibility(View.GONE);
                unfocusCursor();

            } else if (msg.what == MSG_HIDE_EMPTY_TIP) {
                // Hides the whole overlay; posted by showEmptyTip and showTimeShiftBriefly, and
                // cancelled by focusCursor so a focused cursor is not hidden under the user.
                ref.setVisibility(GONE);
                unfocusCursor();
            }
        }
    };

    public TimeShiftView(Context context) {
        this(context, null);
    }

    public TimeShiftView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public TimeShiftView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private String getChannelName() {
        // Falls back to "" when no channel has started or its name is empty, so the reports never
        // get null.
        return channel == null || TextUtils.isEmpty(channel.getName()) ? "" : channel.getName();
    }

    /**
     * Inflates window_timeshift into this view and points the cursor's callbacks back here; every
     * other method uses these fields, so this must run first.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.window_timeshift, this);
        cursorTipView = (TextView) findViewById(R.id.tvCursorTip);
        epgNameView = (TextView) findViewById(R.id.tvEpgName);
        clockView = (TextView) findViewById(R.id.tvTimeClock);
        timeShiftLayout = (TvRelativeLayout) findViewById(R.id.layoutTimeShift);
        emptyTipLayout = (TvRelativeLayout) findViewById(R.id.layoutEmptyTip);
        cursorView = (TimeShiftCursorView) findViewById(R.id.timeShiftCursorView);
        loadingView = (LoadingView) findViewById(R.id.loadingView);
        cursorView.setTimeShiftCursorListener(this);
        playButton = (ImageView) findViewById(R.id.ivPlay);
        logoView = (ImageView) findViewById(R.id.ivLogo);
        logoView.setImageResource(R.drawable.ic_logo_yihao);
    }

    public boolean canSeek() {
        // Example: if buffering ended at 10000 ms, a call at 10150 returns false (150 is not over
        // 180) and one at 10200 returns true, provided seekAllowed is still set.
        return SystemClock.elapsedRealtime() - lastSeekTime > 180L && seekAllowed;
    }

    /**
     * Flips timeShiftActive and returns the new value. Turning on shows the panel without the play
     * icon and schedules the 2 s hide; turning off cancels that hide and leaves the panel up with
     * the start icon. Both paths report the action, 1 for on and 0 for off, with the elapsed
     * seconds of the played time.
     */
    public boolean toggleTimeShift() {
        boolean newState = !timeShiftActive;
        timeShiftActive = newState;

        if (newState) {
            timeShiftLayout.setVisibility(View.VISIBLE);
            loadingView.hide();
            playButton.setVisibility(View.GONE);
            scheduleHideTimeShift();

            UMHelper.reportTimeShiftAction(getChannelName(), 1,
                                           TimeUtil.elapsedSeconds(PlaybackTimer.getInstance().getPlayedTime()));

        } else {
            uiHandler.removeMessages(MSG_HIDE_TIME_SHIFT);
            timeShiftLayout.setVisibility(View.VISIBLE);
            loadingView.hide();
            playButton.setVisibility(View.VISIBLE);
            playButton.setImageResource(R.drawable.ic_play_start);

            UMHelper.reportTimeShiftAction(getChannelName(), 0,
                                           TimeUtil.elapsedSeconds(PlaybackTimer.getInstance().getPlayedTime()));
        }

        return timeShiftActive;
    }

    /**
     * Cancelling all three messages also ends the clock loop; timeShiftActive and seekAllowed keep
     * their values.
     */
    public void hideAll() {
        setVisibility(View.GONE);
        epgNameView.setText("");
        loadingView.hide();
        unfocusCursor();
        uiHandler.removeMessages(MSG_UPDATE_PLAY_TIME);
        uiHandler.removeMessages(MSG_HIDE_TIME_SHIFT);
        uiHandler.removeMessages(MSG_HIDE_EMPTY_TIP);
    }

    public boolean isTimeShiftShown() {
        // View.isShown also needs this view and its ancestors visible, so this is false whenever
        // the overlay itself is hidden.
        return timeShiftLayout.isShown();
    }

    public boolean isEmptyTipShown() {
        return emptyTipLayout.isShown();
    }

    /**
     * Shows only the tip, with clock and panel hidden, and hides the whole view after 3 s; a
     * repeat call restarts the 3 s.
     */
    public void showEmptyTip() {
        setVisibility(View.VISIBLE);
        clockView.setVisibility(View.GONE);
        timeShiftLayout.setVisibility(View.GONE);
        emptyTipLayout.setVisibility(View.VISIBLE);
        uiHandler.removeMessages(MSG_HIDE_EMPTY_TIP);
        uiHandler.sendEmptyMessageDelayed(MSG_HIDE_EMPTY_TIP, 3000L);
    }

    public void showClockOnly() {
        clockView.setText("");
        uiHandler.sendEmptyMessage(MSG_UPDATE_PLAY_TIME);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEduEpgEvent(EduEpgEvent event) {
        if (loadingView != null) {
            loadingView.hide();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With the panel hidden, left or right only brings the overlay up and is consumed; once
        // the panel is visible, every key goes to the cursor view and is consumed.
        if (!isTimeShiftShown() && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            show();
            return true;
        } else if (timeShiftLayout.isShown()) {
            cursorView.onKeyDown(keyCode, event);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartDownloadEvent(StartDownloadEvent event) {
        seekAllowed = false;
    }

    public void scheduleHideTimeShift() {
        uiHandler.removeMessages(MSG_HIDE_TIME_SHIFT);
        uiHandler.sendEmptyMessageDelayed(MSG_HIDE_TIME_SHIFT, 2000L);
    }

    public void focusCursor() {
        // The empty-tip message would hide the whole view, so it is cancelled before the cursor
        // takes focus.
        uiHandler.removeMessages(MSG_HIDE_EMPTY_TIP);
        // The cursor must be focusable before requestFocus, which does nothing on a non-focusable
        // view.
        cursorView.setFocusable(true);
        cursorView.requestFocus();
    }

    public void unfocusCursor() {
        cursorView.clearFocus();
        cursorView.setFocusable(false);
    }

    public void setTimeshiftListener(TimeshiftListener listener) {
        timeshiftListener = listener;
    }

    /**
     * Places the cursor at timeStamp and shows the panel and clock; with needHide the panel hides
     * after 3 s, and only if timeShiftActive is true by then, otherwise it stays up.
     */
    public void showTimeShift(long timeStamp, boolean needHide) {
        setVisibility(View.VISIBLE);
        emptyTipLayout.setVisibility(View.GONE);
        clockView.setVisibility(View.VISIBLE);
        timeShiftLayout.setVisibility(View.VISIBLE);
        cursorView.setTime(timeStamp);
        playButton.setVisibility(View.GONE);

        if (needHide) {
            uiHandler.removeMessages(MSG_HIDE_TIME_SHIFT);
            uiHandler.sendEmptyMessageDelayed(MSG_HIDE_TIME_SHIFT, 3000L);
        }
    }

    /**
     * Same display as showTimeShift, but it posts the whole-view hide, so after 3 s the overlay
     * disappears whether or not time-shift is active.
     */
    public void showTimeShiftBriefly(long timeStamp) {
        setVisibility(View.VISIBLE);
        emptyTipLayout.setVisibility(View.GONE);
        clockView.setVisibility(View.VISIBLE);
        timeShiftLayout.setVisibility(View.VISIBLE);
        cursorView.setTime(timeStamp);
        playButton.setVisibility(View.GONE);
        uiHandler.removeMessages(MSG_HIDE_EMPTY_TIP);
        uiHandler.sendEmptyMessageDelayed(MSG_HIDE_EMPTY_TIP, 3000L);
    }

    @Override
    public void onProgramChanged(long timeStamp, TimeShiftCursorView.EpgItem epgItem) {
        try {
            String label = TimeUtil.getDayLabel(timeStamp);
            String time = TimeUtil.formatOrToday(timeStamp, timeFormat);
            cursorTipView.setText(label + " " + time);
            // A null program keeps the previous title instead of clearing it.
            if (epgItem != null) {
                epgNameView.setText(epgItem.getTitle());
            }
            epgNameView.setSelected(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onInterceptKeyDown(long timeStamp, int keyCode, KeyEvent event) {
        // Left or right shows the direction icon, cancels the panel hide so it stays up while
        // scrubbing, and blocks seeking until playback buffers again.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            loadingView.hide();
            playButton.setVisibility(View.VISIBLE);
            playButton.setImageResource(R.drawable.ic_play_left);
            uiHandler.removeMessages(MSG_HIDE_TIME_SHIFT);
            seekAllowed = false;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            loadingView.hide();
            playButton.setVisibility(View.VISIBLE);
            playButton.setImageResource(R.drawable.ic_play_right);
            uiHandler.removeMessages(MSG_HIDE_TIME_SHIFT);
            seekAllowed = false;
        }

        return false;
    }

    @Override
    public boolean onInterceptKeyUp(long timeStamp, int keyCode, KeyEvent event) {
        // Only the release of left or right seeks: the spinner shows and the listener gets the
        // cursor's timestamp; onVideoPlay, an EduEpgEvent or the next left/right press hides the
        // spinner again.
        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
            return false;
        }

        playButton.setVisibility(View.GONE);
        loadingView.show();
        if (timeshiftListener != null) {
            timeshiftListener.onTimeshiftSeek(timeStamp);
        }

        return false;
    }

    @Override
    public void onChannelStart(LiveChannel channel) {
        // Keeps the channel for report names and hands it to the cursor; an overlay still open
        // from the previous channel is hidden.
        this.channel = channel;
        cursorView.setChannel(channel);

        if (isShown()) {
            setVisibility(GONE);
        }
    }

    @Override
    public void onBufferStart() {
        // Buffer events change the seek gate only while the overlay is visible.
        if (!isShown()) {
            return;
        }

        seekAllowed = false;
    }

    @Override
    public void onBufferEnd() {
        if (!isShown()) {
            return;
        }

        // Re-enables seeking and stamps lastSeekTime, so canSeek stays false for the next 180 ms.
        seekAllowed = true;
        lastSeekTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onVideoPlay() {
        if (!isShown() && !shownOverride) {
            return;
        }

        UMHelper.reportTimeShiftAction(getChannelName(), 1,
                                       TimeUtil.elapsedSeconds(PlaybackTimer.getInstance().getPlayedTime()));

        // Marks time-shift active, schedules the panel hide if the panel is up, pauses
        // PlaybackTimer and restarts the clock loop, then opens the seek gate with a fresh 180 ms
        // window.
        timeShiftActive = true;
        loadingView.hide();
        if (timeShiftLayout.isShown()) {
            scheduleHideTimeShift();
        }

        PlaybackTimer.getInstance().pause();
        showClockOnly();
        seekAllowed = true;
        lastSeekTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onPlayStop() {
        if (!isShown()) {
        }
    }

    /**
     * onTimeshiftSeek receives the cursor timestamp when left or right is released; the
     * implementer performs the seek.
     */
    public interface TimeshiftListener {
        void onTimeshiftSeek(long timeStamp);
    }
}
