/*
 * Lists four fixed decode-mode names and marks the one at AppConfigManager's decode-mode index
 * with a selected icon. The selected index is read in the constructor and again in refresh. After
 * the decode mode is saved elsewhere, refresh has to be called for the mark to move.
 */
package com.quavinia.galaxy.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dami.tv.R;
import com.quavinia.base.manager.AppConfigManager;

import java.util.ArrayList;
import java.util.List;

public class PlayerTypeAdapter extends BaseAdapter {
    private List<String> items = new ArrayList<>();
    /**
     * The decode mode is used directly as a list position, so the order of the names must follow
     * the mode numbering. A mode outside 0 to 3 leaves no row marked.
     */
    private int selectedIndex = -1;
    public PlayerTypeAdapter() {
        items.add("自动解码");
        items.add("系统解码");
        items.add("软件解码");
        items.add("快速解码");
        selectedIndex = AppConfigManager.getInstance().getDecodeMode();
    }
    public void refresh(){
        selectedIndex = AppConfigManager.getInstance().getDecodeMode();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Unlike the other adapters, an out-of-range position here throws
        // IndexOutOfBoundsException from List.get.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the row positions, which are stable because the list never changes after
        // construction.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_player, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        String name = items.get(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.name.setText(name);
        // Both branches set the icon, so a recycled row can't keep a stale selected mark.
        if(position==selectedIndex){
            holder.status.setImageResource(R.drawable.ic_menu_player_sel);
        }else{
            holder.status.setImageResource(R.drawable.ic_menu_player);
        }

        return convertView;
    }

    class ViewHolder {
        ViewHolder(View view){
            name = view.findViewById(R.id.tvName);
            status = view.findViewById(R.id.ivStatus);
        }
        TextView name;
        ImageView status;
    }
}
