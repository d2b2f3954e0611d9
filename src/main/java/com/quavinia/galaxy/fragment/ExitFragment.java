/*
 * Shows the exit prompt: an exit button, a keep button, a QR image with a tip, and a panel of live
 * items filled from ExitDataManager's exit data. bindViews wires clicks, focus scaling and D-pad
 * moves between the two buttons and the panel, then calls show() to fill the content. show() loads
 * the exit data and gives focus to the exit button, and hide() clears focus and resets the panel.
 * The updateLive methods pass download and item state on to the panel.
 */
package com.quavinia.galaxy.fragment;

import android.app.Activity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dami.tv.R;
import com.quavinia.base.bean.ExitData;
import com.quavinia.base.bean.SkipApp;
import com.quavinia.base.manager.ExitDataManager;
import com.quavinia.base.manager.UMHelper;
import com.quavinia.base.util.ImageLoader;
import com.quavinia.galaxy.activity.MainActivity;
import com.quavinia.galaxy.widget.LiveModView;

public class ExitFragment extends BaseFragment implements View.OnKeyListener {

    private TextView exitButton;
    private TextView keepButton;
    private ImageView qrImage;
    private TextView tipText;
    private MainActivity mainActivity;
    private LiveModView liveModView;


    /**
     * Stores the container id and host activity on the new instance; no arguments bundle is set.
     */
    public static ExitFragment create(Activity activity, int containerId) {
        ExitFragment fragment = new ExitFragment();
        fragment.setContainerId(containerId);
        fragment.setHostActivity(activity);
        return fragment;
    }

    @Override
    public String getFragmentTag() {
        return "ExitFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.window_exit;
    }

    @Override
    public void bindViews(View view) {
        // The host activity must be a MainActivity, or this cast throws ClassCastException.
        mainActivity = (MainActivity) getActivity();
        exitButton = view.findViewById(R.id.btnExit);
        keepButton = view.findViewById(R.id.btnKeep);
        qrImage = view.findViewById(R.id.ivQRCode);
        tipText = view.findViewById(R.id.tvTip);
        liveModView = (LiveModView) view.findViewById(R.id.liveModView);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 退出
                if (mainActivity != null){
                    // Hides the prompt before asking the activity to exit, and does neither when
                    // no MainActivity was bound.
                    hide();
                    mainActivity.exitApp();
                }
            }
        });
        exitButton.setOnKeyListener(this);
        keepButton.setOnKeyListener(this);
        keepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 保留
                hide();
            }
        });
        // Whenever the panel reports a focused item, focus is handed to the keep button.
        liveModView.setOnFocusChangeListener(new LiveModView.ItemFocusListener() {
            @Override
            public void onItemFocused(View view) {
                keepButton.requestFocus();
            }
        });
        exitButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The focused button grows to 110% over 200 ms and goes back to 100% when it
                    // loses focus.
                    exitButton.animate()
                            .scaleX(1.1f).scaleY(1.1f)
                            .setDuration(200)
                            .start();
                } else {
                    exitButton.animate()
                            .scaleX(1.0f).scaleY(1.0f)
                            .setDuration(200)
                            .start();
                }
            }
        });

        keepButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    keepButton.animate()
                            .scaleX(1.1f).scaleY(1.1f)
                            .setDuration(200)
                            .start();
                } else {
                    keepButton.animate()
                            .scaleX(1.0f).scaleY(1.0f)
                            .setDuration(200)
                            .start();
                }
            }
        });
        // Marks the views as bound before show(), which reads every view field set above.
        setInitialized(true);
        show();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only ACTION_DOWN presses are handled; other keys, and the matching key-up events, return
        // false and get the default focus handling.
        if (v == exitButton || v == keepButton) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                // RIGHT from either button moves focus into the panel. The press is consumed even
                // when the panel is null, so focus never leaves the buttons by the default route.
                if (liveModView != null) {
                    liveModView.restoreFocus();
                }
                return true;
            }
            // DOWN from keep goes to exit and UP from exit goes to keep, so the two buttons swap
            // focus with each other.
            if (v == keepButton && keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
                exitButton.requestFocus();
                return true;
            }
            if (v == exitButton && keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_DOWN) {
                keepButton.requestFocus();
                return true;

            }
        }
        return false;
    }

    @Override
    public void show() {
        try {
            // When the fragment is not yet added, only the base show runs and the data is not
            // bound.
            if (!isFragmentAdded()) {
                super.show();
                return;
            }

            ExitData data = ExitDataManager.getInstance().getExitData();
            if (data != null) {
                // The QR image is loaded at 346 by 346. An empty tip leaves the layout's own text
                // in place.
                ImageLoader.getInstance().loadResized(qrImage, data.getQrUrl(), 346, 346);
                if (!TextUtils.isEmpty(data.getTip())) {
                    tipText.setText(data.getTip());
                }
                UMHelper.reportShowExitIntercept(data.getName(),
                        data.getQrCodeName(), data.getTip());
            } else {
                // Without exit data, a fixed drawable stands in for the QR image, and the panel is
                // hidden further down.
                qrImage.setImageResource(R.drawable.ic_qq);
            }
            super.show();
            // Keep loses focus and exit is made focusable and focused, so the exit button is the
            // default choice each time the prompt opens.
            keepButton.clearFocus();
            exitButton.setFocusable(true);
            exitButton.requestFocus();

            if (data != null) {

                liveModView.setVisibility(View.VISIBLE);
                liveModView.setData(data.getVersion(), data.getList());

            } else {

                liveModView.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void hide() {

        // Without this guard, calling hide() on a fragment that was never added would reach views
        // that may not be bound.
        if (!isFragmentAdded()) {
            return;
        }
        super.hide();
        keepButton.clearFocus();
        exitButton.clearFocus();
        // Clears the panel selection and refreshes its pages, so the next show starts from a reset
        // panel.
        liveModView.clearSelection();
        liveModView.refreshPages();
    }

    // The following methods forward to liveModView only while this fragment is visible.
    public void updateLiveState(int from, boolean downloadSuccess, SkipApp skipApp) {
        // liveModView is null until bindViews runs, so calls made before that are dropped.
        if (liveModView == null || !isVisible()) return;
        liveModView.updateItemState(from, downloadSuccess, skipApp);
    }

    public void updateLiveItem(int from, SkipApp skipApp) {

        if (liveModView == null || !isVisible()) return;
        liveModView.updateChannelItem(from, skipApp);
    }

    public void updateLiveRange(int from, int progress, int total, SkipApp skipApp) {

        if (liveModView == null || !isVisible()) return;
        liveModView.updateItemRange(from, progress, total, skipApp);
    }

    public void updateLiveMod(int from, SkipApp skipApp) {

        if (liveModView == null || !isVisible()) return;
            liveModView.refreshItem(from, skipApp);
    }
}
