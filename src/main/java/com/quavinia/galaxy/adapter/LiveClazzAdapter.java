/*
 * Shows one level of live-channel categories in a ListView and marks the selected one. The
 * selection is kept in ChannelListFragment.SelectedState: level 1 reads selectedClazz and any
 * other level reads selectedSecClazz. getView compares each row with that selection through
 * applyTextStyle. updateSelection enables the row the user moved to and recolours every visible
 * row when focus changes.
 */
package com.quavinia.galaxy.adapter;

import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dami.tv.R;
import com.quavinia.base.bean.LiveClazz;
import com.quavinia.galaxy.fragment.ChannelListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 直播分类列表数据适配器
 */

public class LiveClazzAdapter extends BaseAdapter {
    /**
     * True while the list has focus. Then no row is enabled and every row uses color_channel_name.
     */
    private boolean selected = false;
    /**
     * Row last enabled by updateSelection; the next call disables it first.
     */
    private ClazzHolder selectedHolder;

    /**
     * 1 picks the first-level selection and colour; any other value picks the second-level ones.
     */
    private int level;

    private List<LiveClazz> items;

    public LiveClazzAdapter(int level) {
        this.level = level;
        items = new ArrayList<>();
    }

    /**
     * A null list just clears the rows; otherwise the elements are copied, so later changes to the
     * caller's list are not shown.
     */
    public void setData(List<LiveClazz> data) {
        items.clear();
        if (data == null) {
            notifyDataSetChanged();
            return;
        }
        items.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // -1 and positions past the end give null.
        if (position == -1 || position >= items.size()) {
            return null;
        }

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_clazz, parent, false);
            convertView.setTag(new ClazzHolder(convertView));
        }

        ClazzHolder holder = (ClazzHolder) convertView.getTag();

        // Read on every bind, so a change to the shared selection shows once the rows are bound
        // again.
        LiveClazz selectedClazz = level == 1 ? ChannelListFragment.SelectedState.selectedClazz : ChannelListFragment.SelectedState.selectedSecClazz;
        LiveClazz clazz = items.get(position);
        holder.nameView.setText(clazz.getName());
        applyTextStyle(selectedClazz, clazz, holder.nameView);

        return convertView;
    }

    /**
     * Range-checked lookup that gives null for any position outside the list.
     */
    @Nullable
    public LiveClazz getClazz(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    /**
     * The enabled state marks the selected row. Ids must match and the list must not have focus. A
     * null clazz or an empty id is never enabled.
     */
    private void applyTextStyle(LiveClazz selected, LiveClazz toSelect, TextView nameView) {
        // These early returns skip the colour step, so a recycled row keeps the text colour of the
        // row it showed before.
        if (selected == null || toSelect == null) {
            nameView.setEnabled(false);
            return;
        }

        if (TextUtils.isEmpty(toSelect.getId())) {
            nameView.setEnabled(false);
            return;
        }

        if (toSelect.getId().equals(selected.getId()) && !this.selected) {
            nameView.setEnabled(true);
        } else {
            nameView.setEnabled(false);
        }

        // Focus overrides the level colour; without focus, level 1 uses color_first_channel_name
        // and other levels use color_second_channel_name.
        if (this.selected) {
            nameView.setTextColor(ContextCompat.getColorStateList(nameView.getContext(), R.color.color_channel_name));
        } else {
            if (level == 1) {
                nameView.setTextColor(ContextCompat.getColorStateList(nameView.getContext(), R.color.color_first_channel_name));
            } else {
                nameView.setTextColor(ContextCompat.getColorStateList(nameView.getContext(), R.color.color_second_channel_name));
            }
        }
    }

    /**
     * The focus flag is stored even when selectedView is null or untagged, so later getView calls
     * use it, but visible rows are recoloured only when selectedView carries a holder.
     */
    public void updateSelection(ListView listView, View selectedView, boolean hasFocus) {
        selected = hasFocus;
        // 打开新的，关闭旧的
        if (selectedHolder != null) {
            selectedHolder.nameView.setEnabled(false);
        }

        if (selectedView != null) {
            if (selectedView.getTag() != null) {
                ClazzHolder holder = (ClazzHolder) selectedView.getTag();
                if (selected) {
                    holder.nameView.setEnabled(false);
                } else {
                    holder.nameView.setEnabled(true);
                }

                selectedHolder = holder;

                int childCount = listView.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View view = listView.getChildAt(i);
                    if (view != null) {
                        // Assumes each child was created by this adapter and carries a
                        // ClazzHolder.
                        ClazzHolder childHolder = (ClazzHolder) view.getTag();
                        if (selected) {
                            childHolder.nameView.setTextColor(ContextCompat.getColorStateList(selectedView.getContext(), R.color.color_channel_name));
                        } else {
                            if (level == 1) {
                                childHolder.nameView.setTextColor(ContextCompat.getColorStateList(selectedView.getContext(), R.color.color_first_channel_name));
                            } else {
                                childHolder.nameView.setTextColor(ContextCompat.getColorStateList(selectedView.getContext(), R.color.color_second_channel_name));
                            }
                        }
                    }
                }
            }
        }
    }

    class ClazzHolder {
        TextView nameView;

        public ClazzHolder(View view) {
            nameView = view.findViewById(R.id.tvName);
        }
    }
}
