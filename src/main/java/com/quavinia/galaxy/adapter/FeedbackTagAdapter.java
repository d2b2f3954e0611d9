/*
 * Shows feedback tag names in a ListView. It inflates the same item_feedback row as the item list
 * but always shows the icon. All rows share one text colour, chosen by whether the list has focus.
 * updateColors changes that flag and recolours the visible rows, and getView applies the flag to
 * rows bound later. setData replaces the tags with a copy of the given list; getItem and getItemId
 * return no data.
 */
package com.quavinia.galaxy.adapter;

import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dami.tv.R;
import com.quavinia.base.bean.ExceptionTag;

import java.util.ArrayList;
import java.util.List;

public class FeedbackTagAdapter extends BaseAdapter {
    /**
     * Focus flag shared by all rows, not a marker for one selected row.
     */
    private boolean selected = false;
    private List<ExceptionTag> tags;
    private ColorStateList normalColor;
    private ColorStateList focusColor;

    public FeedbackTagAdapter() {
        tags = new ArrayList<>();

    }

    /**
     * Each visible child must carry a TagHolder from this adapter; the flag is stored first so
     * rows bound later match.
     */
    public void updateColors(ListView listView, boolean hasFocus) {
        selected = hasFocus;
        for (int i = 0, size = listView.getChildCount(); i < size; i++) {
            View childAt = listView.getChildAt(i);
            if (childAt != null) {
                TagHolder holder = (TagHolder) childAt.getTag();
                if (hasFocus) {
                    holder.nameView.setTextColor(focusColor);
                } else {
                    holder.nameView.setTextColor(normalColor);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feedback, parent, false);
            convertView.setTag(new TagHolder(convertView));
        }

        // Both colour lists are loaded once, from the first parent's context, and reused for every
        // row.
        if (normalColor == null) {
            normalColor = ContextCompat.getColorStateList(parent.getContext(), R.color.color_feedback_item);
        }

        if (focusColor == null) {
            focusColor = ContextCompat.getColorStateList(parent.getContext(), R.color.color_feedback_item_focus);
        }

        TagHolder holder = (TagHolder) convertView.getTag();
        if (selected) {
            holder.nameView.setTextColor(focusColor);
        } else {
            holder.nameView.setTextColor(normalColor);
        }
        ExceptionTag tag = tags.get(position);
        holder.nameView.setText(tag.getName());
        holder.iconView.setVisibility(View.VISIBLE);

        return convertView;
    }

    /**
     * A null or empty list clears the rows; otherwise the elements are copied, so later changes to
     * the caller's list are not shown.
     */
    public void setData(List<ExceptionTag> list) {
        tags.clear();
        if (list == null || list.isEmpty()) {
            notifyDataSetChanged();
            return;
        }
        tags.addAll(list);
        notifyDataSetChanged();
    }

    class TagHolder {
        TextView nameView;
        ImageView iconView;

        public TagHolder(View view) {
            this.nameView = view.findViewById(R.id.tvName);
            this.iconView = view.findViewById(R.id.ivIcon);
        }
    }
}
