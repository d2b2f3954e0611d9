/*
 * Shows a list of ExitData.ExitAppData entries in a RecyclerView, with each row holding an icon, a
 * name, and either an action label or a download progress bar. When a row is bound, its label
 * depends on whether SkipAppManager reports the app as installed and whether the app's download
 * URL is in failedUrls. Outside code pushes download events in through markDownloading,
 * resetProgress, updateProgress and updateDownloadState. Each of these scans only the child views
 * currently attached and changes every row whose bound SkipApp has an equal download URL. Clicks
 * and focus gains go to the OnItemListener with the position saved at bind time, and focus also
 * scales the row.
 */
package com.quavinia.galaxy.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dami.tv.R;
import com.quavinia.base.bean.ExitData;
import com.quavinia.base.bean.SkipApp;
import com.quavinia.base.callback.OnItemListener;
import com.quavinia.base.util.ImageLoader;
import com.quavinia.galaxy.hepler.SkipAppManager;

import java.util.ArrayList;
import java.util.List;

public class ExitAppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives clicks and focus gains from every row. It may stay null, and the holder then skips
     * the callback.
     */
    private OnItemListener listener;
    /**
     * Backing list for getItemCount and binding. setExitApps refills this same list in place
     * rather than swapping the reference.
     */
    private List<ExitData.ExitAppData> exitApps = new ArrayList<>();

    /**
     * Download URLs that markDownloading marks as in progress. updateDownloadState removes a URL
     * once its result arrives.
     */
    private List<String> loadingUrls = new ArrayList<>();
    /**
     * Download URLs whose last result was a failure. onBindViewHolder checks this list so that a
     * rebound row keeps the retry label, and a later success removes the URL.
     */
    private List<String> failedUrls = new ArrayList<>();

    @Override
    public int getItemCount() {
        return exitApps.size();
    }

    /**
     * bind runs before the null check, so the holder's skipApp and position always describe the
     * current item. The click handler, findViewByPosition and the visible-row update methods all
     * rely on those two values.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AppViewHolder) {
            AppViewHolder viewHolder = (AppViewHolder) holder;

            SkipApp app = exitApps.get(position).getSkipApp();
            viewHolder.bind(app, position);
            if (app == null) {
                return;
            }

            viewHolder.nameView.setText(app.getAppName());
            ImageLoader.getInstance().load(viewHolder.iconView, app.getIconUrl());

            // Every bind resets a possibly reused row to the label layout. A row that was showing
            // progress goes back to the label until an update method shows progress again.
            viewHolder.downloadLayout.setVisibility(View.GONE);
            viewHolder.tipLayout.setVisibility(View.VISIBLE);

            // There are three label cases. Installed gives the ic_exit_app_skip icon and the "go
            // to" text. Not installed with the download URL in failedUrls gives the retry text
            // with the icon hidden. Anything else gives the download icon and the "download" text.
            boolean isAppInstalled = SkipAppManager.getInstance().isAppInstalled(app);

            if (isAppInstalled) {
                viewHolder.downloadTipIcon.setVisibility(View.VISIBLE);
                viewHolder.downloadTipIcon.setImageResource(R.drawable.ic_exit_app_skip);
                viewHolder.tipText.setText("前往");
            } else {
                if (!failedUrls.isEmpty() && failedUrls.contains(app.getDownloadUrl())) {
                    viewHolder.downloadTipIcon.setVisibility(View.GONE);
                    viewHolder.tipText.setText("下载失败 点击重试");
                } else {
                    viewHolder.downloadTipIcon.setVisibility(View.VISIBLE);
                    viewHolder.downloadTipIcon.setImageResource(R.drawable.ic_exit_app_download);
                    viewHolder.tipText.setText("下载");
                }
            }
        }
    }

    /**
     * Inflates one item_exit_app row without attaching it to the parent, and marks it enabled and
     * clickable before the holder wires its listeners.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_exit_app, parent, false);
        view.setEnabled(true);
        view.setClickable(true);
        return new AppViewHolder(view);
    }

    public void setOnItemListener(OnItemListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null for any position outside 0..size-1 instead of throwing. For example, both -1
     * and size give null.
     */
    public ExitData.ExitAppData getExitApp(int position) {
        if (position < 0 || position >= exitApps.size()) {
            return null;
        }
        return exitApps.get(position);
    }

    /**
     * Replaces the list, and a null or empty argument leaves the adapter empty. Both URL lists are
     * cleared because they describe downloads of the previous rows, and notifyDataSetChanged
     * rebinds everything.
     */
    public void setExitApps(List<ExitData.ExitAppData> apps) {
        exitApps.clear();
        loadingUrls.clear();
        failedUrls.clear();
        if (apps != null && !apps.isEmpty()) {
            exitApps.addAll(apps);
        }
        notifyDataSetChanged();
    }

    /**
     * Finds the attached child whose holder was last bound to the given position, comparing the
     * saved bind position rather than asking the layout manager. Returns null for a null
     * RecyclerView, a negative position, or a row that is not attached. Every child is cast to
     * AppViewHolder, so the RecyclerView must be driven by this adapter.
     */
    public View findViewByPosition(RecyclerView recyclerView, int position) {
        if (recyclerView != null && position >= 0) {
            int childCount = recyclerView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childAt = recyclerView.getChildAt(i);
                AppViewHolder holder = (AppViewHolder) recyclerView.getChildViewHolder(childAt);
                if (holder != null && position == holder.position) {
                    return childAt;
                }
            }
        }
        return null;
    }

    // Marks the matching item as downloading and shows its progress layout
    public void markDownloading(RecyclerView recyclerView, SkipApp app) {
        // Scans only attached children and matches them by equal download URL. Each matching row
        // switches from the label layout to the progress layout, and the URL is added to
        // loadingUrls once per matching row.
        if (app != null && !TextUtils.isEmpty(app.getDownloadUrl()) && recyclerView != null && recyclerView.getChildCount() != 0) {
            int count = recyclerView.getChildCount();
            for (int i = 0; i < count; i++) {
                View linearLayout = recyclerView.getChildAt(i);
                AppViewHolder viewHolder = (AppViewHolder) recyclerView.getChildViewHolder(linearLayout);
                if (viewHolder.skipApp != null && !TextUtils.isEmpty(viewHolder.skipApp.getDownloadUrl()) && app.getDownloadUrl().equals(viewHolder.skipApp.getDownloadUrl())) {
                    loadingUrls.add(app.getDownloadUrl());
                    viewHolder.tipLayout.setVisibility(View.GONE);
                    viewHolder.downloadLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * For each attached row with the app's download URL, success shows the "go to" label and drops
     * the URL from failedUrls. Failure records the URL in failedUrls and shows the retry label
     * with the icon hidden, the same look onBindViewHolder gives a failed URL. In both cases the
     * URL then leaves loadingUrls.
     */
    public void updateDownloadState(RecyclerView recyclerView, boolean downloadSuccess, SkipApp app) {
        if (app != null && !TextUtils.isEmpty(app.getDownloadUrl()) && recyclerView != null && recyclerView.getChildCount() != 0) {
            int count = recyclerView.getChildCount();
            for (int i = 0; i < count; i++) {
                View linearLayout = recyclerView.getChildAt(i);
                AppViewHolder viewHolder = (AppViewHolder) recyclerView.getChildViewHolder(linearLayout);
                if (viewHolder.skipApp != null && !TextUtils.isEmpty(viewHolder.skipApp.getDownloadUrl()) && app.getDownloadUrl().equals(viewHolder.skipApp.getDownloadUrl())) {
                    if (downloadSuccess) {
                        viewHolder.downloadLayout.setVisibility(View.GONE);
                        viewHolder.tipLayout.setVisibility(View.VISIBLE);
                        viewHolder.downloadTipIcon.setVisibility(View.VISIBLE);
                        viewHolder.downloadTipIcon.setImageResource(R.drawable.ic_exit_app_skip);
                        viewHolder.tipText.setText("前往");

                        failedUrls.remove(app.getDownloadUrl());
                    } else {
                        failedUrls.add(app.getDownloadUrl());

                        viewHolder.tipText.setText("下载失败 点击重试");
                        viewHolder.downloadTipIcon.setVisibility(View.GONE);
                        viewHolder.downloadLayout.setVisibility(View.GONE);
                        viewHolder.tipLayout.setVisibility(View.VISIBLE);
                    }
                    loadingUrls.remove(app.getDownloadUrl());
                }
            }
        }
    }

    /**
     * Puts each matching attached row into the progress layout at zero on a 0 to 100 scale, ready
     * for updateProgress.
     */
    public void resetProgress(RecyclerView recyclerView, SkipApp app) {
        if (app != null && !TextUtils.isEmpty(app.getDownloadUrl()) && recyclerView != null && recyclerView.getChildCount() != 0) {
            int count = recyclerView.getChildCount();
            for (int i = 0; i < count; i++) {
                View linearLayout = recyclerView.getChildAt(i);
                AppViewHolder viewHolder = (AppViewHolder) recyclerView.getChildViewHolder(linearLayout);
                if (viewHolder.skipApp != null && !TextUtils.isEmpty(viewHolder.skipApp.getDownloadUrl()) && app.getDownloadUrl().equals(viewHolder.skipApp.getDownloadUrl())) {
                    viewHolder.tipLayout.setVisibility(View.GONE);
                    viewHolder.downloadLayout.setVisibility(View.VISIBLE);

                    viewHolder.progressBar.setMax(100);
                    viewHolder.progressBar.setProgress(0);

                    viewHolder.progressText.setText("0%");
                }
            }
        }
    }

    /**
     * Shows progress out of max on each matching attached row. The percent text uses integer
     * division and truncates: progress 3 of max 8 gives 300 / 8 = 37, shown as "37%". max must be
     * above zero because it is the divisor.
     */
    public void updateProgress(RecyclerView recyclerView, int progress, int max, SkipApp app) {
        if (app != null && !TextUtils.isEmpty(app.getDownloadUrl()) && recyclerView != null && recyclerView.getChildCount() != 0) {
            int count = recyclerView.getChildCount();
            for (int i = 0; i < count; i++) {
                View linearLayout = recyclerView.getChildAt(i);
                AppViewHolder viewHolder = (AppViewHolder) recyclerView.getChildViewHolder(linearLayout);
                if (viewHolder.skipApp != null && !TextUtils.isEmpty(viewHolder.skipApp.getDownloadUrl()) && app.getDownloadUrl().equals(viewHolder.skipApp.getDownloadUrl())) {
                    viewHolder.tipLayout.setVisibility(View.GONE);
                    viewHolder.downloadLayout.setVisibility(View.VISIBLE);

                    viewHolder.progressBar.setMax(max);
                    viewHolder.progressBar.setProgress(progress);

                    viewHolder.progressText.setText((progress * 100) / max + "%");
                }
            }
        }
    }

    /**
     * Holds one row's views plus the SkipApp and position from the last bind, and acts as its own
     * click and focus listener.
     */
    public class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnFocusChangeListener {

        private View tipLayout;

        private ImageView iconView;
        private TextView nameView;
        private View downloadLayout;
        private ProgressBar progressBar;
        private TextView progressText;
        private TextView tipText;

        /**
         * Null when the bound item has no SkipApp, and the adapter's update methods skip such
         * rows.
         */
        private SkipApp skipApp;
        /**
         * Adapter position at bind time. It is passed to the listener and compared by
         * findViewByPosition.
         */
        private int position;
        private ImageView downloadTipIcon;

        public AppViewHolder(View itemView) {
            super(itemView);

            iconView = itemView.findViewById(R.id.ivIcon);
            nameView = itemView.findViewById(R.id.tvName);

            tipLayout = itemView.findViewById(R.id.layoutTip);
            itemView.findViewById(R.id.layoutView);

            tipText = itemView.findViewById(R.id.tvDownloadTip);

            downloadTipIcon = itemView.findViewById(R.id.ivDownloadTip);
            downloadLayout = itemView.findViewById(R.id.layoutDownload);
            progressBar = itemView.findViewById(R.id.pbProgress);
            progressText = itemView.findViewById(R.id.tvProgress);

            itemView.setOnClickListener(this);
            itemView.setOnFocusChangeListener(this);
        }

        public void bind(SkipApp skipApp, int position) {
            this.skipApp = skipApp;
            this.position = position;
        }

        /**
         * Exceptions thrown by the listener are caught and printed, so they do not escape the
         * click dispatch.
         */
        @Override
        public void onClick(View view) {
            try {
                if (listener != null) {
                    listener.onClick(view, position);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Gaining focus reports the row through onItemSelect and scales it to 1.06 over 200 ms.
         * Losing focus scales it back to 1.0.
         */
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                if (listener != null) {
                    listener.onItemSelect(view, position);
                }
                view.animate().scaleX(1.06f).scaleY(1.06f).setDuration(200).start();
            } else {
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
            }
        }
    }

}
