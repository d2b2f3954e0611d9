/*
 * Swaps full-screen pages (loading, splash, live playback, offline, upgrade) in one container and
 * forwards EventBus events to the live page while it is visible. refreshPage picks the page: it
 * waits for the silent update check, shows the upgrade page when a latest version exists, and
 * otherwise chooses loading or splash from the state of cached channel data and strategy, starting
 * services through initServices. Each show method records a mode number with setMode and returns
 * early when that mode is already set, so callers that need a rebuild set mode 0 first. onStart
 * resets the per-start flags, picks a page and registers with EventBus; onStop undoes all of it
 * and finishes the activity.
 */
package com.quavinia.galaxy.activity;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.dami.tv.R;
import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.ISPEvent;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.compont.OkHttpDns;
import com.quavinia.base.event.BookPlayEvent;
import com.quavinia.base.event.CleanCacheEvent;
import com.quavinia.base.event.DataLoadEvent;
import com.quavinia.base.event.DonloadChangeEvent;
import com.quavinia.base.event.EpgClazzEvent;
import com.quavinia.base.event.EpgUpdateEvent;
import com.quavinia.base.event.ListSwitchEvent;
import com.quavinia.base.event.NextChannelEvent;
import com.quavinia.base.event.PlaySourceSelectEvent;
import com.quavinia.base.event.PlayStartEvent;
import com.quavinia.base.event.PlaybackEvent;
import com.quavinia.base.event.PlayerChangeEvent;
import com.quavinia.base.event.RemoveFavEvent;
import com.quavinia.base.event.RestTipEvent;
import com.quavinia.base.event.ScreenChangeEvent;
import com.quavinia.base.event.ShowBookTipEvent;
import com.quavinia.base.event.ShowUpdateEvent;
import com.quavinia.base.event.SwitchSourceEvent;
import com.quavinia.base.event.UIEvent;
import com.quavinia.base.event.UpdateChannelEvent;
import com.quavinia.base.event.UpdatePatchEvent;
import com.quavinia.base.event.UpdateSourceEvent;
import com.quavinia.base.manager.ApiUrls;
import com.quavinia.base.manager.BootManager;
import com.quavinia.base.manager.ChannelManager;
import com.quavinia.base.manager.FavoriteManager;
import com.quavinia.base.manager.FirstChannelManager;
import com.quavinia.base.manager.KeyCacheManager;
import com.quavinia.base.manager.PushManager;
import com.quavinia.base.manager.ServerConfigManager;
import com.quavinia.base.manager.StrategyManager;
import com.quavinia.base.manager.TvBusManager;
import com.quavinia.base.manager.UMHelper;
import com.quavinia.base.manager.ErrorLogManager;
import com.quavinia.base.request.DownloadManager;
import com.quavinia.base.util.DataStore;
import com.quavinia.base.util.Logger;
import com.quavinia.base.util.NetworkUtils;
import com.quavinia.base.util.TimeUtil;
import com.quavinia.galaxy.AppLike;
import com.quavinia.galaxy.dialog.BootDialog;
import com.quavinia.galaxy.fragment.BasePageFragment;
import com.quavinia.galaxy.fragment.BookTipFragment;
import com.quavinia.galaxy.fragment.LivePlayFragment;
import com.quavinia.galaxy.fragment.LoadingFragment;
import com.quavinia.galaxy.fragment.NetworkFragment;
import com.quavinia.galaxy.fragment.PatchTipFragment;
import com.quavinia.galaxy.fragment.ProgressFragment;
import com.quavinia.galaxy.fragment.RestTipFragment;
import com.quavinia.galaxy.fragment.SplashFragment;
import com.quavinia.galaxy.fragment.TipDialogFragment;
import com.quavinia.galaxy.fragment.UpdateFragment;
import com.quavinia.galaxy.fragment.UpdatePageFragment;
import com.quavinia.galaxy.hepler.OttPlayerHelper;
import com.quavinia.galaxy.hepler.RequestManager;
import com.quavinia.galaxy.hepler.RestReminder;
import com.quavinia.galaxy.hepler.SkipAppManager;
import com.quavinia.galaxy.hepler.WatchdogHandler;
import com.quavinia.galaxy.popup.ThirdPartyAppWindow;
import com.quavinia.galaxy.receiver.BootReceiver;
import com.quavinia.galaxy.receiver.HomeReceiver;
import com.quavinia.galaxy.receiver.LogReceiver;
import com.quavinia.galaxy.request.update.AppUpdateManager;
import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity implements BasePageFragment.DialogListener, AppUpdateManager.UpdateListener {

    /**
     * Only the home-key listener (1) and exitApp (2) write this, and onStart does not reset it, so
     * a value set during a run stays for the rest of this instance.
     */
    private int exitCode = 0;
    /**
     * Set only at the end of initServices, after all its startup calls return. If one of them
     * throws, the flag stays false and the next call runs them all again.
     */
    private boolean initialized = false;
    /**
     * Set in onStop and cleared in onStart. Every show*Page method returns at once while it is
     * set, so no page transaction is built for a stopped activity.
     */
    private boolean stopped = false;
    /**
     * Makes onPlayStartEvent act only on the first PlayStartEvent after onStart. onStop clears it
     * as well.
     */
    private boolean startupPending = true;
    /**
     * Never cleared, so BootReceiver.start runs at most once per activity instance, even if
     * onStart runs again.
     */
    private boolean bootReceiverRegistered = false;
    /**
     * Set true in onStart and never cleared in this class. onSuccess and onFailure rerun
     * refreshPage only while it is true.
     */
    private boolean updateCheckEnabled = false;

    /**
     * Static and volatile so code outside this activity can read it from any thread. It is true
     * from onStart until onStop or the home-key listener.
     */
    public static volatile boolean isActive;

    /**
     * Null while the activity is started. The home-key listener stores this finishing activity in
     * it, and the next onStart clears it.
     */
    public static volatile MainActivity activeInstance;

    /**
     * Registered in initServices and unregistered in onStop. Its listener runs the home-key
     * shutdown built in onCreate.
     */
    private HomeReceiver homeReceiver;

    /**
     * Created in onCreate and set to null in onDestroy. Apart from onKeyEvent, every user calls it
     * without a null check, so those calls must happen between the two.
     */
    private RequestManager requestManager;

    private LoadingFragment loadingFragment;

    private SplashFragment splashFragment;

    /**
     * The live playback page. Most event handlers forward to it only while it is visible; events
     * that arrive while another page shows are dropped.
     */
    private LivePlayFragment homeFragment;

    private NetworkFragment offlineFragment;

    private UpdatePageFragment upgradeFragment;

    /**
     * Created by initUpgradeDialogs and handed to AppUpdateManager. onStop removes it and sets it
     * to null, so the next initServices builds a fresh one.
     */
    private UpdateFragment updateDialog;

    /**
     * Download progress dialog, managed in the same way as updateDialog.
     */
    private ProgressFragment progressDialog;

    private PatchTipFragment patchDialog;

    private RestTipFragment restTipDialog;

    private TipDialogFragment sideFragment;

    /**
     * Started in initServices and stopped either in onStop or by the home-key listener.
     */
    private WatchdogHandler processMonitor;

    /**
     * Taken from elapsedRealtime in onStart. onStop subtracts it to get the session length in
     * milliseconds; for example, start 100000 and stop 160000 give 60000.
     */
    private long startElapsed;

    /**
     * Anchor view for the app window that the MENU-key sequence in onKeyDown opens.
     */
    private ViewGroup rootView;


    /**
     * True when any of the four main pages (live, loading, splash, offline) is visible; the
     * upgrade page is not checked. onResume calls refreshPage only when this returns false.
     */
    private boolean hasVisibleFragment() {
		
		return (homeFragment != null && homeFragment.isVisible()) ||
				(loadingFragment != null && loadingFragment.isVisible()) ||
				(splashFragment != null && splashFragment.isVisible()) ||
				(offlineFragment != null && offlineFragment.isVisible());
	}


    /**
     * Reuses dialogs that already exist and creates missing ones in the dialog container. It
     * attaches them to AppUpdateManager only while no update dialog is showing, so a dialog
     * already on screen is not swapped out. It runs at the end of initServices.
     */
    private void initUpgradeDialogs() {
        if (updateDialog == null) {
            updateDialog = UpdateFragment.create(this, dialogContainerId);
        }
        if (progressDialog == null) {
            progressDialog = ProgressFragment.create(this, dialogContainerId);
        }
        if (!AppUpdateManager.getInstance().isDialogShowing()) {
            AppUpdateManager.getInstance().attachDialogs(updateDialog, progressDialog);
        }
    }


    /**
     * Queues a removal for each page this activity holds that the fragment manager still finds
     * under its class-name tag, all in one transaction. Each page is added under its class name,
     * so pages that were never added or are already gone are skipped.
     */
    private void removeFragments() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // If an exception occurs while removals are queued, it is printed, and the removals queued
        // before it are still committed below.
        try {
            if (loadingFragment != null && hasFragmentWithTag(loadingFragment.getClass().getName())) {
                ft.remove(loadingFragment);
            }
            if (splashFragment != null && hasFragmentWithTag(splashFragment.getClass().getName())) {
                ft.remove(splashFragment);
            }
            if (homeFragment != null && hasFragmentWithTag(homeFragment.getClass().getName())) {
                ft.remove(homeFragment);
            }
            if (offlineFragment != null && hasFragmentWithTag(offlineFragment.getClass().getName())) {
                ft.remove(offlineFragment);
            }
            if (upgradeFragment != null && hasFragmentWithTag(upgradeFragment.getClass().getName())) {
                ft.remove(upgradeFragment);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // commitAllowingStateLoss lets this run from onSaveInstanceState and onStop, where a plain
        // commit after state is saved would throw IllegalStateException. Nothing is committed once
        // the activity is finishing.
        if (!isFinishing() && ft != null) {
            ft.commitAllowingStateLoss();
        }
    }


    /**
     * Null until the first UpdatePatchEvent, when onUpdatePatch creates it.
     */
    public PatchTipFragment getPatchDialog() {
        return patchDialog;
    }

    public TipDialogFragment getSideFragment() {
        return sideFragment;
    }

    /**
     * Null before initServices has run, and again after onStop.
     */
    public UpdateFragment getUpdateDialog() {
        return updateDialog;
    }


    /**
     * Mode 1. Like the other show methods, it sets the mode, clears every page with
     * removeFragments, then either reuses an instance still found by tag or adds a new one to the
     * page container, and sets this activity as the page's listener.
     */
    public void showLoadingPage() {
        if (stopped) return;
        try {
            // When mode 1 is already set, the call does nothing. onCleanCacheEvent sets mode 0
            // first so that it can force a fresh loading page.
            int mode = getMode();
            if (mode == 1) {
                return;
            }
            // The mode is set before the transaction is built. If a step below throws, mode 1
            // stays set and later calls return early until something resets the mode.
            setMode(1);
            removeFragments();
            // Looks up an existing instance by its class-name tag so that a second loading page is
            // not added.
            loadingFragment = (LoadingFragment) getFragmentManager().findFragmentByTag(LoadingFragment.class.getName());
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (loadingFragment == null) {
                LoadingFragment fragment = LoadingFragment.newInstance();
                loadingFragment = fragment;
                ft.add(R.id.id_containter, fragment, fragment.getClass().getName());
            }
            if (loadingFragment != null) {
                loadingFragment.setListener(this);
                ft.show(loadingFragment);
                ft.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 播放页面
     */
    public void showLivePage() {
        // Mode 3. Here the mode check comes before the try. The connection check runs before the
        // mode is set, so going offline leads to showOfflinePage, which sets mode 4.
        if (stopped) return;
        int mode = getMode();
        if (mode == 3) {
            return;
        }
        try {
            if (!NetworkUtils.isConnected(getApplicationContext())) {
                showOfflinePage();
                return;
            }
            setMode(3);
            removeFragments();
            homeFragment = (LivePlayFragment) getFragmentManager().findFragmentByTag(LivePlayFragment.class.getName());
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (homeFragment == null) {
                // Intent extras reach the fragment only when it is first created. The action is
                // added only if extras exist. Later intents go through onNewIntent and
                // onIntent.
                Bundle data = getIntent().getExtras();
                if (data != null) {
                    data.putString("action_name", getIntent().getAction());
                }
                // On a later call with a live page still held by tag, no new bundle is built, so
                // intent extras reach the page only on this path.
                LivePlayFragment fragment = LivePlayFragment.newInstance(data);
                homeFragment = fragment;
                ft.add(R.id.id_containter, fragment, fragment.getClass().getName());
            }
            if (homeFragment != null) {
                ft.show(homeFragment);
                ft.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Mode 4. showLivePage calls this without a connection, and so does onNetworkChanged on
     * disconnect. onNetworkChanged reruns startup only from mode 4, so a reconnect recovers
     * through this page.
     */
    public void showOfflinePage() {
        if (stopped) return;
        int mode = getMode();
        if (mode == 4) {
            return;
        }
        try {
            setMode(4);
            removeFragments();
            offlineFragment = (NetworkFragment) getFragmentManager().findFragmentByTag(NetworkFragment.class.getName());
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (offlineFragment == null) {
                NetworkFragment fragment = NetworkFragment.newInstance();
                offlineFragment = fragment;
                ft.add(R.id.id_containter, fragment, fragment.getClass().getName());
            }
            if (offlineFragment != null) {
                ft.show(offlineFragment);
                ft.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 闪屏页
     */
    public void showSplashPage() {
        // Mode 2. Only refreshPage calls it, once channel data and strategy are ready and services
        // have started.
        if (stopped) return;
        try {
            int mode = getMode();
            if (mode == 2) {
                return;
            }
            setMode(2);
            removeFragments();
            splashFragment = (SplashFragment) getFragmentManager().findFragmentByTag(SplashFragment.class.getName());
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (splashFragment == null) {
                SplashFragment fragment = SplashFragment.newInstance();
                splashFragment = fragment;
                ft.add(R.id.id_containter, fragment, fragment.getClass().getName());
            }
            if (splashFragment != null) {
                splashFragment.setListener(this);
                ft.show(splashFragment);
                ft.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Mode 5. refreshPage chooses it once the update request has finished and a latest version
     * exists. The version is passed to the page only when a new page is created.
     */
    public void showUpgradePage() {
        if (stopped) return;
        try {
            int mode = getMode();
            if (mode == 5) {
                return;
            }
            setMode(5);
            removeFragments();
            upgradeFragment = (UpdatePageFragment) getFragmentManager().findFragmentByTag(UpdatePageFragment.class.getName());
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (upgradeFragment == null) {
                UpdatePageFragment fragment = UpdatePageFragment.newInstance(AppUpdateManager.getInstance().getLatestVersion());
                upgradeFragment = fragment;
                ft.add(R.id.id_containter, fragment, fragment.getClass().getName());
            }
            if (upgradeFragment != null) {
                upgradeFragment.setListener(this);
                ft.show(upgradeFragment);
                ft.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onBackPressed() {
        if (homeFragment != null && homeFragment.isVisible()) {
            if (homeFragment.handleBack()) {
                return;
            }
        }
        finish();
    }




    /**
     * Uses the same playChannel entry as onSwitchEvent, but passes the fixed value 112 where
     * onSwitchEvent passes the event's from value.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBookPlayEvent(BookPlayEvent event) {
        if (homeFragment != null && homeFragment.isVisible()) {
            homeFragment.playChannel(112, event.getLiveChannel());
        }
    }

    /**
     * Order matters. Playback is released and the mode reset to 0 before the loading page,
     * otherwise showLoadingPage could return early. Keys and strategy are cleared before requests
     * restart so the new requests do not reuse them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCleanCacheEvent(CleanCacheEvent event) {
        if (homeFragment != null && homeFragment.isVisible()) {
            homeFragment.releaseResources();
        }
        removeFragments();
        setMode(0);
        showLoadingPage();
        KeyCacheManager.getInstance().clearKeys();
        StrategyManager.getInstance().clearStrategy();
        // The same three-step request restart that onNetworkChanged uses when services are already
        // running.
        requestManager.setRefreshing(false);
        requestManager.stopRequests();
        requestManager.startRequests();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("MainActivity", "onCreate");
        // Keeps the screen on for as long as this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        rootView = (ViewGroup) findViewById(R.id.rootView);
        processMonitor = new WatchdogHandler(getApplicationContext(), 30);
        requestManager = new RequestManager(getApplicationContext());
        // The listener fires only after initServices has registered the receiver. It marks the app
        // as backgrounded, hides the tips, stops the watchdog and playback, records the exit time,
        // releases the updater and cancels downloads, and then finishes with exitCode 1.
        homeReceiver = new HomeReceiver(BaseApplication.getContext(), new HomeReceiver.HomeListener() {
            @Override
            public void run() {
                isActive = false;
                // Keeps a reference to this activity after isActive turns false. onStart is the
                // only place that clears it.
                activeInstance = MainActivity.this;
                exitCode = 1;
                BaseApplication.isForeground = false;
                if (patchDialog != null) {
                    patchDialog.hidePatchTip();
                }
                if (sideFragment != null) {
                    sideFragment.hideTip();
                }
                if (processMonitor != null) {
                    processMonitor.stopWatchdog();
                }
                if (restTipDialog != null) {
                    restTipDialog.hideTip();
                }
                TvBusManager.getInstance().stopPlayback();
                FirstChannelManager.recordExitTime();
                AppUpdateManager.getInstance().release();
                // With mode 0, the show call in the next refreshPage is not skipped. onStart also
                // sets 0.
                setMode(0);
                DownloadManager.getInstance().cancelAll();
                finish();
            }
        });
        // Push setup and the shared DNS instance are set up once per creation, not on every start.
        // getInstance is called only to create that instance early.
        PushManager.initPush(getApplicationContext());
        OkHttpDns.getInstance();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataLoadEvent(DataLoadEvent event) {
        if (homeFragment != null && homeFragment.isVisible()) {
            ErrorLogManager.getInstance().logException("直播列表数据加载完毕");
            homeFragment.reloadAction();
        } else {
            refreshPage();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.info("MainActivity", "onDestroy");
        super.onDestroy();
        // requestManager is null after this, which onKeyEvent checks for.
        requestManager = null;
    }

    /**
     * This and the other forwarding handlers run on the main thread. They drop the event when the
     * live page is not visible.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadChangeEvent(DonloadChangeEvent event) {
        if (homeFragment != null && homeFragment.isVisible()) {
            homeFragment.onDownloadChanged(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEpgClazzEvent(EpgClazzEvent event) {
        if (homeFragment != null && homeFragment.isVisible()) {
            homeFragment.onEpgClassChanged(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEpgUpdateEvent(EpgUpdateEvent event) {
        if (homeFragment != null && homeFragment.isVisible()) {
            homeFragment.onEpgUpdate(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onISPEvent(ISPEvent event) {
        // Handled whichever page is showing, unlike the forwarding handlers.
        ChannelManager.getInstance().refreshCategories();
    }

    /**
     * Time of the previous MENU press; 0 until the first press. Together with menuPressCount it
     * detects the MENU sequence in onKeyDown.
     */
    private long lastMenuPress = 0;

    private int menuPressCount = 0;


    private ThirdPartyAppWindow appWindow;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // More than five MENU presses, each within 3 seconds of the last, open the app window
            if (KeyEvent.KEYCODE_MENU == keyCode) {
                // The first press stamps the current time, so it counts as within 3 seconds. Six
                // quick presses raise the count to 6, which passes the > 5 check on the sixth
                // press. A gap of more than 3000 ms resets the count to 0, and that press does not
                // count.
                if (lastMenuPress == 0) {
                    lastMenuPress = TimeUtil.currentTime();
                }
                if (TimeUtil.currentTime() - lastMenuPress > 3000) {
                    menuPressCount = 0;
                } else {
                    menuPressCount++;
                }
                lastMenuPress = TimeUtil.currentTime();
                if (menuPressCount > 5) {
                    if (appWindow == null) {
                        appWindow = new ThirdPartyAppWindow(rootView);
                    }
                    // The window opens only when the server config supplies an app URL. The count
                    // is reset either way.
                    if (!TextUtils.isEmpty(ServerConfigManager.getInstance().getAppUrl())) {
                        appWindow.show();
                    }
                    menuPressCount = 0;
                }
            }
            // Every key press, MENU and volume keys included, counts as user activity for the rest
            // reminder before any page sees it.
            RestReminder.getInstance().resetActivity();
            // Volume keys skip every page and go straight to the default handling.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                return super.onKeyDown(keyCode, event);
            }
            String desc = "未知";
            boolean handled = false;
            // Handlers run in a fixed order and each overwrites handled and desc. A visible page
            // therefore decides over the update dialog, and the home page decides over all others.
            if (AppUpdateManager.getInstance() != null) {
                handled = AppUpdateManager.getInstance().dispatchKeyEvent(keyCode, event);
                if (handled) {
                    desc = "升级弹窗";
                }
            }
            if (upgradeFragment != null && upgradeFragment.isVisible()) {
                desc = "升级页";
                handled = upgradeFragment.handleKeyDown(keyCode, event);
            }
            if (loadingFragment != null && loadingFragment.isVisible()) {
                desc = "加载页";
                handled = loadingFragment.handleKey(keyCode, event);
            }
            if (splashFragment != null && splashFragment.isVisible()) {
                desc = "闪屏";
                handled = splashFragment.handleKey(keyCode, event);
            }
            if (homeFragment != null && homeFragment.isVisible()) {
                desc = "主页";
                handled = homeFragment.handleKeyDown(keyCode, event);
            }

            // A handled key is consumed and logged with the label of the last page that handled
            // it. Otherwise the default activity handling runs.
            if (handled) {
                ErrorLogManager.getInstance().logException("事件已被过滤 按码:" + keyCode + "   type:" + desc);
                return true;
            } else {
                ErrorLogManager.getInstance().logException("事件不处理 按码:" + keyCode);
                return super.onKeyDown(keyCode, event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onKeyDown(keyCode, event);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyEvent(com.quavinia.base.event.KeyEvent event) {
        if (requestManager != null) {
            requestManager.refreshRequests();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (homeFragment != null && homeFragment.isVisible()) {
            homeFragment.onIntent(intent);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNextChannelEvent(NextChannelEvent event) {
        if (homeFragment != null && homeFragment.isVisible()) {
            homeFragment.switchToLive();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenDebugEvent(UIEvent event) {
        if (event != null) {
            if (homeFragment != null && homeFragment.isVisible()) {
                if (event.isOpenDebugView()) {
                    homeFragment.showDebugMode();
                } else if (event.isOpenLog()) {
                    LogReceiver.start(getApplicationContext());
                } else if (event.isChangeHost()) {
                    ApiUrls.toggleTestMode();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        Logger.info("MainActivity", "onPause");
        super.onPause();
        BootManager.lastRefreshTime = SystemClock.elapsedRealtime();
        MobclickAgent.onPause(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaySourceSelectedEvent(PlaySourceSelectEvent event) {
        if (homeFragment != null && homeFragment.isVisible()) {
            homeFragment.showChannelSelection(event.getCurPos(), event.getAll());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayStartEvent(PlayStartEvent event) {
        if (!startupPending) {
            return;
        }
        startupPending = false;
        BaseApplication.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (homeFragment != null && homeFragment.isVisible()) {
                        if (PushManager.getOpenMessage() != null) {
                            homeFragment.showSearch("友盟推送", false, 0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 200);
        if (!bootReceiverRegistered) {
            bootReceiverRegistered = true;
            BootReceiver.start(getApplicationContext());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaybackEvent(PlaybackEvent event) {
        if (homeFragment != null && homeFragment.isVisible()) {
            homeFragment.onPlaybackEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerChangeEvent(PlayerChangeEvent event) {
        if (homeFragment != null && homeFragment.isVisible()) {
            homeFragment.replayVideo();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveFavEvent(RemoveFavEvent event) {
        if (homeFragment != null && homeFragment.isVisible()) {
            homeFragment.onRemoveFav(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRestTipEvent(RestTipEvent event) {
        try {
            // Created lazily in the dialog container. Playback is stopped even when the home page
            // is not visible.
            if (restTipDialog == null) {
                restTipDialog = RestTipFragment.create(this, dialogContainerId);
            }
            restTipDialog.show();
            if (homeFragment != null) {
                homeFragment.stopPlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        Logger.info("MainActivity", "onResume");
        super.onResume();
        UMHelper.reportInPage("前台显示应用");
        MobclickAgent.onResume(this);
        if (!hasVisibleFragment()) {
            refreshPage();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        removeFragments();
        super.onSaveInstanceState(outState);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScreenChangeEvent(ScreenChangeEvent event) {
        if (homeFragment != null && homeFragment.isVisible()) {
            homeFragment.updateLayoutRatio();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowBookTipEvent(ShowBookTipEvent event) {
        if (homeFragment != null && homeFragment.isVisible()) {
            LiveChannel curChannel = homeFragment.getCurrentChannel();
            if (curChannel != null && !TextUtils.isEmpty(curChannel.getId())) {
                if (event.getBookVod() != null && event.getBookVod().getLiveChannel() != null && !TextUtils.isEmpty(event.getBookVod().getChannelId())) {
                    // The tip appears only for a booked channel other than the one playing. It is
                    // shown 200 ms after the channel list and menu are closed.
                    if (!event.getBookVod().getChannelId().equals(curChannel.getId())) {
                        BaseApplication.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (bookDialog == null) {
                                    // Created in the dialog container on first use and reused
                                    // afterwards.
                                    bookDialog = BookTipFragment.newInstance(MainActivity.this, dialogContainerId);
                                }
                                bookDialog.showBook(event.getBookVod());
                            }
                        }, 200);
                        homeFragment.closeChannelListAndMenu();

                        UMHelper.reportShowEPGBook("直播内");
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowUpdateEvent(ShowUpdateEvent event) {
        if (homeFragment != null && homeFragment.isVisible()) {
            homeFragment.dismissAll();
        }
    }

    @Override
    protected void onStart() {
        lastCheckTime = TimeUtil.currentTime();
        KeyCacheManager.getInstance().loadLastRequestTime();
        KeyCacheManager.getInstance().saveLastRequestTime(TimeUtil.currentTime());
        initialized = false;
        stopped = false;
        isActive = true;
        updateCheckEnabled = true;
        startupPending = true;
        activeInstance = null;
        BaseApplication.isForeground = true;
        Logger.info("MainActivity", "onStart");
        SkipAppManager.getInstance().setActivity(this);
        // Mode 0 clears any leftover mode, so the show call inside refreshPage is not skipped.
        setMode(0);
        refreshPage();
        EventBus.getDefault().register(this);
        // is_first defaults to true and a null read also counts as true. The first open is
        // reported as such, then false is stored.
        Boolean first = (Boolean) DataStore.getPref("is_first", true);
        UMHelper.reportOpenLive(first != null ? first : true);
        UMHelper.reportInPage("主页");
        if (first == null || first) {
            DataStore.putPref("is_first", false);
        }
        startElapsed = SystemClock.elapsedRealtime();
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.info("MainActivity", "onStop");
        super.onStop();
        PushManager.clearMessages();
        stopped = true;
        initialized = false;
        isActive = false;
        startupPending = false;
        BootManager.lastRefreshTime = SystemClock.elapsedRealtime();
        BaseApplication.isForeground = false;
        FirstChannelManager.recordExitTime();
        requestManager.stopRequests();
        homeReceiver.unregister();
        AppUpdateManager.getInstance().release();
        SkipAppManager.getInstance().setActivity(null);
        // exitCode is 0 by default, 1 after the home key, and 2 after exitApp. The
        // duration is measured from startElapsed, which is set in onStart.
        UMHelper.reportExitLive(exitCode, SystemClock.elapsedRealtime() - startElapsed);
        EventBus.getDefault().unregister(this);
        processMonitor.stopWatchdog();
        if (patchDialog != null) {
            patchDialog.hidePatchTip();
        }
        if (sideFragment != null) {
            sideFragment.hideTip();
        }
        if (restTipDialog != null) {
            restTipDialog.hideTip();
        }
        removeFragments();
        SkipAppManager.getInstance().release();
        // The dialogs are removed and set to null, so initUpgradeDialogs creates new ones next
        // time.
        if (updateDialog != null) {
            updateDialog.remove();
            updateDialog = null;
        }
        if (progressDialog != null) {
            progressDialog.remove();
            progressDialog = null;
        }
        DownloadManager.getInstance().cancelAll();
        TimeUtil.synced = false;
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwitchEvent(ListSwitchEvent event) {
        if (homeFragment != null && homeFragment.isVisible()) {
            homeFragment.playChannel(event.getFrom(), event.getLiveChannel());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwitchSourceEvent(SwitchSourceEvent event) {
        if (homeFragment != null && homeFragment.isVisible()) {
            homeFragment.switchSource(event.getAction());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEvent(UpdateChannelEvent event) {
        ErrorLogManager.getInstance().logException("直播列表数据更新");
        FavoriteManager.getInstance().refreshFavorites();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdatePatch(UpdatePatchEvent event) {
        if (!isFinishing()) {
            try {
                if (patchDialog == null) {
                    patchDialog = PatchTipFragment.create(this, dialogContainerId);
                }
                if (!patchDialog.isVisible()) {
                    patchDialog.showPatchTip(event.getPatchVersion());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateSourceEvent(UpdateSourceEvent event) {
        if (homeFragment != null && homeFragment.isVisible()) {
            homeFragment.onUpdateSource(event);
        }
    }


    /**
     * Unlike onBackPressed, this only reports whether the live page has a sub-page open. It
     * returns false when the live page is not visible.
     */
    public boolean handleBack() {
        if (homeFragment != null && homeFragment.isVisible()) {
            return homeFragment.isSubFragmentVisible();
        }
        return false;
    }


    /**
     * Runs at most once per start, since onStart and onStop reset initialized. It returns false
     * when already done; onNetworkChanged uses that to restart requests instead.
     */
    public boolean initServices() {
        // A second call returns false with no side effects.
        if (initialized) {
            return false;
        }
        AppLike.mInstance.lazyInit();
        OttPlayerHelper.getInstance().initSdk();
        // Startup order: app lazy init, player SDK, requests, bus, watchdog, home receiver. The
        // flag is set before the dialogs are created.
        requestManager.startRequests();
        TvBusManager.getInstance().init();
        processMonitor.startWatchdog();
        homeReceiver.register();
        initialized = true;
        initUpgradeDialogs();
        return true;
    }


    /**
     * Only clears the mode. Pages stay on screen, but the next show call for any mode goes ahead.
     */
    public void resetToMain() {
        setMode(0);
    }

    /**
     * Removes the pages and clears the mode, so the next refreshPage builds a page again.
     */
    public void dismissFragments() {
        removeFragments();
        resetToMain();
    }

    private long lastCheckTime = 0;

    private boolean updateCheckStarted = false;

    /**
     * Returns at once when offline; onNetworkChanged shows the offline page instead. When online,
     * the update check comes first, then the upgrade page, then loading, waiting or splash,
     * depending on the data.
     */
    public void refreshPage() {
        if (!NetworkUtils.isConnected(getApplicationContext())) {
            return;
        }
        // While the update request is still running, the silent check is started once, guarded by
        // updateCheckStarted. Later calls return here until onFailure or onSuccess calls back into
        // this method.
        if (!AppUpdateManager.getInstance().isRequestFinished()) {
            if (!updateCheckStarted) {
                AppUpdateManager.getInstance().checkUpdateSilently(this);
            }
            updateCheckStarted = true;
            return;
        }
        // After the request has finished, a non-null latest version means an update exists, and it
        // comes before every other page.
        if (AppUpdateManager.getInstance().getLatestVersion() != null) {
            showUpgradePage();
            return;
        }
        // Both cached channel data and a usable strategy are needed. If either is missing, the
        // loading page fetches them.
        if (ChannelManager.getInstance().hasCachedData() && StrategyManager.getInstance().isUsable()) {
            if (!ChannelManager.getInstance().isChannelDataReady()) {
                // Data is cached but not ready. Within 10 s of lastCheckTime, a retry is scheduled
                // 10 s later; after that, the cache is cleared and loading restarts. Example:
                // lastCheckTime 5000 and now 12000 give 7000 < 10000, so a retry runs at 22000,
                // where 17000 ≥ 10000 clears the cache.
                if(TimeUtil.currentTime() - lastCheckTime < 10000){
                    BaseApplication.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(!ChannelManager.getInstance().isChannelDataReady()){
                                refreshPage();
                            }
                        }
                    },10000);
                }else{
                    ChannelManager.getInstance().clearCache();
                    requestManager.restartSessionRequest();
                    showLoadingPage();
                }
            } else {
                // When the data is ready, services start (a no-op after the first time) and the
                // splash page is shown, which is skipped if mode 2 is already set.
                if (ChannelManager.getInstance().isChannelDataReady() && StrategyManager.getInstance().isUsable()) {
                    initServices();
                    showSplashPage();
                } else {
                    initServices();
                }
            }
        } else {
            showLoadingPage();
        }
    }

    /**
     * An empty tag counts as absent without asking the fragment manager.
     */
    private boolean hasFragmentWithTag(String tag) {
        return !TextUtils.isEmpty(tag) && getFragmentManager().findFragmentByTag(tag) != null;
    }

    private BookTipFragment bookDialog = null;

    /**
     * Container for overlay dialogs, separate from the page container used by the show methods, so
     * removeFragments leaves dialogs alone.
     */
    private int dialogContainerId = R.id.dialogContainter;

    @Override
    public void onChanged() {
        initServices();
    }


    /**
     * Marks the exit as app-initiated (2) before finishing, so onStop reports that code.
     */
    public void exitApp() {
        exitCode = 2;
        super.finish();
    }


    public BookTipFragment getBookDialog() {
        return bookDialog;
    }


    public BootDialog createBootDialog() {
        return BootDialog.create(this);
    }

    /**
     * Puts the id extra under "id". It reaches the live page only if the page is created after
     * this start.
     */
    public static void start(Context context, String id) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }

    @Override
    public void onFailure() {
        lastCheckTime = TimeUtil.currentTime();
        Log.i("test_5s", "onNoNewVersion  " + updateCheckEnabled);
        if (updateCheckEnabled) {
            refreshPage();
        }
    }

    /**
     * Reconnecting re-runs startup only from the offline page. Without a connection,
     * updateCheckStarted is cleared so the silent update check runs again once the network returns.
     */
    @Override
    public void onNetworkChanged(boolean connected) {
        if (connected) {
            if (getMode() == 4 && getMode() != 0) {
                // When services are already running, the requests are restarted the same way as
                // after a cache clear.
                if (!initServices()) {
                    requestManager.setRefreshing(false);
                    requestManager.stopRequests();
                    requestManager.startRequests();
                }
                refreshPage();
            }
        } else {
            updateCheckStarted = false;
            showOfflinePage();
            // Requests stop after the offline page is shown. They restart through this method once
            // the connection returns.
            requestManager.stopRequests();
        }
    }

    @Override
    public void onSuccess() {
        Log.i("test_5s", "onHasNewVersion  " + updateCheckEnabled);
        lastCheckTime = TimeUtil.currentTime();
        if (updateCheckEnabled) {
            refreshPage();
        }
    }

    /**
     * Writes into the current intent. The value reaches a live page only if one is created
     * afterwards, because extras are read only at creation.
     */
    public void setIntentId(String id) {
        getIntent().putExtra("id", id);
    }

}
