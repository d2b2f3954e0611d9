/*
 * Runs live TV playback. It wires the video surface, the overlay widgets and the menu,
 * channel-list and exit sub-screens, and it routes remote keys, launch intents and bus events to a
 * LivePlayerManager and a ChannelNavigator. initViews creates the views and both helpers in
 * onViewCreated, and onStart and onStop register and unregister them, so onViewCreated must run
 * before onStart. The mode field selects live, time-shift or look-back, and switchMode keeps the
 * overlays in step and replays the current channel when playback returns to live. Keys first pass
 * through dispatchKeyToFragments, so a visible layer takes input before any mode-specific
 * handling.
 */
package com.quavinia.galaxy.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dami.tv.R;
import com.quavinia.base.BaseApplication;
import com.quavinia.base.activation.ActiveManager;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.bean.LiveEpg;
import com.quavinia.base.event.DonloadChangeEvent;
import com.quavinia.base.event.EpgClazzEvent;
import com.quavinia.base.event.EpgUpdateEvent;
import com.quavinia.base.event.PlayStopEvent;
import com.quavinia.base.event.PlaybackEvent;
import com.quavinia.base.event.RemoveFavEvent;
import com.quavinia.base.event.TimeShiftEvent;
import com.quavinia.base.event.UpdateSourceEvent;
import com.quavinia.base.manager.AppConfigManager;
import com.quavinia.base.manager.ChannelManager;
import com.quavinia.base.manager.ChannelNavigator;
import com.quavinia.base.manager.ErrorLogManager;
import com.quavinia.base.manager.ExitDataManager;
import com.quavinia.base.manager.FirstChannelManager;
import com.quavinia.base.manager.PlaybackTimer;
import com.quavinia.base.manager.PluginManager;
import com.quavinia.base.manager.ServerConfigManager;
import com.quavinia.base.manager.TvBusManager;
import com.quavinia.base.manager.UMHelper;
import com.quavinia.base.util.CodeEventUtil;
import com.quavinia.base.util.HWInfoHelper;
import com.quavinia.base.util.NetInfoHolder;
import com.quavinia.base.util.TimeUtil;
import com.quavinia.base.widget.CustomToast;
import com.quavinia.galaxy.activity.BaseActivity;
import com.quavinia.galaxy.hepler.BookVodManager;
import com.quavinia.galaxy.hepler.EpgCache;
import com.quavinia.galaxy.hepler.SkipAppManager;
import com.quavinia.galaxy.hepler.VideoView;
import com.quavinia.galaxy.player.LivePlayerManager;
import com.quavinia.galaxy.widget.ChannelSkipView;
import com.quavinia.galaxy.widget.CircleProgressView;
import com.quavinia.galaxy.widget.EpgTipView;
import com.quavinia.galaxy.widget.LiveMarkADView;
import com.quavinia.galaxy.widget.LookBackView;
import com.quavinia.galaxy.widget.ModeDebugView;
import com.quavinia.galaxy.widget.ShopAdView;
import com.quavinia.galaxy.widget.TimeShiftView;

import org.greenrobot.eventbus.EventBus;

/**
 * 直播播放，包含播放逻辑
 */
public class LivePlayFragment extends BasePageFragment
        implements TimeShiftView.TimeshiftListener, LookBackView.LookBackListener {
    /**
     * Inflated layout root from onViewCreated; showDebugView adds the debug overlay to it on first
     * use.
     */
    private ViewGroup rootView;
    private View backgroundView;
    private VideoView videoView;
    private ShopAdView shopAdView;
    private LiveMarkADView liveMarkAdView;
    private EpgTipView epgTipView;
    private TimeShiftView timeShiftView;
    private LookBackView lookBackView;
    private ChannelSkipView channelSkipView;
    private CircleProgressView progressView;
    private ModeDebugView modeDebugView;

    /**
     * 直播播放管理
     */
    private LivePlayerManager playerHelper;
    /**
     * 播放频道管理
     */
    private ChannelNavigator channelNavigator;


    /*-----------------------子界面开始----------------------------------*/
    /**
     * 菜单
     */
    private MenuFragment menuFragment;
    /**
     * 频道列表
     */
    private ChannelListFragment channelListFragment;
    /**
     * 退出
     */
    private ExitFragment exitFragment;
    /*-----------------------子界面结束----------------------------------*/


    /**
     * 播放Fragment跳转参数
     */
    private String actionName;
    /**
     * Launch arguments. onStart reloads actionName and actionExtras from getArguments on every
     * start, and reloadAction clears both once the initial channel has been handled.
     */
    private Bundle actionExtras;
    /**
     * Set false in onStart and true in onStop. checkRunnable reads it so that a delayed check that
     * fires after the fragment stops does nothing.
     */
    private boolean stopped = false;
    /**
     * 播放模式（直播，时移，回看）
     */
    private int mode = MODE_LIVE;

    /**
     * 子界面的容器ID
     */
    private int containerId = R.id.childContenter;
    /**
     * 初始频道的播放结果，为true时重新播放不再使用跳转参数
     */
    private boolean channelSelectable = false;

    /**
     * 检查播放器（Runnable）
     */
    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            // The handler post is not removed in onStop, so this guard is what stops a pending
            // check after stop or detach. Otherwise the result of playInitialChannel is stored for
            // reloadAction.
            if (stopped || isDetached()) {
                return;
            }
            channelSelectable = channelNavigator.playInitialChannel();
        }


    };


    /**
     * 5秒后检查频道播放状态
     */
    private void checkChannelDelayed() {
        // Posts the same runnable on the application's shared handler. Two onStart calls within
        // five seconds queue it twice, so the check runs twice.
        BaseApplication.getHandler().postDelayed(checkRunnable, 5000);
    }

    /**
     * With an empty action and no extras, handleAction falls through to playInitialChannel unless
     * onStart finds arguments.
     */
    public LivePlayFragment() {
        actionName = "";
        actionExtras = null;
    }

    /**
     * Only hides the layers, which stay attached. releaseFragments is what removes the
     * sub-screens.
     */
    private void dismissFragments() {
        if (menuFragment != null && menuFragment.isVisible()) {
            menuFragment.hide();
        }
        if (modeDebugView != null && modeDebugView.isShown()) {
            modeDebugView.hide();
        }
        if (exitFragment != null && exitFragment.isVisible()) {
            exitFragment.hide();
        }
        if (channelListFragment != null && channelListFragment.isVisible()) {
            channelListFragment.hide();
        }
    }

    /**
     * After removal the references are nulled, so the next showMenu, showSearch or showExitDialog
     * builds fresh instances. If a removal throws, the remaining removals and the nulling are
     * skipped and the exception is only printed.
     */
    private void releaseFragments() {
        try {
            if (menuFragment != null && menuFragment.isFragmentAdded()) {
                menuFragment.remove();
            }
            if (channelListFragment != null && channelListFragment.isFragmentAdded()) {
                channelListFragment.remove();
            }
            if (exitFragment != null && exitFragment.isFragmentAdded()) {
                exitFragment.remove();
            }


            menuFragment = null;
            channelListFragment = null;
            exitFragment = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    /**
     * The overlay is created once, but it is handed to the player on every call. That lets the
     * player report into it whenever the debug mode is opened.
     */
    private void showDebugView() {
        if (modeDebugView == null) {
            modeDebugView = new ModeDebugView(getMainActivity());
            rootView.addView(modeDebugView);
        }
        if (playerHelper != null) {
            playerHelper.setDebugView(modeDebugView);
        }

        modeDebugView.show();
    }

    /**
     * Does nothing until initViews has created the player.
     */
    public void switchSource(int eventType) {
        if (playerHelper != null) {
            playerHelper.switchSource(eventType);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // Uses views and helpers built in initViews without null checks, so this depends on
        // onViewCreated having run first.
        super.onStart();
        stopped = false;
        UMHelper.reportInPage("播放页");
        TvBusManager.getInstance().init();
        timeShiftView.setTimeshiftListener(this);
        lookBackView.setLookBackLister(this);

        epgTipView.onFragmentStart();

        playerHelper.register();

        shopAdView.registerEventBus();
        timeShiftView.registerEventBus();
        lookBackView.registerEventBus();
        liveMarkAdView.registerEventBus();
        channelSkipView.onFragmentStart();

        TvBusManager.getInstance();
        SkipAppManager.getInstance().setProgressView(progressView);
        //预加载退出节目
        ExitDataManager.getInstance().preloadVodUrls();
        //预约节目
        BookVodManager.getInstance().restartCheckThread();

        // Arguments replace the action fields on every start. An intent delivered through onIntent
        // is therefore not remembered when playback restarts.
        if (getArguments() != null) {
            actionExtras = getArguments();
            actionName = actionExtras.getString("action_name");
        }
        // With no action name and no id, number or name extra, this plays the initial channel and
        // sets channelSelectable.
        handleAction(actionName, actionExtras);
        SpeedToastFragment.create(getActivity(), containerId).setMessage("已开启网络加速 ：" + NetInfoHolder.getCityIsp() + "(VIP)");
        // Schedules a second initial-channel attempt five seconds later, subject to the stopped
        // and detached checks in checkRunnable.
        checkChannelDelayed();
    }

    @Override
    public void onStop() {
        // Teardown releases the video surface and hides layers first. It then posts PlayStopEvent
        // before clearing the widget listeners and bus registrations set up in onStart.
        super.onStop();
        stopped = true;
        videoView.release();
        dismissFragments();
        EventBus.getDefault().post(new PlayStopEvent());
        timeShiftView.setTimeshiftListener(null);
        lookBackView.setLookBackLister(null);
        epgTipView.onFragmentStop();
        // Unregistered before release, matching register in onStart.
        playerHelper.unregister();
        playerHelper.release();
        shopAdView.unregisterEventBus();
        timeShiftView.unregisterEventBus();
        lookBackView.unregisterEventBus();
        liveMarkAdView.unregisterEventBus();
        channelSkipView.onFragmentStop();
        TvBusManager.getInstance().release();
        ErrorLogManager.getInstance().flushExceptions();
        FirstChannelManager.recordExitTime();
        // An activity mode of 3 is reset to 0 when playback stops. Any other mode is left as it
        // is.
        if (((BaseActivity) getActivity()).getMode() == 3) {
            ((BaseActivity) getActivity()).setMode(0);
        }
        EpgCache.getInstance().clearPending();
        //恢复掉应用
        PluginManager.getInstance().startCurrentPlugin();
        // Runs after dismissFragments, so the sub-screens are both hidden and removed. They are
        // recreated when they are next opened.
        releaseFragments();
        TimeUtil.synced = false;
        FirstChannelManager.recordExitTime();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This is the only place the views and helpers are created, so onStart and the key
        // handlers depend on it.
        initViews((ViewGroup) view);

    }

    /**
     * Null-guarded so it can be called before the view exists.
     */
    public void stopPlayback() {
        if (playerHelper != null) {
            playerHelper.stop();
        }
    }

    public void replayVideo() {
        if (playerHelper != null) {
            playerHelper.reloadSource();
        }
    }


    /**
     * mode starts at MODE_LIVE and changes only in switchMode, which stores whatever value it is
     * given.
     */
    private static final int MODE_LIVE = 1;
    private static final int MODE_TIME_SHIFT = 2;
    private static final int MODE_LOOK_BACK = 3;

    public void updateLayoutRatio() {
        // videoView stays null until onViewCreated.
        if (videoView == null) {
            return;
        }
        videoView.updateLayoutRatio();
    }

    public void showDebugMode() {
        showDebugView();

    }

    public void dismissAll() {
        dismissFragments();
    }

    /**
     * 重新执行跳转参数，初始频道已处理时改为播放初始频道
     */
    public void reloadAction() {
        // Example: the fragment is launched with an "id" extra, and either the initial-channel
        // call or the five-second check sets channelSelectable to true. reloadAction then drops
        // the id and plays the initial channel instead. While channelSelectable is false, the
        // launch action is replayed as it was.
        if (channelSelectable) {
            actionName = "";
            actionExtras = null;
        }
        handleAction(actionName, actionExtras);
    }


    public void switchToLive() {
        // If the mode is not live, switchMode already replays the current channel with 107 or 108.
        // playAdjacent(102) then runs as well, so leaving a non-live mode makes two navigator
        // calls.
        if (mode != MODE_LIVE) {
            switchMode(MODE_LIVE);
        }
        channelNavigator.playAdjacent(102);

    }


    public void hideTips() {
        if (epgTipView != null) {
            epgTipView.hide();
        }
        // The empty-source tip is hidden in every mode. The time-shift bar itself is hidden only
        // outside time-shift mode, so it stays up while shifting.
        if (timeShiftView.isEmptyTipShown()) {
            timeShiftView.hide();
        }
        if (mode != MODE_TIME_SHIFT) {
            if (timeShiftView.isShown()) {
                timeShiftView.hide();
            }
        }
    }

    public void closeChannelListAndMenu() {
        // Leaves the exit dialog and the debug view alone, unlike dismissFragments.
        if (channelListFragment != null && channelListFragment.isVisible()) {
            channelListFragment.hide();
        }
        if (menuFragment != null && menuFragment.isVisible()) {
            menuFragment.hide();
        }
    }

    @Nullable
    public LiveChannel getCurrentChannel() {
        // Returns null before initViews rather than throwing.
        if (channelNavigator == null) {
            return null;
        }
        return channelNavigator.getCurrentChannel();
    }

    public boolean isSubFragmentVisible() {
        // Only the three sub-screens count. The debug view and the dialogs owned by the activity
        // are not checked.
        if (channelListFragment != null && channelListFragment.isVisible()) {
            return true;
        }
        if (menuFragment != null && menuFragment.isVisible()) {
            return true;
        }
        return exitFragment != null && exitFragment.isVisible();
    }

    /**
     * Returns true on every normal path: closes the debug view, then the ad, and otherwise opens
     * the exit dialog. False only when an exception is thrown.
     */
    public boolean handleBack() {
        try {
            if (modeDebugView != null && modeDebugView.isShown()) {
                modeDebugView.hide();
                return true;
            }
            if (liveMarkAdView != null && liveMarkAdView.canSkipAd()) {
                //关闭广告
                liveMarkAdView.clearAd();
                return true;
            }

            // Creates the exit screen on first use, so back from a plain live screen always
            // reaches the exit dialog.
            showExitDialog();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The arguments are read in onStart, not here, so they are applied on every start.
     */
    public static LivePlayFragment newInstance(Bundle args) {
        LivePlayFragment fragment = new LivePlayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void initViews(ViewGroup root) {
        // Activation is requested before any view lookup. Each view creation builds a new player
        // and navigator, so a recreated view starts with fresh navigation state.
        ActiveManager.getInstance().activate();
        rootView = root;
        backgroundView = rootView.findViewById(R.id.bgView);
        videoView = (VideoView) rootView.findViewById(R.id.videoView);
        epgTipView = (EpgTipView) rootView.findViewById(R.id.epgView);
        shopAdView = (ShopAdView) rootView.findViewById(R.id.shopAdView);
        timeShiftView = (TimeShiftView) rootView.findViewById(R.id.timeShiftView);
        lookBackView = (LookBackView) rootView.findViewById(R.id.lookBackView);
        liveMarkAdView = (LiveMarkADView) rootView.findViewById(R.id.markADView);
        channelSkipView = (ChannelSkipView) rootView.findViewById(R.id.channelSkipView);
        progressView = (CircleProgressView) rootView.findViewById(R.id.progressView);
        playerHelper = new LivePlayerManager();
        playerHelper.setVideoView(videoView);
        channelNavigator = new ChannelNavigator();
        // The background view is hidden when HWInfoHelper reports true and shown otherwise.
        if (HWInfoHelper.getInstance().hasBuildChip()) {
            backgroundView.setVisibility(View.GONE);
        } else {
            backgroundView.setVisibility(View.VISIBLE);
        }


    }

    private void switchMode(int mode) {
        // Overlays are set for the target mode before the old mode is compared. Example: from
        // MODE_TIME_SHIFT, switchMode(MODE_LIVE) hides both bars, toasts, calls replayCurrent(107)
        // and stores MODE_LIVE. From MODE_LOOK_BACK it uses 108. A call from live to live only
        // hides the bars.
        switch (mode) {
            case MODE_LIVE:
                timeShiftView.hide();
                lookBackView.hide();
                break;
            case MODE_TIME_SHIFT:
                epgTipView.hide();
                timeShiftView.showTimeShift(TimeUtil.currentTime(), false);
                lookBackView.hide();
                break;
            case MODE_LOOK_BACK:
                epgTipView.hide();
                timeShiftView.hide();
                lookBackView.show();
                break;
        }

        // The toast and the replay happen only when playback leaves time-shift or look-back for
        // live. Entering a non-live mode only changes the overlays.
        if (this.mode != mode && mode == MODE_LIVE) {

            if (this.mode == MODE_TIME_SHIFT) {
                CustomToast.makeText(BaseApplication.getContext(), "退出时移", Toast.LENGTH_LONG).show();
            } else {
                CustomToast.makeText(BaseApplication.getContext(), "退出回看", Toast.LENGTH_LONG).show();

            }
            int event = (this.mode == MODE_LOOK_BACK ? 108 : 107);
            channelNavigator.replayCurrent(event);
        }
        this.mode = mode;

    }

    private void showMenu() {
        if (menuFragment == null) {
            // The menu is shared with showChannelSelection and onUpdateSource, which may already
            // have created it so that it keeps their state.
            menuFragment = MenuFragment.newInstance(getActivity(), containerId);
        }
        menuFragment.loadChannel(channelNavigator.getCurrentChannel());
        hideTips();
    }

    private void showExitDialog() {
        if (exitFragment == null) {
            exitFragment = ExitFragment.create(getActivity(), containerId);
        }

        exitFragment.show();
        // The exit screen is registered with SkipAppManager each time it is shown, not only when
        // it is created.
        SkipAppManager.getInstance().setFragment(exitFragment);
        hideTips();
    }


    public void showSearch(String source, boolean numberSearch, int number) {
        if (channelListFragment == null) {
            channelListFragment = ChannelListFragment.newInstance(getActivity(), containerId);
        }
        // A number search passes the digit index taken from the key. Otherwise the channel list
        // opens at the current position, using the first three entries of getChannelPosition, so
        // that array needs at least three elements.
        if (numberSearch) {
            channelListFragment.showSearchResult(source, channelNavigator.getCurrentChannel(), number);
        } else {
            int[] channelPostions = channelNavigator.getChannelPosition();
            channelListFragment.showClazzPosition(source, channelNavigator.getCurrentChannel(),
                    channelPostions[0], channelPostions[1], channelPostions[2]);
        }
        hideTips();
    }

    /**
     * Checks layers top-down: the activity's side tip, patch tip and update dialog, then menu,
     * channel list, exit dialog, then the booking tip (MainActivity.getBookDialog returns
     * it). While any of them is visible every key is consumed, and only back or escape hides it.
     */
    public boolean dispatchKeyToFragments(int keyCode, KeyEvent event) {

        // Every layer check consumes the key even when it is not back or escape. A visible dialog
        // therefore blocks channel changes, menu opening and mode keys.
        if (getMainActivity().getSideFragment() != null && getMainActivity().getSideFragment().isVisible()) {
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                getMainActivity().getSideFragment().hide();
            }
            return true;

        }

        if (getMainActivity().getPatchDialog() != null && getMainActivity().getPatchDialog().isVisible()) {
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                getMainActivity().getPatchDialog().hide();
            }
            return true;
        }
        if (getMainActivity().getUpdateDialog() != null && getMainActivity().getUpdateDialog().isVisible()) {
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                getMainActivity().getUpdateDialog().hide();
            }
            return true;
        }

        if (menuFragment != null && menuFragment.isVisible()) {
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                menuFragment.hide();
            }
            return true;
        }
        if (channelListFragment != null && channelListFragment.isVisible()) {
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                channelListFragment.hide();
            }
            return true;
        }
        if (exitFragment != null && exitFragment.isVisible()) {
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                exitFragment.hide();
            }
            return true;
        }
        if (getMainActivity().getBookDialog() != null && getMainActivity().getBookDialog().isVisible()) {
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                getMainActivity().getBookDialog().hide();
            }
            return true;
        }
        // false sends the key on to the mode-specific handling in handleKeyDown.
        return false;
    }

    /**
     * Key priority: visible layers, then up and down (which always force live), then volume (left
     * to the system), then menu, then handling by mode. An exception is printed and returns false.
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        try {
            if (dispatchKeyToFragments(keyCode, event)) {
                Log.i("test_fragment", "keyCode:" + keyCode + "  event:" + event.getAction());
                return true;
            }

            if (KeyEvent.KEYCODE_DPAD_UP == keyCode) {
                switchMode(MODE_LIVE);
                // With isTopSwitch true, up plays the next channel. With it false the directions
                // swap, as changeChannelNext shows.
                changeChannelNext(102);
                return true;
            } else if (KeyEvent.KEYCODE_DPAD_DOWN == keyCode) {
                switchMode(MODE_LIVE);
                changeChannelPrev(102);
                return true;
            }
            if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
                //音量键交给系统处理

                return false;

            } else if (KeyEvent.KEYCODE_MENU == keyCode) {
                showMenu();
                return true;
            } else {
                // In look-back every key is forwarded to the look-back view and consumed. Back
                // leaves for live, which replays the current channel with 108. Enter toggles pause
                // only on ACTION_DOWN, only while playing, and only when the view allows
                // switching.
                if (mode == MODE_LOOK_BACK) {
                    lookBackView.onKeyDown(keyCode, event);

                    if (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK) {
                        switchMode(MODE_LIVE);
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || KeyEvent.KEYCODE_ENTER == keyCode) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (playerHelper == null) {
                                return true;
                            }
                            if (playerHelper.isPlayingState()) {

                                if (lookBackView.isSwitchAllowed()) {
                                    // The toggle returns false when it now shows paused.
                                    if (!lookBackView.toggleControls()) {

                                        UMHelper.reportTimeBackAction(5);
                                        playerHelper.pause();
                                    } else {
                                        UMHelper.reportTimeBackAction(1);
                                        playerHelper.resume();

                                    }
                                }
                            }


                        }
                    }
                    return true;
                } else if (mode == MODE_TIME_SHIFT || (mode == MODE_LIVE && KeyEvent.KEYCODE_DPAD_LEFT == keyCode)) {
                    // Example of entering time-shift from live: the first left press shows the bar
                    // briefly and the mode stays live. A second left press while the bar is still
                    // shown switches to MODE_TIME_SHIFT and forwards the key to the bar. With no
                    // sources, only the empty tip appears.
                    if (MODE_TIME_SHIFT != mode) {

                        if (playerHelper.hasSources()) {
                            if (timeShiftView.isShown()) {
                                switchMode(MODE_TIME_SHIFT);
                                timeShiftView.focusCursor();
                                timeShiftView.onKeyDown(keyCode, event);
                            } else {
                                epgTipView.hide();
                                timeShiftView.showTimeShiftBriefly(TimeUtil.currentTime());
                                lookBackView.hide();
                            }


                        } else {
                            epgTipView.hide();
                            timeShiftView.showEmptyTip();
                        }
                    } else {
                        // While a channel skip is in progress, arrow and enter keys are ignored
                        // here and only the back check below still runs.
                        if (!channelSkipView.isSkipping()) {
                            if (MODE_TIME_SHIFT == mode) {
                                if ((KeyEvent.KEYCODE_DPAD_RIGHT == keyCode || (KeyEvent.KEYCODE_DPAD_LEFT == keyCode))) {
                                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                        if (!timeShiftView.isTimeShiftShown()) {
                                            // A hidden bar reopens at the current played time,
                                            // with true passed as the second argument, unlike the
                                            // false used in switchMode. An already visible bar
                                            // just refocuses its cursor.
                                            timeShiftView.showTimeShift(PlaybackTimer.getInstance().getPlayedTime(), true);
                                        } else {
                                            timeShiftView.focusCursor();
                                        }
                                    }
                                    return true;
                                } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {

                                } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || KeyEvent.KEYCODE_ENTER == keyCode) {
                                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                        if (playerHelper != null && playerHelper.isPlayingState()) {
                                            // Pausing is tied to the bar state: when the toggle
                                            // reports paused, the player pauses, otherwise it
                                            // resumes.
                                            if (timeShiftView.canSeek()) {
                                                //暂停或重新播放: the toggle returns false when it now shows paused
                                                if (!timeShiftView.toggleTimeShift()) {
                                                    playerHelper.pause();

                                                } else {

                                                    playerHelper.resume();

                                                }

                                            }
                                        }
                                    }
                                    return true;
                                }
                            }
                        }
                        // Back or escape in time-shift mode falls through the empty branch above
                        // to here. Playback returns to live with a toast and a replay using 107.
                        // Any other key is still consumed by the return below.
                        if (MODE_TIME_SHIFT == mode) {
                            if (KeyEvent.KEYCODE_BACK == keyCode || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                                switchMode(MODE_LIVE);
                            }
                        }

                    }
                    return true;

                } else if (CodeEventUtil.isValidKey(keyCode)) {
                    // keyIndex converts the key code into the number that is searched in the
                    // channel list.
                    showSearch("搜台", true, CodeEventUtil.keyIndex(keyCode));
                    return true;
                } else if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode
                        || KeyEvent.KEYCODE_ENTER == keyCode) {
                    // OK in live mode is handled in this order: skip the ad if allowed, then
                    // confirm a pending channel skip, and otherwise open the channel list at the
                    // current channel.
                    if (liveMarkAdView != null && liveMarkAdView.canSkipAd()) {
                        liveMarkAdView.skipAd();
                        return true;
                    } else if (channelSkipView.isSkipShown()) {
                        channelSkipView.confirmSkip();
                        return true;
                    } else {
                        showSearch("ok键", false, 0);
                    }

                    return true;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();

        }
        // Reached for keys that no branch handles in live mode, and after an exception. The caller
        // is then free to process the key.
        return false;
    }


    /**
     * Has no null guard, so it requires initViews to have run.
     */
    public void playChannel(int from, LiveChannel channel) {
        channelNavigator.playChannel(from, channel);
    }

    /**
     * eventType is passed through unchanged. The key handler passes 102 and launch actions pass
     * 105.
     */
    public void changeChannelNext(int eventType) {
        if (channelNavigator == null) return;
        if (AppConfigManager.getInstance().isTopSwitch()) {
            channelNavigator.playNext(eventType);

        } else {
            channelNavigator.playPrevious(eventType);

        }
    }

    /**
     * Mirrors changeChannelNext, so up and down stay opposite under either isTopSwitch setting.
     */
    public void changeChannelPrev(int eventType) {
        if (channelNavigator == null) return;
        if (AppConfigManager.getInstance().isTopSwitch()) {
            channelNavigator.playPrevious(eventType);

        } else {
            channelNavigator.playNext(eventType);

        }

    }

    /**
     * Creates the menu if needed so the selection is kept, but does not show it.
     */
    public void showChannelSelection(int section, int position) {
        if (menuFragment == null) {
            menuFragment = MenuFragment.newInstance(getActivity(), containerId);
        }
        menuFragment.setSourceIndex(section, position);
    }

    /**
     * The intent's action and extras are used directly and not stored in the fields. reloadAction
     * and the next onStart keep using the launch arguments.
     */
    public void onIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String actionName = intent.getAction();
        handleAction(actionName, intent.getExtras());
    }

    /**
     * Precedence: the previous and next broadcast actions, then the extras with id before number
     * before name, and otherwise the initial channel. Only the last case updates
     * channelSelectable. Example: extras holding both number 5 and a name play by number 5.
     */
    private void handleAction(String actionName, Bundle actionExtras) {
        if (channelNavigator == null) {
            return;
        }
        if ("com.dami.tv.CHANNEL_PREV_CHANNEL".equals(actionName)) {
            changeChannelPrev(105);
        } else if ("com.dami.tv.CHANNEL_NEXT_CHANNEL".equals(actionName)) {
            changeChannelNext(105);
        } else if (actionExtras != null && (actionExtras.containsKey("id")
                || actionExtras.containsKey("number")
                || actionExtras.containsKey("name"))) {
            if (actionExtras.containsKey("id")) {
                String channelId = actionExtras.getString("id");
                channelNavigator.playById(channelId);
            } else if (actionExtras.containsKey("number")) {
                // Bundle.getInt returns 0 when the value is missing or of another type, so a
                // number stored as a string is read as channel 0.
                int channelNumber = actionExtras.getInt("number");
                channelNavigator.playByNumber(channelNumber);
            } else if (actionExtras.containsKey("name")) {
                String channelName = actionExtras.getString("name");
                channelNavigator.playByName(channelName);
            }
        } else {
            channelSelectable = channelNavigator.playInitialChannel();

        }
        // Always ends in live mode. If time-shift or look-back was active, the current channel is
        // replayed after the channel call above.
        switchMode(MODE_LIVE);
    }

    public void onRemoveFav(RemoveFavEvent removeFavEvent) {
        // Events without a channel are dropped before they reach the navigator.
        if (removeFavEvent == null) {
            return;
        }
        if (removeFavEvent.getLiveChannel() == null) {
            return;
        }
        channelNavigator.onRemoveFavorite(removeFavEvent);

    }

    public void onEpgUpdate(EpgUpdateEvent epgUpdateEvent) {
        // Updates are passed on only while the channel list is visible. A hidden or unbuilt list
        // misses them.
        if (channelListFragment != null && channelListFragment.isVisible()) {
            channelListFragment.onEpgUpdate(epgUpdateEvent);
        }

    }

    public void onPlaybackEvent(PlaybackEvent playbackEvent) {
        // Events without a channel are ignored. Otherwise playback starts first, then the current
        // channel is recorded, so the name reported below is the new channel's name.
        if (playbackEvent == null) return;
        if (playbackEvent.getLiveChannel() == null) return;
        if (playerHelper != null) {
            playerHelper.startPlayback(playbackEvent);

        }
        if (channelNavigator != null) {
            channelNavigator.setCurrentChannel(playbackEvent.getLiveChannel());
        }

        UMHelper.reportTimeBackIn(channelNavigator != null ?
                        channelNavigator.getCurrentChannelName() : "",
                playbackEvent.getLiveEpg() != null ? playbackEvent.getLiveEpg().getName() : "");
        // Switching to look-back from live only changes the overlays. No replay happens on this
        // path.
        switchMode(MODE_LOOK_BACK);

    }

    @Override
    public void onTimeshiftSeek(long time) {
        // Seeking is forwarded only when a player exists. It reports entry to time-shift and a
        // seek action with code 2 and the seconds from TimeUtil.elapsedSeconds.
        if (playerHelper != null) {
            playerHelper.onTimeShiftEvent(new TimeShiftEvent(time));
            UMHelper.reportTimeShiftIn(channelNavigator != null ?
                    channelNavigator.getCurrentChannelName() : "");
            long seconds = TimeUtil.elapsedSeconds(time);
            UMHelper.reportTimeShiftAction(channelNavigator != null ?
                            channelNavigator.getCurrentChannelName() : "",
                    2, seconds);
        }
    }

    @Override
    public void onPlayLookBack(LiveChannel channel, LiveEpg epg, long startTime, long endTime, long left) {
        // Builds the PlaybackEvent from the bar's values and leaves the mode unchanged, unlike
        // onPlaybackEvent, which also switches to look-back.
        if (playerHelper != null) {
            playerHelper.startPlayback(new PlaybackEvent(channel, epg, startTime, endTime, left));
        }
    }

    @Override
    public void onNoEpgFound() {
        // The look-back view calls this when it has no programme guide to show, which drops back
        // to live and replays the current channel.
        switchMode(MODE_LIVE);
    }

    public void onEpgClassChanged(EpgClazzEvent epgClazzEvent) {
        if (channelListFragment != null && channelListFragment.isVisible()) {
            channelListFragment.onEpgClazzUpdate(epgClazzEvent);
        }

    }

    public void onUpdateSource(UpdateSourceEvent updateSourceEvent) {
        // The menu is created if needed so that sources arriving before the menu is first
        // opened are kept.
        if (menuFragment == null) {
            // Shares the lazily created menu with showMenu and showChannelSelection.
            menuFragment = MenuFragment.newInstance(getActivity(), containerId);
        }
        menuFragment.setSources(updateSourceEvent.getmSourceList(),
                updateSourceEvent.getCurPos(), updateSourceEvent.getAll());
    }

    public void onDownloadChanged(DonloadChangeEvent donloadChangeEvent) {
        // The new URL and download value go to the view only when it exists.
        if (videoView != null) {
            videoView.setPlayUrl(donloadChangeEvent.getPlayUrl(),donloadChangeEvent.getBaseDownload());
        }

    }

    /**
     * Clears the shared channel cache, server config and first-channel data, then stops the
     * players and resets the navigator. It has no null guard, so initViews must have run.
     */
    public void releaseResources() {

        ChannelManager.getInstance().clearCache();
        ServerConfigManager.getInstance().resetConfig();

        FirstChannelManager.getInstance().clearFirstChannel();
        this.playerHelper.stopPlayers();
        channelNavigator.reset();

    }
}
