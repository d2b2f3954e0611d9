/*
 * Shows ExitData.ExitVodData posters in a RecyclerView, each with a cover layer that can show a
 * placeholder icon and a status text over the poster. Two id lists, loadingIds and failedIds,
 * record which vod ids are downloading or have failed. onBindViewHolder reads these lists so that
 * rebound rows keep their cover, while showDownloadProgress, updateDownloadState and resetLoading
 * change both the attached rows and the lists. Clicks go to the OnItemListener with the bind-time
 * position, and focus only scales the row.
 */
package com.quavinia.galaxy.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dami.tv.R;
import com.quavinia.base.bean.ExitData;
import com.quavinia.base.bean.SkipApp;
import com.quavinia.base.callback.OnItemListener;
import com.quavinia.base.compont.ImageTransform;
import com.quavinia.base.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ExitVodAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnItemListener listener;

    private List<ExitData.ExitVodData> vods = new ArrayList<>();

    /**
     * Vod ids whose download is under way. Binding shows the in-progress cover text for these ids.
     */
    private List<String> loadingIds = new ArrayList<>();
    /**
     * Vod ids whose last download failed, for which binding shows the retry cover.
     * showDownloadProgress and updateDownloadState move whole batches of ids between this list and
     * loadingIds.
     */
    private List<String> failedIds = new ArrayList<>();
    /**
     * Image loaded into each cover's icon view. When it is null or empty the icon is not reloaded,
     * so it keeps whatever it showed before.
     */
    private String placeholderUrl;

    @Override
    public int getItemCount() {
        return vods.size();
    }

    /**
     * The cover is hidden before the poster loads, then shown again if the vod id is in loadingIds
     * or failedIds. loadingIds is checked first, so an id in both lists gets the in-progress text.
     * The item tag holds the position as a string.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VodViewHolder) {
            VodViewHolder viewHolder = (VodViewHolder) holder;

            ExitData.ExitVodData item = vods.get(position);

            viewHolder.itemView.setTag("" + position);
            viewHolder.bind(item, position);

            viewHolder.coverLayout.setVisibility(View.GONE);
            ImageLoader.getInstance().loadTransformed(viewHolder.posterView, item.getUrl(), new ImageTransform());

            if (!loadingIds.isEmpty() && loadingIds.contains(item.getId())) {
                if (!TextUtils.isEmpty(placeholderUrl)) {
                    ImageLoader.getInstance().load(viewHolder.iconView, placeholderUrl);
                }
                viewHolder.textView.setText("正在为您加速中...");
                viewHolder.coverLayout.setVisibility(View.VISIBLE);
            } else if (!failedIds.isEmpty() && failedIds.contains(item.getId())) {
                if (!TextUtils.isEmpty(placeholderUrl)) {
                    ImageLoader.getInstance().load(viewHolder.iconView, placeholderUrl);
                }
                viewHolder.textView.setText("下载失败，点击重试");
                viewHolder.coverLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.coverLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live_mod, parent, false);
        view.setEnabled(true);
        view.setClickable(true);
        return new VodViewHolder(view);
    }

    public void setPlaceholderUrl(String placeholderUrl) {
        this.placeholderUrl = placeholderUrl;
    }

    public void setOnItemListener(OnItemListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null outside 0..size-1 instead of throwing.
     */
    public ExitData.ExitVodData getVod(int position) {
        if (position < 0 || vods.size() <= position) {
            return null;
        }
        return vods.get(position);
    }

    /**
     * Replaces the list and clears both id lists. Null or empty input leaves the adapter empty.
     */
    public void setVods(List<ExitData.ExitVodData> vods) {
        this.vods.clear();
        loadingIds.clear();
        failedIds.clear();
        if (vods != null && !vods.isEmpty()) {
            this.vods.addAll(vods);
        }
        notifyDataSetChanged();
    }

    /**
     * Hides the cover on every attached row and forgets all loading and failed ids, so rows bound
     * later show no cover either.
     */
    public void resetLoading(RecyclerView mRecyclerView) {
        if (mRecyclerView == null || mRecyclerView.getChildCount() == 0) {
            return;
        }
        int count = mRecyclerView.getLayoutManager().getChildCount();
        for (int i = 0; i < count; i++) {
            View linearLayout = mRecyclerView.getChildAt(i);
            if (linearLayout != null) {
                VodViewHolder viewHolder = (VodViewHolder) mRecyclerView.getChildViewHolder(linearLayout);
                viewHolder.coverLayout.setVisibility(View.GONE);
            }
        }
        loadingIds.clear();
        failedIds.clear();
    }

    /**
     * A visible row is affected when its vod id follows an underscore inside the app id, as app id
     * "pkg_42" does for vod id "42", or when its id is already in failedIds. Each such row gets
     * the cover with the downloading text and moves from failedIds to loadingIds.
     */
    public void showDownloadProgress(RecyclerView mRecyclerView, SkipApp app) {
        if (app != null && !TextUtils.isEmpty(app.getId()) && mRecyclerView != null && mRecyclerView.getChildCount() != 0) {
            int count = mRecyclerView.getLayoutManager().getChildCount();
            for (int i = 0; i < count; i++) {
                View linearLayout = mRecyclerView.getChildAt(i);
                if (linearLayout != null) {
                    VodViewHolder viewHolder = (VodViewHolder) mRecyclerView.getChildViewHolder(linearLayout);
                    if (viewHolder != null && viewHolder.vod != null && !TextUtils.isEmpty(viewHolder.vod.getId())) {
                        if (app.getId().contains("_" + viewHolder.vod.getId()) || failedIds.contains(viewHolder.vod.getId())) {
                            viewHolder.coverLayout.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(placeholderUrl)) {
                                ImageLoader.getInstance().load(viewHolder.iconView, placeholderUrl);
                            }
                            viewHolder.textView.setText("正在为您下载中...");
                            failedIds.remove(viewHolder.vod.getId());
                            loadingIds.add(viewHolder.vod.getId());
                        }
                    }
                }
            }
            // Failed ids of rows that are not attached now are moved as well. After this call
            // failedIds is empty and every earlier failure counts as loading again.
            if (!failedIds.isEmpty()) {
                loadingIds.addAll(failedIds);
                failedIds.clear();
            }
        }
    }

    /**
     * The app only has to be non-null with a non-empty id, and which rows change comes from
     * loadingIds. Attached rows in loadingIds lose the cover on success, or get the retry text
     * with the cover kept on failure.
     */
    public void updateDownloadState(RecyclerView recyclerView, boolean downloadSuccess, SkipApp app) {
        if (app != null && !TextUtils.isEmpty(app.getId()) && recyclerView != null && recyclerView.getChildCount() != 0) {
            int count = recyclerView.getLayoutManager().getChildCount();
            for (int i = 0; i < count; i++) {
                View linearLayout = recyclerView.getChildAt(i);
                if (linearLayout != null) {
                    VodViewHolder viewHolder = (VodViewHolder) recyclerView.getChildViewHolder(linearLayout);
                    if (viewHolder != null && viewHolder.vod != null && !TextUtils.isEmpty(viewHolder.vod.getId())) {
                        if (!loadingIds.isEmpty() && loadingIds.contains(viewHolder.vod.getId())) {
                            if (downloadSuccess) {
                                viewHolder.coverLayout.setVisibility(View.GONE);
                            } else {
                                viewHolder.textView.setText("下载失败，点击重试");
                            }
                        }
                    }
                }
            }
            // Afterwards, success clears both lists, while failure moves every loading id into
            // failedIds. For example, loadingIds holding 7 and 9 with a failure leaves failedIds
            // holding 7 and 9 and loadingIds empty.
            if (downloadSuccess) {
                loadingIds.clear();
                failedIds.clear();
            }
            if (!downloadSuccess && !loadingIds.isEmpty()) {
                failedIds.addAll(loadingIds);
                loadingIds.clear();
            }
        }
    }

    /**
     * Holds the row's views plus the vod and position from the last bind, and acts as its own
     * click and focus listener.
     */
    public class VodViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnFocusChangeListener {

        ImageView posterView;
        View coverLayout;
        ImageView iconView;
        TextView textView;

        int position;
        ExitData.ExitVodData vod;

        public VodViewHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.rootView);
            posterView = itemView.findViewById(R.id.ivImage);
            coverLayout = itemView.findViewById(R.id.layoutConver);
            iconView = itemView.findViewById(R.id.ivIcon);
            textView = itemView.findViewById(R.id.tvText);

            itemView.setClickable(true);
            itemView.setOnClickListener(this);
            itemView.setOnFocusChangeListener(this);
        }

        public void bind(ExitData.ExitVodData vod, int position) {
            this.vod = vod;
            this.position = position;
        }

        /**
         * Exceptions from the listener are caught and printed rather than escaping the click
         * dispatch.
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
         * Focus scales the row to 1.08 over 200 ms, and losing focus returns it to 1.0. Unlike
         * clicks, focus changes do not notify the listener.
         */
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                view.animate().scaleX(1.08f).scaleY(1.08f).setDuration(200).start();
            } else {
                view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
            }
        }
    }

}
