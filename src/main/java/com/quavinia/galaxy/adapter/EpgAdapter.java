/*
 * Backs a ListView with one channel's programme guide. setData stores the channel, the playback
 * flag and the non-null programmes. computeStatuses then classes each programme as playing,
 * playback, played or waiting against the current time of day and picks currentIndex. getView
 * binds name and start time and calls applyItemStyle, which sets the icon, enabled state and
 * colours from focusedPosition and dimmed. updateSelection changes those two fields and restyles
 * the visible rows at once. Statuses are computed only in setData, so they keep their values until
 * the next call.
 */
package com.quavinia.galaxy.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dami.tv.R;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.bean.LiveEpg;
import com.quavinia.base.util.TimeUtil;
import com.quavinia.galaxy.hepler.BookVodManager;

import java.util.ArrayList;
import java.util.List;

/**
 * epg 数据适配器
 */

public class EpgAdapter extends BaseAdapter {
    // 正播状态
    public static final int STATUS_PLAYING = 1;
    // 回看状态
    public static final int STATUS_PLAYBACK = 2;
    // 已播状态
    public static final int STATUS_PLAYED = 3;
    // 待播状态
    public static final int STATUS_WAITING = 4;

    /**
     * The row playing now, or the last row when none is playing. An empty or null list gives -1.
     */
    private int currentIndex = 0;
    /**
     * Row that updateSelection last focused; -1 until then. applyItemStyle enables only this row,
     * and only when not dimmed.
     */
    private int focusedPosition = -1;

    /**
     * When true, no row is enabled and names and times use color_channel_name instead of
     * color_forth_channel_name.
     */
    private boolean dimmed = false;
    /**
     * Set on each setData call; decides whether past programmes count as playback or played.
     */
    private boolean playbackEnabled = false;

    /**
     * Holds no null entries; statuses has one entry per element at the same index.
     */
    private List<LiveEpg> epgs = new ArrayList<>();
    private List<Integer> statuses = new ArrayList<>();

    /**
     * Holder that updateSelection last enabled; its next call disables it again.
     */
    private EpgHolder selectedHolder;
    /**
     * Passed to BookVodManager to look up whether a waiting programme is booked.
     */
    private LiveChannel channel;

    public EpgAdapter(Context context) {
        super();
    }

    /**
     * Each programme ends where the next one starts, and the last one ends at its own start, so
     * the last row can never be playing. Example with starts A < B < C and now between B and C:
     * row 0 is playback or played, row 1 is playing with currentIndex 1, and row 2 is waiting.
     * With now after C no row plays and currentIndex falls back to 2.
     */
    private void computeStatuses() {
        statuses.clear();
        long currentTime = TimeUtil.getSecondOfDayNow();
        boolean hasSelected = false;
        for (int index = 0, size = epgs.size(); index < size; index++) {
            LiveEpg epg = epgs.get(index);
            // setData keeps no null entries, so statuses stay aligned with epgs.
            if (epg == null) {
                continue;
            }

            // The last row is compared with itself, which gives an empty time span.
            int nextIndex = index + 1;
            if (nextIndex >= size) {
                nextIndex = index;
            }
            LiveEpg tempNextEpg = epgs.get(nextIndex);
            long startTime = TimeUtil.parseDuration(epg.getStartTimeWithSeconds());
            long endTime = TimeUtil.parseDuration(tempNextEpg.getStartTimeWithSeconds());

            if (startTime <= currentTime && currentTime < endTime) { // 正播
                currentIndex = index;
                hasSelected = true;
                statuses.add(STATUS_PLAYING);
            } else if (startTime < currentTime && playbackEnabled) { // 可回看
                statuses.add(STATUS_PLAYBACK);
            } else if (startTime < currentTime && !playbackEnabled) { // 已播
                statuses.add(STATUS_PLAYED);
            } else if (startTime > currentTime) { // 待播
                statuses.add(STATUS_WAITING);
            } else { // 已播
                statuses.add(STATUS_PLAYED);
            }
        }

        // 添加默认选择
        if (!hasSelected) {
            // currentIndex is not reset before the loop, so this line keeps a value from a
            // previous list from surviving when nothing plays.
            currentIndex = epgs.size() - 1;
        }
    }

    public LiveChannel getChannel() {
        return channel;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    public int getCount() {
        return epgs.size();
    }

    @Override
    public Object getItem(int position) {
        // -1 and positions past the end give null instead of throwing.
        if (position == -1 || position >= epgs.size()) {
            return null;
        }

        return epgs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows already carry their holder, so the view lookups in EpgHolder run once per
        // inflated row.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_epg, parent, false);
            convertView.setTag(new EpgHolder(convertView));
        }

        LiveEpg epg = epgs.get(position);
        // Relies on statuses lining up with epgs, which setData ensures by dropping nulls before
        // computeStatuses.
        int status = statuses.get(position);
        EpgHolder holder = (EpgHolder) convertView.getTag();
        holder.nameView.setText(epg.getName());
        holder.timeView.setText(epg.getStartTime());
        // 设置状态
        applyItemStyle(position, status, holder, epg);

        return convertView;
    }

    public void setData(LiveChannel channel, boolean playbackEnabled, List<LiveEpg> data) {
        this.channel = channel;
        this.playbackEnabled = playbackEnabled;
        this.epgs.clear();

        // A null list still recomputes, leaving statuses empty, and refreshes the list so the old
        // rows disappear.
        if (data == null) {
            computeStatuses();
            notifyDataSetChanged();
            return;
        }

        for (LiveEpg epg : data) {
            if (epg != null) {
                epgs.add(epg);
            }
        }
        // 计算状态
        computeStatuses();
        notifyDataSetChanged();

    }

    /**
     * Out-of-range positions, including any position in an empty list, report STATUS_PLAYED.
     */
    public int getStatus(int position) {
        if (statuses == null || statuses.isEmpty() || position < 0 || position >= statuses.size()) {
            return STATUS_PLAYED;
        }
        return statuses.get(position);
    }


    /**
     * Returns null for any position outside the list instead of throwing.
     */
    public LiveEpg getEpg(int position) {
        if (epgs == null || epgs.isEmpty() || epgs.size() <= position || position < 0) {
            return null;
        }

        return epgs.get(position);
    }

    private void applyItemStyle(int position, int status, EpgHolder epgHolder, LiveEpg epg) {
        if (epgHolder == null) {
            return;
        }

        // Everything is disabled first because a recycled view may still be enabled from the row
        // it showed before.
        epgHolder.nameView.setEnabled(false);
        epgHolder.timeView.setEnabled(false);
        epgHolder.statusView.setEnabled(false);

        if (focusedPosition == position && !dimmed) {
            epgHolder.nameView.setEnabled(true);
            epgHolder.timeView.setEnabled(true);
            epgHolder.statusView.setEnabled(true);
        }

        if (status == STATUS_PLAYING) {
            epgHolder.statusView.setBackgroundResource(R.drawable.ic_status_live);
            epgHolder.statusView.setVisibility(View.VISIBLE);
        } else if (status == STATUS_PLAYBACK) {
            // A playback row whose name equals the literal that isNotRest checks shows no icon.
            if ("课间休息".equals(epg.getName())) {
                epgHolder.statusView.setVisibility(View.GONE);
            } else {
                epgHolder.statusView.setBackgroundResource(R.drawable.ic_status_playback);
                epgHolder.statusView.setVisibility(View.VISIBLE);
            }
        } else if (status == STATUS_PLAYED) {
            epgHolder.statusView.setVisibility(View.GONE);
        } else if (status == STATUS_WAITING) {
            epgHolder.statusView.setVisibility(View.VISIBLE);
            // Waiting rows show a booked or a bookable icon, as BookVodManager reports for this
            // channel.
            if (BookVodManager.getInstance().isBooked(channel, epg)) {
                epgHolder.statusView.setBackgroundResource(R.drawable.ic_hasbook);
            } else {
                epgHolder.statusView.setBackgroundResource(R.drawable.ic_book);
            }
        } else {
            epgHolder.statusView.setVisibility(View.GONE);
        }

        if (dimmed) {
            epgHolder.nameView.setTextColor(ContextCompat.getColorStateList(epgHolder.nameView.getContext(), R.color.color_channel_name));
            epgHolder.timeView.setTextColor(ContextCompat.getColorStateList(epgHolder.timeView.getContext(), R.color.color_channel_name));
        } else {
            epgHolder.nameView.setTextColor(ContextCompat.getColorStateList(epgHolder.nameView.getContext(), R.color.color_forth_channel_name));
            epgHolder.timeView.setTextColor(ContextCompat.getColorStateList(epgHolder.timeView.getContext(), R.color.color_forth_channel_name));
        }
    }

    /**
     * Reads the name shown on the view, not the data list; a view with no holder tag returns true.
     */
    public boolean isNotRest(View selectedView) {
        EpgHolder holder = (EpgHolder) selectedView.getTag();
        if (holder != null) {
            return !"课间休息".equals(holder.nameView.getText().toString());
        }
        return true;
    }

    /**
     * Disables the previous holder. Only when selectedView carries a holder does it store
     * dimmedMode and position for later getView calls, enable the new row unless dimmed, and
     * recolour every visible child. A null or untagged view leaves the old row disabled and the
     * stored state unchanged.
     */
    public void updateSelection(ListView listView, int position, View selectedView, boolean dimmedMode) {
        if (selectedHolder != null) {
            selectedHolder.nameView.setEnabled(false);
            selectedHolder.timeView.setEnabled(false);
            selectedHolder.statusView.setEnabled(false);
        }

        if (selectedView != null) {
            if (selectedView.getTag() != null) {
                dimmed = dimmedMode;
                focusedPosition = position;
                EpgHolder holder = (EpgHolder) selectedView.getTag();
                if (dimmed) {
                    holder.nameView.setEnabled(false);
                    holder.timeView.setEnabled(false);
                    holder.statusView.setEnabled(false);
                } else {
                    holder.nameView.setEnabled(true);
                    holder.timeView.setEnabled(true);
                    holder.statusView.setEnabled(true);
                }

                selectedHolder = holder;

                int childCount = listView.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View view = listView.getChildAt(i);
                    if (view != null) {
                        // Assumes every child was created by this adapter and so carries an
                        // EpgHolder.
                        EpgHolder childHolder = (EpgHolder) view.getTag();
                        if (dimmed) {
                            childHolder.nameView.setTextColor(ContextCompat.getColorStateList(selectedView.getContext(), R.color.color_channel_name));
                            childHolder.timeView.setTextColor(ContextCompat.getColorStateList(selectedView.getContext(), R.color.color_channel_name));
                        } else {
                            childHolder.nameView.setTextColor(ContextCompat.getColorStateList(selectedView.getContext(), R.color.color_forth_channel_name));
                            childHolder.timeView.setTextColor(ContextCompat.getColorStateList(selectedView.getContext(), R.color.color_forth_channel_name));
                        }
                    }
                }
            }
        }

    }

    class EpgHolder {
        TextView nameView;
        TextView timeView;
        ImageView statusView;

        public EpgHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.tvName);
            timeView = (TextView) view.findViewById(R.id.tvTime);
            statusView = (ImageView) view.findViewById(R.id.ivStatus);
        }
    }
}
