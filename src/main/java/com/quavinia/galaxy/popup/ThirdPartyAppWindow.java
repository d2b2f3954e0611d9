/*
 * Shows a full-screen disclaimer before fetching a third-party app from the server-configured URL.
 * Confirming swaps the disclaimer for a progress bar and starts the download; on completion the
 * popup closes and the APK is installed, and on error a tip is shown. show resets the views to the
 * disclaimer state each time, so a reopened window starts over.
 */
package com.quavinia.galaxy.popup;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dami.tv.R;
import com.quavinia.base.manager.ServerConfigManager;
import com.quavinia.base.request.DownloadManager;
import com.quavinia.base.util.ApkInstaller;
import com.quavinia.base.util.HWInfoHelper;
import com.quavinia.base.widget.AutoDismissPopup;

import java.io.File;

public class ThirdPartyAppWindow extends AutoDismissPopup implements View.OnClickListener {

    private TextView ruleText, confirmButton, titleText, tipText;
    private ProgressBar progressBar;

    /**
     * Inflates the layout and fills in the fixed disclaimer text; only the confirm button gets
     * this click listener.
     */
    public ThirdPartyAppWindow(ViewGroup anchorView) {
        super(anchorView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View v = LayoutInflater.from(getAnchorContext()).inflate(R.layout.window_other_app, null);
        setContentView(v);

        titleText = v.findViewById(R.id.ruleTitle);
        ruleText = v.findViewById(R.id.tvRule);
        progressBar = v.findViewById(R.id.progress);
        confirmButton = v.findViewById(R.id.btnOk);
        tipText = v.findViewById(R.id.tvTip);
        String appName = getAnchorContext().getString(R.string.app_name_yihao);
        if ("common".equals(HWInfoHelper.getInstance().getSerial()))
            appName = getAnchorContext().getString(R.string.app_name_yihao);
        else
            appName = getAnchorContext().getString(R.string.app_name_wanmei);

        ruleText.setText("请谨慎安装即将下载的第三方应用（以下简称第三方应用），"+
                "若安装该第三方应用则表示用户已经仔细阅读并同意如下条款：\n" +
                "1、第三方应用仅用于学习交流测试使用，不用于任何商业用途和其它用途。\n" +
                "2、第三方应用来自于互联网，与本应用无关。\n" +
                "3、若第三方应用出现视频、文字、图片等版权侵权行为，请用户立即停用并卸载该第三方应用。\n" +
                "4、若用户使用该第三方应用而产生纠纷，本应用对此不承担任何责任。");
        confirmButton.setOnClickListener(this);
    }

    /**
     * Resets visibility so a window reopened after a download starts from the disclaimer again.
     */
    @Override
    public void show() {
        progressBar.setVisibility(View.GONE);
        tipText.setVisibility(View.GONE);

        titleText.setVisibility(View.VISIBLE);
        ruleText.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.requestFocus();
        super.show();
    }

    /**
     * The confirm button hides itself here, so each show allows one download request.
     */
    @Override
    public void onClick(View view) {
        titleText.setVisibility(View.GONE);
        ruleText.setVisibility(View.GONE);
        confirmButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // Each status update runs the matching branch: complete dismisses and installs the file at
        // info.getPath(), error shows the tip over the progress bar, and downloading sets max and
        // progress from the totals; other statuses are ignored.
        DownloadManager.getInstance().download(ServerConfigManager.getInstance().getAppUrl(), new DownloadManager.DownloadListener() {
            @Override
            public void onDownloadStatus(DownloadManager.DownloadInfo info) {
                if (info.getStatus() == DownloadManager.DownloadInfo.STATUS_COMPLETE) {
                    dismiss();
                    ApkInstaller.install(getAnchorContext(), new File(info.getPath()));
                } else if(info.getStatus() == DownloadManager.DownloadInfo.STATUS_ERROR) {
                    tipText.setVisibility(View.VISIBLE);
                } else if (info.getStatus() == DownloadManager.DownloadInfo.STATUS_DOWNLOADING) {
                    progressBar.setMax(info.getTotal());
                    progressBar.setProgress(info.getProgress());
                }
            }
        });


    }

}
