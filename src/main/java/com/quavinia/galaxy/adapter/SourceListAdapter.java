/*
 * Shows a channel's play sources as numbered rows. setSources replaces the list and records the
 * playing position. getView animates an indicator on the playing row and labels each row. The row
 * whose URL equals the FirstSource URL shows that source's own index and a distinct tip icon, and
 * every other row is numbered by getSourceNumber. setFirstSource doesn't redraw, so it should be
 * called before setSources for the labels to use it.
 */
package com.quavinia.galaxy.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dami.tv.R;
import com.quavinia.base.bean.FirstSource;
import com.quavinia.base.bean.LiveChannelSource;

import java.util.ArrayList;
import java.util.List;

public class SourceListAdapter extends BaseAdapter {
    private FirstSource firstSource = null;
    private List<LiveChannelSource> sources = new ArrayList<>();
    /**
     * One-based: the row at position p counts as playing when playingPos equals p + 1, so a value
     * of 1 marks the first row.
     */
    private int playingPos;
    public SourceListAdapter() {
    }

    public FirstSource getFirstSource() {
        return firstSource;
    }

    /**
     * Without a first source, the number is position + 1. With one at index i, positions at or
     * above i get +1 and lower positions keep their value. For example, with index 2, position 1
     * shows 1 while positions 2 and 3 show 3 and 4, leaving 2 for the first source's row.
     */
    public int getSourceNumber(int realPos) {
        if (firstSource == null) {
            return realPos + 1;
        } else {
            int firstIndex = firstSource.getIndex();
            Log.i("test_source", "mfirPos:" + firstIndex);
            return realPos >= firstIndex ? realPos + 1 : realPos;
        }
    }

    @Override
    public int getCount() {
        return sources.size();
    }

    @Override
    public Object getItem(int position) {
        // Always null. Callers use getSource to get a row's data.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_source_list, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        LiveChannelSource channel = sources.get(position);
        holder.name.setVisibility(View.VISIBLE);

        // A recycled row may hold a running animation from its earlier position, so the animation
        // is started on the playing row and stopped on all others.
        if (playingPos == position + 1) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.curPlay.setVisibility(View.VISIBLE);
            holder.curPlay.setImageResource(R.drawable.anim_sourcelist);
            if (holder.curPlay.getDrawable() instanceof AnimationDrawable) {
                AnimationDrawable animation = (AnimationDrawable) holder.curPlay.getDrawable();
                animation.start();
            }
        } else {
            holder.icon.setVisibility(View.GONE);
            holder.curPlay.setVisibility(View.GONE);
            if (holder.curPlay.getDrawable() instanceof AnimationDrawable) {
                AnimationDrawable animation = (AnimationDrawable) holder.curPlay.getDrawable();
                animation.stop();
            }
            // Clearing the drawable makes a later playing bind set a fresh animation resource.
            holder.curPlay.setImageBitmap(null);
        }


        // A row counts as the first source only when both URLs are non-empty and equal. Any other
        // row gets a position-derived number and the plain tip icon.
        if (firstSource == null || TextUtils.isEmpty(firstSource.getSourceUrl()) || TextUtils.isEmpty(channel.getUrl())
                || !firstSource.getSourceUrl().equals(channel.getUrl())) {
            holder.name.setText("源" + getSourceNumber(position));
            holder.firstTip.setImageResource(R.drawable.bg_menu_first_tip);
        } else {
            // Uses the stored index instead of the row position, matching the number
            // getSourceNumber skips for other rows.
            holder.name.setText("源" + firstSource.getIndex());
            holder.firstTip.setImageResource(R.drawable.ic_firsttip);
        }

        return convertView;
    }

    public void setFirstSource(FirstSource firstSource) {
        Log.i("test_source", "首个源:" + firstSource);
        this.firstSource = firstSource;
    }

    /**
     * The list is cleared before the null check, so null or empty input leaves an empty list while
     * playingPos keeps its old value.
     */
    public void setSources(List<LiveChannelSource> sources, int pos) {
        this.sources.clear();
        if (sources == null || sources.isEmpty()) {
            notifyDataSetChanged();
            return;
        }
        this.playingPos = pos;
        this.sources.addAll(sources);
        notifyDataSetChanged();
    }

    /**
     * Returns null for out-of-range indexes instead of throwing.
     */
    public LiveChannelSource getSource(int index) {
        if (index < 0 || sources.size() <= index) {
            return null;
        }
        return sources.get(index);
    }

    class ViewHolder {
        TextView name;
        ImageView icon;
        ImageView curPlay;
        ImageView firstTip;
        public ViewHolder(View view) {
            name = view.findViewById(R.id.tvName);
            icon = view.findViewById(R.id.ivIcon);
            curPlay = view.findViewById(R.id.ivCurPlay);
            firstTip = view.findViewById(R.id.ivFirstTip);
        }
    }
}
