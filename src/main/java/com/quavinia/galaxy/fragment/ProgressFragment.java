/*
 * Shows a circular download progress dialog that is driven by DownloadInfo updates. Once the views
 * are bound, show resets the ring to 0 of 100 and the text to 0%. Before that, show only triggers
 * the base show; bindViews marks the fragment initialized and then calls show again.
 * updateProgress ignores calls made before binding and calls with null info.
 */
package com.quavinia.galaxy.fragment;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dami.tv.R;
import com.dinuscxj.progressbar.CircleProgressBar;
import com.quavinia.base.request.DownloadManager.DownloadInfo;

public class ProgressFragment extends BaseFragment
{
    private CircleProgressBar progressBar;
    private TextView progressText;

    public static ProgressFragment create(Activity activity, int id)
    {
        ProgressFragment progressFragment = new ProgressFragment();
        progressFragment.setContainerId(id);
        progressFragment.setHostActivity(activity);
        return progressFragment;
    }


    @Override
    public void show()
    {
        if (!isInitialized()) {
            super.show();
        } else {
            progressBar.setMax(100);
            progressBar.setProgress(0);
            progressText.setText("0%");
            super.show();
        }
    }

    @Override
    public void bindViews(View view)
    {
        progressBar = (CircleProgressBar) view.findViewById(R.id.progressbar);
        progressText = (TextView) view.findViewById(R.id.tvProgress);
        setInitialized(true);
        show();
    }

    public void updateProgress(DownloadInfo downloadInfo)
    {


        // The views are null until bindViews runs, so updates sent before then are dropped, not
        // queued.
        if (!isInitialized()) {
            return;
        }
        if (downloadInfo == null) {
            return;
        }
        // Complete and error close the dialog, pending resets it to 0%, and downloading shows
        // progress. Any other status is ignored.
        switch (downloadInfo.getStatus()) {
            case DownloadInfo.STATUS_COMPLETE:
                hide();
                break;

            case DownloadInfo.STATUS_ERROR:
                hide();
                break;
            case DownloadInfo.STATUS_PENDING:
                progressBar.setMax(100);
                progressBar.setProgress(0);
                progressText.setText("0%");
                break;

            case DownloadInfo.STATUS_DOWNLOADING:
                progressText.setText(downloadInfo.getProgress() + "%");
                // The text shows the raw progress value followed by a percent sign, while the ring
                // fills progress over total. With total 100, progress 40 gives 40% and a ring that
                // is 40 percent full.
                progressBar.setMax(downloadInfo.getTotal());
                progressBar.setProgress(downloadInfo.getProgress());
                break;

        }
    }


    @Override
    public String getFragmentTag()
    {
        return "UpdateProgressFragment";
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.window_update_progress;
    }
}
