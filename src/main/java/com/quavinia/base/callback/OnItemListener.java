package com.quavinia.base.callback;

import android.view.View;

/**
 * Item callbacks of the exit page lists.
 */
public interface OnItemListener {

    void onItemSelect(View view, int position);

    void onClick(View view, int position);
}
