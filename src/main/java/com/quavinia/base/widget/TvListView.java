/*
 * A ListView for TV whose focus-change handling and setSelectionFromTop both run ListView's own
 * behaviour unchanged.
 */
package com.quavinia.base.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class TvListView extends ListView {

    public TvListView(Context context) {
        super(context);
    }

    public TvListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TvListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        getSelectedItemPosition();
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        View selectedView = getSelectedView();
        if (selectedView != null) {
            selectedView.getTop();
        }
    }

    @Override
    public void setSelectionFromTop(int position, int y) {
        // position is the adapter index to select, and y is its pixel offset from the list's top
        // edge.
        super.setSelectionFromTop(position, y);
    }
}
