/*
 * Shows an available app version with its notes, and on request downloads and installs the package
 * while showing progress. newInstance stores the version, and onViewCreated passes the inflated
 * layout to bindViews, which fills the tip panel and wires the buttons. onClick either hides the
 * notice and refreshes the main page, or swaps to the progress panel and starts a download over a
 * list of up to two URLs. The download listener then moves the bar, shows the error panel with
 * retry and next, or closes the fragments and launches the installer.
 */
package com.quavinia.galaxy.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dami.tv.R;
import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.AppVersion;
import com.quavinia.base.request.DownloadManager;
import com.quavinia.base.util.ApkInstaller;
import com.quavinia.galaxy.hepler.DownloadUtil;
import com.quavinia.galaxy.request.update.AppUpdateManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 版本更新
 */

public class UpdatePageFragment extends BasePageFragment implements View.OnClickListener {

    /**
     * Set only by newInstance; bindViews and the update/retry branch of onClick both check it for
     * null before using it.
     */
    private AppVersion version;

    private View laterButton;
    private View updateButton;
    /**
     * The tip and progress layouts are shown one at a time: bindViews shows the tip, and update or
     * retry swaps to progress.
     */
    private View updateProgressLayout;
    private View updateTipLayout;

    private TextView versionText;
    private TextView detailText;

    private ProgressBar progressBar;
    private TextView progressText;

    /**
     * Retry, next and the error text are hidden whenever a download starts and shown again only
     * when it reports an error.
     */
    private View retryButton;
    private View nextButton;
    private TextView errorText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_update, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every view field is assigned in bindViews, so they stay null until this has run.
        bindViews(view);
    }

    /**
     * The version is held only in this field and is not put in the fragment's arguments. A
     * fragment recreated by the system from saved state gets a null version, so bindViews stops
     * after wiring the later and update buttons, and the update button then does nothing.
     */
    public static UpdatePageFragment newInstance(AppVersion version) {
        UpdatePageFragment fragment = new UpdatePageFragment();
        fragment.version = version;
        return fragment;
    }

    private void bindViews(View rootView) {
        {
            errorText = (TextView) rootView.findViewById(R.id.tvErrorStatus);
            retryButton = rootView.findViewById(R.id.btnFailRetry);
            nextButton = rootView.findViewById(R.id.btnFailNext);
            progressBar = (ProgressBar) rootView.findViewById(R.id.pbProgress);
        }
        {
            //更新提示布局
            updateTipLayout = rootView.findViewById(R.id.layoutUpdateTip);
            updateProgressLayout = rootView.findViewById(R.id.layoutUpdateProgress);
            versionText = (TextView) rootView.findViewById(R.id.tvVersion);
            detailText = (TextView) rootView.findViewById(R.id.tvUpdateDetail);
            laterButton = rootView.findViewById(R.id.btnLater);
            updateButton = rootView.findViewById(R.id.btnUpdate);
            progressText = (TextView) rootView.findViewById(R.id.pbText);
        }
        // Later and update are wired before the null check so they respond even with no version;
        // next and retry are wired only when a version exists.
        laterButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        if (version == null) {
            return;
        }

        // The version is wrapped in parentheses with a fixed suffix, so a version 2.1 is shown as
        // (2.1版本).
        versionText.setText("(" + version.getVersion() + "版本)");
        detailText.setText(version.getDetail());
        updateButton.setFocusable(true);
        updateButton.requestFocus();
        // A forced version hides later on the tip panel, though next still appears after a failed
        // download.
        if (version.isForce()) {
            laterButton.setVisibility(View.GONE);
        } else {
            laterButton.setVisibility(View.VISIBLE);
        }

        laterButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);

        updateProgressLayout.setVisibility(View.GONE);
        updateTipLayout.setVisibility(View.VISIBLE);
        notifyListener();
    }

    /**
     * Returns false for every key, so this page never consumes a key event.
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onClick(View v) {
        // Later and next both hide the version notice and go on with the start, whose next page
        // replaces this one. The bar is reset to 0 of 100 so a later open starts empty.
        if (laterButton == v || nextButton == v) {
            //稍候 或者 暂不更新
            progressBar.setMax(100);
            progressBar.setProgress(0);
            AppUpdateManager.getInstance().setVersionHidden(true);
            getMainActivity().refreshPage();
        } else if ((updateButton == v || retryButton == v) && version != null) {
            //更新 或者 重试
            updateTipLayout.setVisibility(View.GONE);
            updateProgressLayout.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
            // The alternate URL, when non-empty, goes first and the main URL last: otherUrl A and
            // url B give [A, B], an empty otherUrl gives [B]. The list is passed with start index
            // 0 and the expected MD5.
            List<String> urls = new ArrayList<>();
            if (!TextUtils.isEmpty(version.getOtherUrl())) {
                urls.add(version.getOtherUrl());
            }
            urls.add(version.getUrl());
            DownloadUtil.downloadWithFallback(0, urls, version.getMd5(), new DownloadManager.DownloadListener() {
                @Override
                public void onDownloadStatus(DownloadManager.DownloadInfo info) {
                    // Callbacks that arrive after the fragment is detached are dropped before any
                    // view is touched.
                    if (isDetached()) {
                        return;
                    }
                    if (info.getStatus() == DownloadManager.DownloadInfo.STATUS_COMPLETE) {
                        //下载完成 安装应用
                        progressBar.setMax(100);
                        progressBar.setProgress(100);
                        progressText.setText("100%");
                        getMainActivity().dismissFragments();
                        ApkInstaller.install(BaseApplication.getContext(), new File(info.getPath()));
                    } else if (info.getStatus() == DownloadManager.DownloadInfo.STATUS_ERROR) {
                        //下载失败
                        errorText.setText(info.getMessage());
                        errorText.setVisibility(View.VISIBLE);
                        retryButton.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.VISIBLE);
                        retryButton.requestFocus();
                    } else if (info.getStatus() == DownloadManager.DownloadInfo.STATUS_DOWNLOADING) {
                        //下载中
                        int progress = info.getProgress();
                        int total = info.getTotal();
                        progressBar.setMax(total);
                        progressBar.setProgress(progress);
                        progressText.setText((progress * 100 / total) + "%");
                    }
                }
            });
        }
    }
}
