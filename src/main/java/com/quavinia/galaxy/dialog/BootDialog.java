/*
 * Shows a dialog for the boot ad from BootManager. Its buttons either hide the dialog or pass the
 * ad's skip app to SkipAppManager, and the dialog then tracks that app's download. show reads the
 * ad again each time and shows nothing if there is no ad or the owning activity is finishing.
 * showDownloadWait records the app being waited on. updateProgress and onDownloadResult act only
 * for an app with the same non-empty id whose from value is 1. A successful result dismisses the
 * dialog; a failure brings the buttons back with focus on retry.
 */
package com.quavinia.galaxy.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dami.tv.R;
import com.quavinia.base.bean.BootAd;
import com.quavinia.base.bean.SkipApp;
import com.quavinia.base.manager.BootManager;
import com.quavinia.base.util.ImageLoader;
import com.quavinia.galaxy.hepler.SkipAppManager;

public class BootDialog extends Dialog implements View.OnClickListener {

    private View contentView;
    private View buttonLayout;
    private TextView tipView;
    private TextView hideButton;
    private TextView retryButton;
    private TextView progressText;
    private ImageView iconView;
    private ProgressBar progressBar;
    private View progressLayout;

    /**
     * Loaded in show and read by the retry click. It stays null until show finds an ad.
     */
    private BootAd bootAd = null;

    private BootDialog(Activity activity) {
        super(activity, R.style.patch_dialog_style);
        // Inflated with no parent; initViews sets it as the dialog content.
        contentView = LayoutInflater.from(activity).inflate(R.layout.view_boot_dialog, null);
        initViews();
    }

    public static BootDialog create(Activity activity) {
        return new BootDialog(activity);
    }

    /**
     * Any exception from the superclass dismiss is printed instead of thrown.
     */
    @Override
    public void dismiss() {
        try{
            super.dismiss();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == hideButton) {
            super.dismiss();
            BootDialog.this.dismiss();
            return;
        }
        // Does nothing until show has loaded an ad, or when the ad has no skip app. Otherwise it
        // passes 1 and the skip app to SkipAppManager.
        if (view == retryButton) {
            if(bootAd == null) return;
            if (bootAd.getSkipApp() != null) {
                SkipAppManager.getInstance().onSkipClick(1, bootAd.getSkipApp());
            }
        }
    }

    @Override
    public void show() {
        try {
            // The finishing check applies only when the dialog's context is an Activity, and a
            // finishing activity gets no dialog.
            if(getContext() instanceof Activity){
                Activity activity = (Activity) getContext();
                if(activity.isFinishing()) return;
            }
            bootAd = BootManager.getInstance().getBootAd();
            if (bootAd == null) return;
            SkipApp skipApp = bootAd.getSkipApp();
            // The icon is loaded only for a non-empty URL; otherwise the previous image stays.
            if (skipApp != null && !TextUtils.isEmpty(skipApp.getIconUrl())) {
                ImageLoader.getInstance().load(iconView, skipApp.getIconUrl());
            }
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up views in contentView rather than in the dialog window, so it works before
     * setContentView. The constructor calls it once.
     */
    public void initViews() {
        tipView = (TextView) contentView.findViewById(R.id.tvTipContent);
        hideButton = (TextView) contentView.findViewById(R.id.btnHiden);
        retryButton = (TextView) contentView.findViewById(R.id.btnRetry);
        buttonLayout = contentView.findViewById(R.id.layoutBtn);
        progressText = (TextView) contentView.findViewById(R.id.tvProgress);
        iconView = (ImageView) contentView.findViewById(R.id.ivIcon);
        progressBar = (ProgressBar) contentView.findViewById(R.id.pbProgress);
        progressLayout = contentView.findViewById(R.id.layoutProgress);

        retryButton.setOnClickListener(this);
        hideButton.setOnClickListener(this);
        setContentView(contentView);
    }

    /**
     * The app whose download this dialog tracks. Only showDownloadWait sets it, and later
     * callbacks are matched against its id.
     */
    private SkipApp pendingApp;

    /**
     * Swaps the button row for the progress row. Apps whose from value is not 1 are ignored.
     */
    public void showDownloadWait(SkipApp skipApp) {
        if (skipApp == null) return;
        if (skipApp.getFrom() != 1) return;
        pendingApp = skipApp;
        tipView.setText("等待下载");
        buttonLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(skipApp.getIconUrl())) {
            ImageLoader.getInstance().load(iconView, skipApp.getIconUrl());
        }
    }

    /**
     * The text shows progress with a percent sign added, while the bar uses total as its max. For
     * progress 40 and total 100 the text reads 40% and the bar stands at 40 of 100. The completed
     * text replaces the downloading text only when progress is exactly 100.
     */
    public void updateProgress(int progress, int total, SkipApp skipApp) {
        if (skipApp == null) return;
        if (skipApp.getFrom() != 1) return;
        if (pendingApp == null) return;
        if (TextUtils.isEmpty(pendingApp.getId())) return;
        if (!pendingApp.getId().equals(skipApp.getId())) return;
        buttonLayout.setVisibility(View.GONE);
        tipView.setText("正在为您下载...");
        progressText.setText(progress + "%");
        progressBar.setMax(total);
        progressBar.setProgress(progress);
        if (progress == 100) {
            tipView.setText("下载完成");
        }
        if (!TextUtils.isEmpty(skipApp.getIconUrl())) {
            ImageLoader.getInstance().load(iconView, skipApp.getIconUrl());
        }
    }

    /**
     * On failure the progress row is hidden, the buttons return, and focus moves from the hide
     * button to retry.
     */
    public void onDownloadResult(boolean isSuccess, SkipApp skipApp) {
        if (skipApp == null) return;
        if (skipApp.getFrom() != 1) return;
        if (pendingApp == null) return;
        if (TextUtils.isEmpty(pendingApp.getId())) return;
        if (!pendingApp.getId().equals(skipApp.getId())) return;
        if (isSuccess) {
            dismiss();
            return;
        }
        tipView.setText("下载失败");
        progressLayout.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.VISIBLE);
        hideButton.clearFocus();
        retryButton.requestFocus();
    }
}
