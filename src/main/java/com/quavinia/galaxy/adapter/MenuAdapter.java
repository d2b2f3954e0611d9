/*
 * Drives a fixed nine-row settings menu. In getView, each position picks its icon and label from
 * the adapter's flags: source index and count, favorite, auto start, channel-switch direction and
 * update state. Row 6 reads the screen type from AppConfigManager instead. Callers change the
 * flags through setters and then need a redraw. Only setSourceInfo calls notifyDataSetChanged
 * itself, so after any other setter the rows keep showing the old state until something refreshes
 * the list.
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

public class MenuAdapter extends BaseAdapter {
    /**
     * Row 0 shows these two values as index/count. For example, index 2 and count 5 render as
     * <2/5> inside the label.
     */
    private int sourceIndex;
    private int sourceCount;
    private boolean favorite = false;
    private boolean autoStart = false;
    /**
     * Starts true, which selects the forward-switch label and icon in row 4.
     */
    private boolean topSwitch = true;
    /**
     * 0 检查更新
     * 1 检测中
     * 其他 已是最新版
     */
    private int updateState = 0;
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setTopSwitch(boolean topSwitch) {
        this.topSwitch = topSwitch;
    }

    public boolean isFavorite() {
        return favorite;
    }

    @Override
    public int getCount() {
        // Fixed at 9 to match cases 0 through 8 in getView. A larger count would reach the default
        // branch, which leaves a recycled row with its old icon and label.
        return 9;
    }

    @Override
    public Object getItem(int position) {
        // No data objects back the rows, so click handling has to go by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        // Each case sets both the icon and the label, because a recycled row would otherwise keep
        // another row's content.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        switch (position) {
            case 0:
                holder.icon.setImageResource(R.drawable.bg_menu_source);
                holder.label.setText("选源 <" + sourceIndex + "/" + sourceCount + ">");
                break;
            case 1:
                // The favorite flag picks both the icon and whether the label offers to add or to
                // remove the favorite.
                if (favorite) {
                    holder.icon.setImageResource(R.drawable.ic_menu_fav);
                    holder.label.setText("取消收藏");
                } else {
                    holder.icon.setImageResource(R.drawable.bg_menu_unfav);
                    holder.label.setText("加入收藏");
                }
                break;
            case 2:
                holder.label.setText("开机启动");
                if(autoStart) {
                    holder.icon.setImageResource(R.drawable.ic_menu_app_start);
                }else{
                    holder.icon.setImageResource(R.drawable.bg_menu_autostart);
                }
                break;
            case 3:
                holder.label.setText("问题反馈");
                holder.icon.setImageResource(R.drawable.bg_menu_question);
                break;
            case 4:
                // The same topSwitch flag picks both the label and the icon, so the two always
                // agree.
                holder.label.setText(topSwitch ? "正向换台" : "反向换台");
                if(topSwitch){
                    holder.icon.setImageResource(R.drawable.bg_menu_topswitch);
                }
                else {
                    holder.icon.setImageResource(R.drawable.ic_menu_app_topswintch);
                }
                break;
            case 5:
                holder.icon.setImageResource(R.drawable.bg_menu_playertype);
                holder.label.setText("解码设置");
                break;
            case 6:
                // The screen type is read on every bind, so row 6 follows config changes after a
                // redraw. Any type other than the three known constants gets a plain full-screen
                // label.
                int type = AppConfigManager.getInstance().getScreenType();
                String screenLabel;
                if (type == AppConfigManager.SCREEN_TYPE_DEFAULT) {
                    screenLabel = "比例(全屏)";
                } else if (type == AppConfigManager.SCREEN_TYPE_FIRST) {
                    screenLabel = "比例(4:3)";
                } else if (type == AppConfigManager.SCREEN_TYPE_SECOND) {
                    screenLabel = "比例(16:9)";
                } else {
                    screenLabel = "全屏";
                }
                holder.label.setText(screenLabel);
                holder.icon.setImageResource(R.drawable.bg_menu_screen);
                break;
            case 7:
                holder.label.setText("清除缓存");
                holder.icon.setImageResource(R.drawable.bg_menu_app_clean);
                break;
            case 8:
                holder.icon.setImageResource(R.drawable.bg_menu_app_update);
                // A value of 0 asks the user to check, 1 shows checking in progress, and any other
                // value shows up to date.
                if(updateState==0){
                    holder.label.setText("检查更新");
                }else if(1 == updateState){
                    holder.label.setText("检测中...");
                }else{
                    holder.label.setText("已是最新版");
                }
                break;
            default:
                break;
        }
        return convertView;
    }

    class ViewHolder {
        ViewHolder(View view) {
            icon = view.findViewById(R.id.ivIcon);
            label = view.findViewById(R.id.tvName);
        }

        ImageView icon;
        TextView label;
    }

    /**
     * The only setter here that triggers a redraw itself.
     */
    public void setSourceInfo(int index, int count) {
        sourceIndex = index;
        sourceCount = count;
        notifyDataSetChanged();

    }

    public boolean isAutoStart() {
        return autoStart;
    }

    /**
     * Returns the same field as isFavorite.
     */
    public boolean isFavoriteSet() {
        return favorite;
    }

    public int getSourceCount(){
        return sourceCount;
    }

    /**
     * Doesn't notify the list, so the row 8 label changes only on the next redraw.
     */
    public void setUpdateState(int updateState) {
        this.updateState = updateState;
    }
}
