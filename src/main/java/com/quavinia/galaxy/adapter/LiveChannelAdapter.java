/*
 * Feeds a ListView of live channels, each row showing the channel number, name, a shop tip from
 * LiveShopAdManager, and the first EPG entry returned for the date. EPG lookups go through
 * EpgCache with a callback, and each callback compares its channel id with the id stored on the
 * row holder. setChannelsWithEpg supplies the date and the on/off switch for lookups, and
 * loadVisibleEpg requests them again for the rows on screen. Row enabled state and text colour
 * follow the selected channel in ChannelListFragment.SelectedState and the adapter's selected
 * flag. getView applies them per row, and setSelectedState applies them to all attached rows.
 */
package com.quavinia.galaxy.adapter;

import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dami.tv.R;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.bean.LiveEpg;
import com.quavinia.base.bean.LiveShopList;
import com.quavinia.base.manager.LiveShopAdManager;
import com.quavinia.base.util.TimeUtil;
import com.quavinia.galaxy.fragment.ChannelListFragment;
import com.quavinia.galaxy.hepler.EpgCache;
import com.quavinia.galaxy.widget.ADRoundTextView;

import java.util.ArrayList;
import java.util.List;

public class LiveChannelAdapter extends BaseAdapter {

    /**
     * Set by setSelectedState. When true, no row is enabled and rows use color_channel_name.
     * Otherwise, only the selected channel's row is enabled and rows use color_third_channel_name.
     */
    private boolean selected = false;

    /**
     * Null until the first setChannelsWithEpg call. While it is null or empty, getView and
     * loadVisibleEpg request nothing.
     */
    private String epgDate;
    private boolean epgEnabled = false;

    private List<LiveChannel> channels = new ArrayList<>();
    /**
     * A null list is ignored and the current rows stay; any other list replaces the rows. The EPG
     * switch and date from an earlier setChannelsWithEpg call stay in force.
     */
    public void setChannels(List<LiveChannel> channels) {
        if(channels == null) {
            return;
        }

        this.channels.clear();
        this.channels.addAll(channels);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return channels != null ? channels.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        if(channels == null || channels.size() <= position || position < 0) {
            return null;
        }
        return channels.get(position);
    }

    /**
     * Every row reports id 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Reuses the holder stored as the view tag, so a recycled row only rebinds its text, tip and
     * EPG. The EPG text is reset to the placeholder first, so the row shows no EPG entry from its
     * previous channel while this channel's lookup is pending.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel, parent, false);
            convertView.setTag(new ChannelViewHolder(convertView));
        }

        final ChannelViewHolder holder = (ChannelViewHolder) convertView.getTag();

        final LiveChannel channel = this.channels.get(position);
        holder.numberView.setText(String.valueOf(channel.getNumber()));
        holder.nameView.setText(channel.getName());
        // Set before the EPG request, because both EPG callbacks compare their result's channel id
        // against this value.
        holder.channelId = channel.getId();

        holder.epgView.setText("暂无节目信息");
        // A channel with no tip hides the tip view, which matters for reused rows that previously
        // showed one.
        LiveShopList.LiveShopTip liveShopTip = LiveShopAdManager.getInstance().getTipForChannel(channel.getId());
        if(liveShopTip != null) {
            holder.tipView.setColor(liveShopTip.getColor());
            holder.tipView.setText(liveShopTip.getName());
            holder.tipView.setVisibility(View.VISIBLE);
        } else {
            holder.tipView.setVisibility(View.GONE);
        }

        if(epgEnabled && !TextUtils.isEmpty(epgDate)) {
            EpgCache.getInstance().fetchClazzEpg(channel.getSrcParentClazzId(), channel.getId(), epgDate, new EpgCache.EpgCallback() {
                @Override
                public void onEpgResult(String channelId, List<LiveEpg> liveEpgs) {
                    // Results for a channel other than the one the row shows now (rows are
                    // reused), or an empty or null list, are ignored and leave the placeholder text.
                    if(!TextUtils.isEmpty(channelId) && channelId.equals(holder.channelId) && liveEpgs != null && !liveEpgs.isEmpty()) {
                        holder.epgView.setText(liveEpgs.get(0).getName());
                    }
                }
            });
        }
        // Reads the selected channel from a static field, so the row reflects whatever is selected
        // at the moment it binds.
        applyItemState(ChannelListFragment.SelectedState.selectedChannel, channel, holder.numberView, holder.nameView, holder.epgView);
        return convertView;
    }

    /**
     * The EPG date is fixed when the list is set. EPG requests happen only while epgEnabled was
     * true at that point.
     */
    public void setChannelsWithEpg(boolean epgEnabled, List<LiveChannel> channels) {
        if(channels == null) {
            return;
        }

        epgDate = TimeUtil.getDate();

        this.epgEnabled = epgEnabled;
        this.channels.clear();
        this.channels.addAll(channels);
        notifyDataSetChanged();
    }

    /**
     * Re-requests the EPG for the rows on screen. Visible positions index channels directly, so
     * the ListView must have no header rows, must use this adapter, and must not be null. The
     * callback applies the same channel id check as getView.
     */
    public void loadVisibleEpg(final ListView listView) {
        int startIndex = listView.getFirstVisiblePosition();
        int endIndex = listView.getLastVisiblePosition();

        for(int i = startIndex;i <= endIndex;i ++) {
            // child views are indexed relative to the first visible position
            View view = listView.getChildAt(i - startIndex);
            if(view != null && view.getTag() != null) {
                final LiveChannel channel = this.channels.get(i);
                final ChannelViewHolder holder = (ChannelViewHolder) view.getTag();
                if(epgEnabled && !TextUtils.isEmpty(epgDate)) {
                    EpgCache.getInstance().fetchClazzEpg(channel.getSrcParentClazzId(), channel.getId(), epgDate, new EpgCache.EpgCallback() {
                        @Override
                        public void onEpgResult(String channelId, List<LiveEpg> liveEpgs) {
                            if(!TextUtils.isEmpty(channelId) && channelId.equals(holder.channelId) && liveEpgs != null && !liveEpgs.isEmpty()) {
                                holder.epgView.setText(liveEpgs.get(0).getName());
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns null outside 0..size-1 instead of throwing.
     */
    public LiveChannel getChannel(int position) {
        if(position < 0 || position >= channels.size()) {
            return null;
        }
        return channels.get(position);
    }

    /**
     * If there is no selected channel, no channel, or an empty channel id, the row is disabled and
     * returns before any colour is set. Otherwise the row is enabled only when its id equals the
     * selected channel's id and selected is false. For example, with selected channel "5" and
     * selected false, row "5" is enabled and row "6" disabled; with selected true, both are
     * disabled.
     */
    private void applyItemState(LiveChannel selectedChannel, LiveChannel channel, TextView numberView, TextView nameView, TextView epgView) {
        if(selectedChannel == null || channel == null || TextUtils.isEmpty(channel.getId())) {
            numberView.setEnabled(false);
            nameView.setEnabled(false);
            epgView.setEnabled(false);
            return;
        }

        if((channel.getId().equals(selectedChannel.getId()) && !selected)) {
            numberView.setEnabled(true);
            nameView.setEnabled(true);
            epgView.setEnabled(true);
        } else {
            numberView.setEnabled(false);
            nameView.setEnabled(false);
            epgView.setEnabled(false);
        }
        if(selected) {
            nameView.setTextColor(ContextCompat.getColorStateList(numberView.getContext(),R.color.color_channel_name));
            numberView.setTextColor(ContextCompat.getColorStateList(numberView.getContext(),R.color.color_channel_name));
            epgView.setTextColor(ContextCompat.getColorStateList(numberView.getContext(),R.color.color_channel_name));
        } else {
            nameView.setTextColor(ContextCompat.getColorStateList(numberView.getContext(),R.color.color_third_channel_name));
            numberView.setTextColor(ContextCompat.getColorStateList(numberView.getContext(),R.color.color_third_channel_name));
            epgView.setTextColor(ContextCompat.getColorStateList(numberView.getContext(),R.color.color_third_channel_name));
        }
    }

    /**
     * Stores the flag first. Only when selectedView carries a holder tag does it also flip that
     * row's enabled state (disabled while selected is true) and recolour every attached row, each
     * of which must carry a ChannelViewHolder tag as getView sets. A null or untagged selectedView
     * changes only the flag, which later binds pick up.
     */
    public void setSelectedState(ListView listView, View selectedView,boolean selected) {
        this.selected = selected;

        if(selectedView != null && selectedView.getTag() != null) {
            ChannelViewHolder channelViewHolder = (ChannelViewHolder) selectedView.getTag();
            if(selected) {
                channelViewHolder.numberView.setEnabled(false);
                channelViewHolder.nameView.setEnabled(false);
                channelViewHolder.epgView.setEnabled(false);
            } else {
                channelViewHolder.numberView.setEnabled(true);
                channelViewHolder.nameView.setEnabled(true);
                channelViewHolder.epgView.setEnabled(true);
            }

            int childCount = listView.getChildCount();
            for(int i = 0;i < childCount;i ++) {
                View view = listView.getChildAt(i);
                if(view != null) {
                    ChannelViewHolder holder = (ChannelViewHolder) view.getTag();
                    if(this.selected) {
                        holder.nameView.setTextColor(ContextCompat.getColorStateList(selectedView.getContext(),R.color.color_channel_name));
                        holder.numberView.setTextColor(ContextCompat.getColorStateList(selectedView.getContext(),R.color.color_channel_name));
                        holder.epgView.setTextColor(ContextCompat.getColorStateList(selectedView.getContext(),R.color.color_channel_name));
                    } else {
                        holder.nameView.setTextColor(ContextCompat.getColorStateList(selectedView.getContext(),R.color.color_third_channel_name));
                        holder.numberView.setTextColor(ContextCompat.getColorStateList(selectedView.getContext(),R.color.color_third_channel_name));
                        holder.epgView.setTextColor(ContextCompat.getColorStateList(selectedView.getContext(),R.color.color_third_channel_name));
                    }
                }
            }
        }
    }

    /**
     * Holds the views of one row, looked up once when the row is inflated and kept as the row's
     * tag.
     */
    class ChannelViewHolder {

        TextView numberView;

        TextView nameView;

        TextView epgView;

        /**
         * Shows the shop tip's name and colour, and is hidden when the channel has no tip.
         */
        ADRoundTextView tipView;

        /** Id of the channel the row was last bound to. */
        String channelId;

        public ChannelViewHolder(View view) {
            this.numberView = view.findViewById(R.id.tvNumber);
            this.nameView = view.findViewById(R.id.tvName);
            this.epgView = view.findViewById(R.id.tvEpg);
            this.tipView = view.findViewById(R.id.adTip);
        }
    }

}
