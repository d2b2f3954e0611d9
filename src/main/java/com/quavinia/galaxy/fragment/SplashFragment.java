/*
 * Runs the launch splash and then hands over to the live page through MainActivity. onStart either
 * starts loading a boot ad on a pool thread or schedules a 3-second timeout. Either path ends in
 * goToMain. The ad path ends through a once-per-second countdown driven by a weak handler.
 * handleKey lets the host pass remote keys in, so the user can skip the ad or follow it once its
 * bitmap is shown.
 */
package com.quavinia.galaxy.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dami.tv.R;
import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.BootAd;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.manager.BootManager;
import com.quavinia.base.manager.ChannelManager;
import com.quavinia.base.manager.UMHelper;
import com.quavinia.base.util.HWInfoHelper;
import com.quavinia.base.util.ImageLoader;
import com.quavinia.base.util.Logger;
import com.quavinia.base.util.WeakHandler;
import com.quavinia.galaxy.hepler.SkipAppManager;

public class SplashFragment extends BasePageFragment
{
    private ImageView adImage;
    private View bgView;


    private View adLayout;
    private TextView timeText;
    private BootAd bootAd;
    private TextView versionText;
    /**
     * Seconds left on the ad countdown. It is set from the ad's duration, or to 3 when the bitmap
     * fetch fails, and is read and decremented each time message 720 is handled.
     */
    private int countdown;
    private boolean loading;
    private boolean ready = false;
    private boolean paused = false;
    /**
     * goToMain sets this and each onStart clears it. onResume checks it so that a finished splash
     * does not switch pages again.
     */
    private boolean splashDone = false;
    private Bitmap adBitmap;
    /**
     * Set once the ad bitmap is on screen; handleKey ignores every key until then.
     */
    private boolean bitmapReady = false;

    // 720: boot ad countdown tick, 721: boot ad timeout
    private WeakHandler<SplashFragment> handler = new WeakHandler<SplashFragment>(this)
    {
        @Override
        public void onMessage(SplashFragment fragment, Message msg)
        {
            switch (msg.what) {
                // Each tick shows the current value, decrements it, and reschedules while it is
                // still zero or more. For example, a countdown of 3 shows 3, 2, 1 and 0 one second
                // apart, and goToMain runs in the same tick that shows 0.
                case 720:
                    updateCountdown();
                    countdown--;
                    if (countdown >= 0) {
                        handler.sendEmptyMessageDelayed(720, 1000);
                    } else {
                        goToMain();
                    }
                    break;
                case 721:
                    goToMain();
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onDestroy()
    {

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        notifyListener();
        if (ready && paused && !splashDone) {
            goToMain();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        splashDone = false;
        UMHelper.reportInPage("闪屏页");
        // When loadBootAd returns true, the countdown ends the splash instead of the 3-second
        // timeout. With no ad, or an ad with an empty URL, the timeout runs.
        if (BootManager.getInstance().shouldShowBootAd()) {
            boolean adStarted = loadBootAd();
            if (adStarted) {
                return;
            }
        }
        scheduleTimeout();

    }

    @Override
    public void onStop()
    {
        Log.i("test_bootad", "onStop");
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        ViewGroup rootView = (ViewGroup) view.findViewById(R.id.rootView);
        versionText = (TextView) view.findViewById(R.id.tvVersion);
        bgView = view.findViewById(R.id.bgView);


        adImage = (ImageView) view.findViewById(R.id.ivAD);

        timeText = (TextView) view.findViewById(R.id.tvTime);
        ImageView adIcon = (ImageView) view.findViewById(R.id.ivView);
        adLayout = view.findViewById(R.id.layoutBootad);
        versionText.setText("v " + HWInfoHelper.getInstance().getAppKey());

        // The ad area stays hidden until the bitmap Runnable or the first countdown tick makes it
        // visible.
        adLayout.setVisibility(View.GONE);
    }

    private void initViews(View view)
    {

    }

    private void goToMain()
    {
        splashDone = true;
        bgView.setVisibility(View.VISIBLE);
        getMainActivity().showLivePage();

    }

    public static SplashFragment newInstance()
    {
        return new SplashFragment();
    }


    private boolean loadBootAd()
    {
        bootAd = BootManager.getInstance().getBootAd();
        // A null ad is treated like an empty URL, so loadBootAd returns false and the caller falls
        // back to the timeout.
        String url = bootAd != null ? bootAd.getUrl() : "";
        if (!TextUtils.isEmpty(url)) {
            final String adUrl = url;
            BaseApplication.getCacheThreadPool().execute(new Runnable()
            {
                @Override
                public void run()
                {
                    Logger.info("SplashFragment", "url:" + adUrl);
                    adBitmap = ImageLoader.getInstance().fetchBitmap(adUrl, 1920, 1080);
                    Logger.info("SplashFragment", "handler runnable");
                    if (null != adBitmap) {
                        Logger.info("SplashFragment", "加载成功");
                        // The countdown value, the bitmap and the ad layout are set in a Runnable
                        // posted to the application handler, not on the pool thread.
                        BaseApplication.getHandler().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                countdown = bootAd.getDuration();
                                bitmapReady = true;
                                adImage.setImageBitmap(adBitmap);
                                adLayout.setVisibility(View.VISIBLE);
                                if (bootAd!=null && !TextUtils.isEmpty(bootAd.getName())) {
                                    UMHelper.reportShowOpenPhoto(bootAd.getName());
                                }
                            }
                        });
                    } else {
                        Logger.info("SplashFragment", "加载失败,显示默认图片，时间3000");
                        // With no bitmap, the countdown falls back to three seconds and a second
                        // background fetch of the same URL starts. The splash does not wait for
                        // that fetch.
                        countdown = 3;
                        BaseApplication.getCacheThreadPool().execute(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ImageLoader.getInstance().fetchBitmap(bootAd.getUrl(), 1920, 1080);
                            }
                        });

                    }
                    // The first tick is sent at once from the pool thread, whether or not the
                    // fetch succeeded.
                    handler.sendEmptyMessage(720);
                    loading = false;
                }
            });
            return true;
        }
        return false;
    }

    private void updateCountdown()
    {
        // Pending 720 and 721 messages are cleared first so that only one tick chain stays alive,
        // and extra sends do not speed up the countdown.
        if (handler != null) {
            handler.removeMessages(720);
            handler.removeMessages(721);
        }

        adLayout.setVisibility(View.VISIBLE);
        timeText.setText(countdown + "");
    }

    private void scheduleTimeout()
    {
        // Fallback when no ad countdown runs: after 3 * 1000 = 3000 ms, the splash hands over to
        // the live page.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                goToMain();
            }
        }, 3 * 1000);
    }

    /**
     * Keys act only after the ad bitmap is on screen. Returns true only for an ENTER or center
     * press on a skippable ad, so the caller still gets every other key. KEYCODE_DPAD_RIGHT ends
     * the splash at once.
     */
    public boolean handleKey(int keyCode, KeyEvent event)
    {
        try {
            if (bitmapReady) {
                if (keyCode == KeyEvent.KEYCODE_ENTER || KeyEvent.KEYCODE_DPAD_CENTER == keyCode) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        //可跳转
                        if (bootAd != null && bootAd.canSkip()) {
                            // Type 4 targets a live channel looked up by the ad's class name and
                            // position. If the channel is found, its id goes to MainActivity
                            // before the switch; if not, the switch happens without it. Any other
                            // type goes to SkipAppManager, and goToMain is not called here.
                            if (bootAd.getSkipApp().getType() == 4) {
                                LiveChannel liveChannel = ChannelManager.getInstance().findChannelByClazzAndIndex(bootAd.getClazzName(), bootAd.getPos());
                                if (liveChannel != null) {
                                    getMainActivity().setIntentId(liveChannel.getId());
                                    goToMain();
                                } else {

                                    goToMain();
                                }
                            } else {
                                Log.i("test_bootad", "跳转应用:" + bootAd.getSkipApp());
                                SkipAppManager.getInstance().onSkipClick(1, bootAd.getSkipApp());
                            }

                            String way = bootAd.getWay() == 1 ? "应用" : "action";
                            // A null skip app is reported with an empty app name.
                            String appName = bootAd.getSkipApp() != null ? bootAd.getSkipApp().getAppName() : "";
                            UMHelper.reportClickOpenPhoto(bootAd.getName(),way,appName);
                            return true;
                        }
                    }
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // This works whether or not the ad allows skipping, and the key is still
                    // returned as unhandled.
                    goToMain();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
