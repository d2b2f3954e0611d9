/*
 * Backs a channel search list and tracks which row is the current channel. setChannels copies a
 * caller's list into the adapter's own list. getView binds each channel's number and name to a
 * recycled row, then updateItemState enables both text views only on the row whose id matches
 * LiveChannelHolder.channel and disables them on every other row. findPosition maps a channel
 * number back to its row index.
 */
package com.quavinia.galaxy.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dami.tv.R;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.galaxy.popup.LiveChannelHolder;

import java.util.ArrayList;
import java.util.List;

public class ChannelSearchAdapter extends BaseAdapter {
    /**
     * When true, updateItemState disables every row, including the one that matches the current
     * channel.
     */
    private boolean highlightLocked = false;
    private List<LiveChannel> channels = new ArrayList<>();
    /**
     * A null list is ignored and the previous rows stay. Otherwise the entries are copied into the
     * adapter's own list, so later changes to the caller's list don't show until setChannels runs
     * again.
     */
    public void setChannels(List<LiveChannel> channels){
        if(channels==null){
            return;
        }
        this.channels.clear();
        this.channels.addAll(channels);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return  channels!= null ? channels.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return null instead of throwing, unlike getView, which indexes
        // the list directly.
        if(channels==null ||channels.size()<=position || position<0){
            return null;
        }
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids can't tell rows apart.
        return 0;
    }

    public LiveChannel getChannel(int index){
        if(index<0 || index >= channels.size()){
            return null;
        }
        return channels.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView==null){
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel_search, parent,false);
            convertView.setTag(new ViewHolder(convertView));
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        LiveChannel channel = channels.get(position);
        holder.number.setText(String.valueOf(channel.getNumber()));
        holder.name.setText(channel.getName());
        // The enabled state is set on every bind because a recycled row still carries the state of
        // its previous position.
        updateItemState(LiveChannelHolder.channel, channel, holder.number, holder.name);
        return convertView;
    }

    class ViewHolder{
        TextView number;
        TextView name;
        public ViewHolder(View view){
            number = view.findViewById(R.id.tvNumber);
            name = view.findViewById(R.id.tvName);
        }
    }

    private void updateItemState(LiveChannel currChannel, LiveChannel curItem, TextView number, TextView name){
        // A row whose channel has an empty id never matches. With no current channel, every row is
        // disabled.
        if(currChannel ==null || curItem ==null || TextUtils.isEmpty(curItem.getId())){
            number.setEnabled(false);
            name.setEnabled(false);
            return;
        }
        if(curItem.getId().equals(currChannel.getId()) && !highlightLocked){
            number.setEnabled(true);
            name.setEnabled(true);
        }
        else{
            number.setEnabled(false);
            name.setEnabled(false);
        }
    }

    /**
     * Linear scan where null entries still advance the counter, so the result is a real list
     * position. For example, [null, ch5, ch7] with findPosition(7) returns 2. The first match wins
     * on duplicate numbers, and -1 means no match.
     */
    public int findPosition(int channelNumber){
        int pos = 0;
        for(LiveChannel channel : channels){
            if(channel == null){
                pos++;
                continue;
            }
            if(channelNumber==channel.getNumber()){
                return pos;
            }
            else{
                pos++;
            }
        }
        return  -1;
    }
}
