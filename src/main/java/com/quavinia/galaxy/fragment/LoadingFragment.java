/*
 * Runs the startup loading screen: it inflates the layout, and in onViewCreated it fills in the
 * logo, title and version and picks either the loading layout or the error layout. Between onStart
 * and onStop it is registered on the default EventBus and takes LoadEvents on the main thread.
 * Those events drive the progress bar, the percentage and the status text. When channel data and
 * the strategy are both ready, it tells MainActivity to show the live page.
 */
package com.quavinia.galaxy.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dami.tv.R;
import com.quavinia.base.event.LoadEvent;
import com.quavinia.base.manager.ChannelManager;
import com.quavinia.base.manager.KeyCacheManager;
import com.quavinia.base.manager.StrategyManager;
import com.quavinia.base.manager.UMHelper;
import com.quavinia.base.util.HWInfoHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoadingFragment extends BasePageFragment {

    private ImageView backgroundView;
    private ImageView iconView;
    private ProgressBar progressBar;
    private TextView appNameText;
    private TextView versionText;
    private TextView detailText;
    private TextView progressText;

    private View loadingLayout;
    private View errorLayout;

    /**
     * Builds an instance without an arguments bundle; everything it shows comes from managers and
     * events.
     */
    public static LoadingFragment newInstance() {
        return new LoadingFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, Bundle savedInstanceState) {


        return inflater.inflate(R.layout.fragment_loading, container, false);
    }


    /**
     * Runs from onViewCreated, so every view field is null until the view exists; event handlers
     * that touch these fields rely on that.
     */
    private void bindViews(View view) {
        loadingLayout = view.findViewById(R.id.layouLoading);
        errorLayout = view.findViewById(R.id.layoutTipError);

        ViewGroup rootView = (ViewGroup) view.findViewById(R.id.rootView);
        detailText = (TextView) view.findViewById(R.id.tvDetail);
        progressBar = (ProgressBar) view.findViewById(R.id.pbProgress);
        versionText = (TextView) view.findViewById(R.id.tvVersion);
        progressText = (TextView) view.findViewById(R.id.pbText);
        //基础背景

        backgroundView = (ImageView) view.findViewById(R.id.ivBg);
        //app名称
        appNameText = (TextView) view.findViewById(R.id.tvAppName);
        iconView = (ImageView) view.findViewById(R.id.ivIcon);
        iconView.setImageResource(R.drawable.ic_logo_yihao);
        // The title comes from the host activity, and the version label is "v" followed by
        // HWInfoHelper's getAppKey value.
        appNameText.setText(getActivity().getTitle());
        versionText.setText("v" + HWInfoHelper.getInstance().getAppKey());

        KeyCacheManager keyCacheManager = KeyCacheManager.getInstance();
        // When KeyCacheManager reports it is within its interval, the screen opens on the error
        // layout instead of the loading one. Exactly one of the two is left visible.
        if (keyCacheManager.isWithinInterval()) {

            loadingLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);

        } else {
            errorLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);


        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);

    }

    /**
     * Runs on the main thread because it writes to views directly, and it only receives events
     * between the register call in onStart and the unregister call in onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadingEvent(LoadEvent event) {
        switch (event.getEventId()) {
            case LoadEvent.EVENT_START:
                detailText.setText("频道数据加载中...");
                detailText.setTextColor(ContextCompat.getColor(getMainActivity(), R.color.white));
                // EVENT_START resets the bar to 0 of 20 and shows 0%.
                progressBar.setMax(20);
                progressBar.setProgress(0);
                progressText.setText(0  + "%");
                break;
            case LoadEvent.EVENT_LOADING:
                detailText.setText("频道数据加载中...");
                detailText.setTextColor(ContextCompat.getColor(getMainActivity(), R.color.white));
                progressBar.setMax(event.getAll());
                progressBar.setProgress(event.getCurPos());
                // Multiplying before dividing keeps integer division from truncating to zero: 7 of
                // 20 gives 700 / 20 = 35%, and 1 of 3 gives 33%. getAll() must be nonzero, because
                // integer division by zero throws.
                progressText.setText(event.getCurPos() * 100 / event.getAll()  + "%");
                break;
            case LoadEvent.EVENT_SUCC:
                // Success needs both wrapper channel data and a usable strategy, and it then hands
                // off to the live page.
                if (ChannelManager.getInstance().hasWrapperData() && StrategyManager.getInstance().isUsable()) {
                    detailText.setText("加载完成!");
                    detailText.setTextColor(ContextCompat.getColor(getMainActivity(), R.color.white));
                    getMainActivity().showLivePage();
                } else if (!ChannelManager.getInstance().isInitialized() && (StrategyManager.getInstance().getCode() != 200) && (StrategyManager.getInstance().getCode() != 204)) {
                    detailText.setTextColor(ContextCompat.getColor(getMainActivity(), R.color.load_error));
                    // The "5000_" prefix marks a strategy-code failure, set apart from the event
                    // codes shown by the error cases below.
                    detailText.setText("加载失败,状态码：5000_" + StrategyManager.getInstance().getCode());
                }
                break;
            case LoadEvent.EVENT_ERROR:
                // EVENT_ERROR and EVENT_KEY_ERROR both show the code carried by the event itself.
                detailText.setTextColor(ContextCompat.getColor(getMainActivity(), R.color.load_error));
                detailText.setText("加载失败,状态码：" + event.getCode());
                break;
            case LoadEvent.EVENT_KEY_ERROR:
                detailText.setTextColor(ContextCompat.getColor(getMainActivity(), R.color.load_error));
                detailText.setText("加载失败，状态码：" + event.getCode());
                break;
            case LoadEvent.EVENT_STRATEGY:
                Log.i("test_str", "加载完成广播 EVENT_STRATEGY: list:" + ChannelManager.getInstance().hasWrapperData() + "  StrategyManager:" + StrategyManager.getInstance().isUsable());

                // Unlike EVENT_SUCC, the failure check comes first here. On success the bar is
                // forced to 100 of 100.
                if (!ChannelManager.getInstance().isInitialized() && (StrategyManager.getInstance().getCode() != 200) && (StrategyManager.getInstance().getCode() != 204)) {
                    Log.i("test_log", "加载失败 isRequesting:" + ChannelManager.getInstance().isInitialized() + "  code:" + StrategyManager.getInstance().getCode());
                    detailText.setTextColor(ContextCompat.getColor(getMainActivity(), R.color.load_error));
                    detailText.setText("加载失败,状态码：5000_" + StrategyManager.getInstance().getCode());

                } else if (ChannelManager.getInstance().hasWrapperData() && StrategyManager.getInstance().isUsable()) {
                    progressBar.setMax(100);
                    progressBar.setProgress(100);
                    detailText.setText("加载完成!");
                    detailText.setTextColor(ContextCompat.getColor(getMainActivity(), R.color.white));
                    // This is the same hand-off as in EVENT_SUCC, reached after the failure check
                    // has been ruled out.
                    getMainActivity().showLivePage();

                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        notifyListener();
    }

    /**
     * Never consumes a key: it always returns false, so every key falls through to the caller's
     * default handling.
     */
    public boolean handleKey(int keyCode, KeyEvent event) {


        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the page visit, then registers for LoadEvents. Pairing this with the unregister
        // in onStop keeps EventBus registration balanced across restarts, since registering the
        // same subscriber twice throws.
        UMHelper.reportInPage("加载页");
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the background bitmap while the page is stopped and stops event delivery, so
        // handlers cannot run against a stopped page.
        backgroundView.setImageBitmap(null);
        EventBus.getDefault().unregister(this);
    }
}
