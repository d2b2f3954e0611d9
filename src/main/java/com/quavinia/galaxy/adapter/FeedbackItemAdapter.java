/*
 * Shows feedback item names in a ListView. All rows share one colour: the focus colour while the
 * list has focus, otherwise the normal one. setData copies the given items into the adapter's own
 * list, and getView binds the names and loads both colour lists on first use. updateColors
 * switches the flag and recolours the visible rows at once. Callers read a row's name through
 * getItemName, since getItem returns null and every id is 0.
 */
package com.quavinia.galaxy.adapter;

import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dami.tv.R;
import com.quavinia.base.bean.ExceptionItem;

import java.util.ArrayList;
import java.util.List;

public class FeedbackItemAdapter extends BaseAdapter {
    /**
     * Focus flag for the whole list, applied to all rows alike rather than to one selected row.
     */
    private boolean selected = false;
    private List<ExceptionItem> items;
    private ColorStateList normalColor;
    private ColorStateList focusColor;

    public FeedbackItemAdapter() {
        items = new ArrayList<>();
    }

    /**
     * Copies the elements, so later changes to the caller's list are not shown; a null or empty
     * list clears the rows.
     */
    public void setData(List<ExceptionItem> data) {
        items.clear();
        if (data == null || data.isEmpty()) {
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
            convertView.setTag(new ItemHolder(convertView));
        }

        // Loaded once from the first parent's context and reused for all rows.
        if (normalColor == null) {
            normalColor = ContextCompat.getColorStateList(parent.getContext(), R.color.color_feedback_item);
        }

        if (focusColor == null) {
            focusColor = ContextCompat.getColorStateList(parent.getContext(), R.color.color_feedback_item_focus);
        }

        ItemHolder holder = (ItemHolder) convertView.getTag();
        if (selected) {
            holder.nameView.setTextColor(focusColor);
        } else {
            holder.nameView.setTextColor(normalColor);
        }
        ExceptionItem item = items.get(position);
        holder.nameView.setText(item.getName());
        return convertView;
    }

    class ItemHolder {
        TextView nameView;

        public ItemHolder(View view) {
            nameView = view.findViewById(R.id.tvName);
        }
    }

    /**
     * Sets the flag first so rows bound later match, then recolours the visible children, each of
     * which must carry an ItemHolder.
     */
    public void updateColors(ListView listView, boolean hasFocus) {
        selected = hasFocus;
        for (int i = 0, size = listView.getChildCount(); i < size; i++) {
            View childAt = listView.getChildAt(i);
            if (childAt != null) {
                ItemHolder holder = (ItemHolder) childAt.getTag();
                if (hasFocus) {
                    holder.nameView.setTextColor(focusColor);
                } else {
                    holder.nameView.setTextColor(normalColor);
                }
            }
        }
    }

    /**
     * Returns an empty string for positions outside the list.
     */
    public String getItemName(int position) {
        if (items.isEmpty() || position < 0 || position >= items.size()) {
            return "";
        }

        return items.get(position).getName();
    }

}
