/*
 * Shows a horizontal row of app channels above a ViewPager that holds one three-column grid of
 * videos per channel. setData fills mods, gives the same list to the row adapter and rebuilds the
 * pages in buildPages. It then selects page 0 on the next frame. Row and pages share an index:
 * choosing row item i shows page i, and moving left or right off a grid edge changes the page and,
 * through fromPageChange, moves the row highlight and focus to match. Clicks launch SkipApp
 * targets through SkipAppManager, and download callbacks update the row adapter and, for video
 * launches, the page named in the id prefix.
 */
package com.quavinia.galaxy.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dami.tv.R;
import com.quavinia.base.bean.ExitData;
import com.quavinia.base.bean.SkipApp;
import com.quavinia.base.callback.OnItemListener;
import com.quavinia.base.manager.UMHelper;
import com.quavinia.base.ui.ScreenScaler;
import com.quavinia.base.ui.TvRelativeLayout;
import com.quavinia.base.widget.TvRecyclerView;
import com.quavinia.galaxy.adapter.ExitAppAdapter;
import com.quavinia.galaxy.adapter.ExitVodAdapter;
import com.quavinia.galaxy.hepler.SkipAppManager;

import java.util.ArrayList;
import java.util.List;

public class LiveModView extends TvRelativeLayout implements OnItemListener {

    /**
     * Told which grid item should take focus when focus moves from the row toward the grid or
     * stops at the first page's left edge.
     */
    public interface ItemFocusListener {
        public void onItemFocused(View view);
    }

    private TvRecyclerView channelList;
    private LinearLayoutManager layoutManager;
    private ExitAppAdapter channelAdapter;
    private ViewPager modPager;
    private ImageView moreArrow;
    /**
     * Channel entries in row order; page i in pageViews is built from entry i.
     */
    private List<ExitData.ExitAppData> mods = new ArrayList<ExitData.ExitAppData>();
    private List<View> pageViews = new ArrayList<View>();
    private ModPagerAdapter pagerAdapter;
    /**
     * The highlighted row item, kept selected while focus is in the grid, so moving up can return
     * to it.
     */
    private View selectedItem;
    /**
     * The grid item restoreFocus returns to.
     */
    private View focusedItem;
    /**
     * True when a page change comes from moving left or right in the grid. Only then does
     * onPageSelected move the row highlight and focus; row selection clears it.
     */
    private boolean fromPageChange = false;
    private ItemFocusListener focusListener;
    /**
     * The key from the last rebuild; setData with the same non-empty key keeps the existing pages.
     */
    private String currentKey;

    public LiveModView(Context context) {
        this(context, null);
    }

    public LiveModView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * Inflates the layout and wires the channel row: horizontal layout, adapter, edge-direction
     * callbacks and this view as its item listener.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_live_mod, this);

        channelList = (TvRecyclerView) findViewById(R.id.lvApp);
        modPager = (ViewPager) findViewById(R.id.rvModPager);
        moreArrow = (ImageView) findViewById(R.id.ivRightMore);
        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        channelAdapter = new ExitAppAdapter();
        channelList.setLayoutManager(layoutManager);
        channelList.setAdapter(channelAdapter);
        // The arrow is re-evaluated only after scrolling settles, when visible positions are
        // final.
        channelList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    updateMoreArrow();
                }
            }
        });
        channelList.setOnFocusChange(new TvRecyclerView.OnDirectionListener() {
            @Override
            public void onFocusUp(RecyclerView viewGroup, View view) {
            }

            // Highlights the row item and reports the current page's first laid-out child to
            // focusListener. Focus itself is not moved here; the listener decides.
            @Override
            public void onFocusLeft(RecyclerView viewGroup, View view) {
                try {
                    selectedItem = view;
                    selectedItem.setSelected(true);
                    if (focusListener != null) {
                        View child = ((RecyclerView) pageViews.get(modPager.getCurrentItem())).getChildAt(0);
                        if (child != null) {
                            focusedItem = child;
                            focusListener.onItemFocused(focusedItem);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFocusRight(RecyclerView viewGroup, View view) {

            }

            // Keeps the row item highlighted and moves focus down to the first laid-out child of
            // the current page. If that page has no children yet, the null access is caught and
            // focus stays.
            @Override
            public void onFocusDown(RecyclerView viewGroup, View view) {
                try {
                    selectedItem = view;
                    selectedItem.setSelected(true);
                    channelList.clearFocus();
                    RecyclerView child = (RecyclerView) pageViews.get(modPager.getCurrentItem());
                    child.getChildAt(0).requestFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        channelAdapter.setOnItemListener(this);
    }

    /**
     * fromPageChange is cleared so onPageSelected leaves focus in the row while the page follows
     * the row selection.
     */
    @Override
    public void onItemSelect(View view, int position) {
        if (view == null || position < 0) {
            return;
        }
        try {
            fromPageChange = false;
            selectedItem = view;
            modPager.setCurrentItem(position);
            ExitData.ExitAppData app = channelAdapter.getExitApp(position);
            if (app != null) {
                UMHelper.reportAppChannelIn(app.getName(), app.getAppName());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view, int position) {
        try {
            if (mods == null || mods.size() < position || view == null
                                 || position < 0) {
                return;
            }
            if (channelAdapter == null || position > channelAdapter.getItemCount()) {
                return;
            }
            // A channel without a SkipApp does nothing; otherwise its own target is launched with
            // source code 3.
            ExitData.ExitAppData app = mods.get(position);
            if (app == null) {
                return;
            }
            SkipApp skipApp = app.getSkipApp();
            if (skipApp == null) {
                return;
            }
            SkipAppManager.getInstance().onSkipClick(3, skipApp);
            UMHelper.reportClickAppChannel(app.getName(), skipApp.getAppName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * pos serves as both page index and row child index. These match only while the row is
     * scrolled to its start, as right after setData.
     */
    public void setCurPage(int pos) {
        try {
            if (pos < 0) return;

            if (pageViews.isEmpty()) return;
            if (pageViews.size() < pos) return;
            if (channelList.getChildCount() < 1 || pos > channelList.getChildCount()) {
                return;
            }
            modPager.setCurrentItem(pos, false);
            selectedItem = channelList.getChildAt(pos);
            selectedItem.setSelected(true);
            // focusedItem is only recorded here, without taking focus; restoreFocus uses it later.
            RecyclerView currentPage = (RecyclerView) pageViews.get(modPager.getCurrentItem());
            focusedItem = currentPage.getChildAt(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnFocusChangeListener(ItemFocusListener listener) {
        this.focusListener = listener;
    }

    /**
     * Builds one TvRecyclerView grid per channel, captures its index for the click ids, and
     * installs a fresh pager adapter and page listener. Empty mods returns before pageViews is
     * cleared, so the previous pages stay.
     */
    private void buildPages() {
        if (mods == null || mods.isEmpty()) return;
        pageViews.clear();
        try {
            for (int i = 0; i < mods.size(); i++) {
                final TvRecyclerView page = new TvRecyclerView(getContext());
                page.setTag(i);
                final int index = i;
                // Side padding is 20 scaled by ScreenScaler; with clipToPadding off, edge items
                // can draw into that padding.
                int padding = (int) (ScreenScaler.getInstance().getScale() * 20.0F);
                page.setPadding(padding, 0, padding, 0);
                page.setClipToPadding(false);
                page.setLayoutManager(new GridLayoutManager(getContext(), 3));
                page.setOnFocusChange(new TvRecyclerView.OnDirectionListener() {
                    @Override
                    public void onFocusUp(RecyclerView viewGroup, View view) {
                        // Moving up from a grid returns focus to the highlighted row item,
                        // clearing its selected state so focus shows instead. With no highlight it
                        // goes to the row's first child.
                        try {
                            if (selectedItem != null) {
                                viewGroup.clearFocus();
                                selectedItem.setSelected(false);
                                selectedItem.requestFocus();
                            } else {
                                viewGroup.clearFocus();
                                channelList.getChildAt(0).requestFocus();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFocusLeft(RecyclerView viewGroup, View view) {
                        // Steps back one page with animation and sets fromPageChange so
                        // onPageSelected moves focus into the new page. On page 0 focus stays and
                        // the listener is told.
                        try {
                            int pos = modPager.getCurrentItem();
                            if (pos - 1 > -1) {
                                viewGroup.clearFocus();
                                fromPageChange = true;
                                modPager.setCurrentItem(pos - 1, true);
                            } else {
                                focusedItem = view;
                                if (focusListener != null) {
                                    focusListener.onItemFocused(view);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFocusRight(RecyclerView viewGroup, View view) {
                        // Steps forward one page if one exists; on the last page nothing happens.
                        try {
                            int max = modPager.getCurrentItem() + 1;
                            if (max < pageViews.size()) {
                                viewGroup.clearFocus();
                                fromPageChange = true;
                                modPager.setCurrentItem(modPager.getCurrentItem() + 1, true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFocusDown(RecyclerView viewGroup, View view) {

                    }
                });
                final ExitVodAdapter vodAdapter = new ExitVodAdapter();
                // The channel's icon is the placeholder for its video items.
                if (mods.get(i).getSkipApp() != null) {
                    vodAdapter.setPlaceholderUrl(mods.get(i).getSkipApp().getIconUrl());
                }
                vodAdapter.setVods(mods.get(i).getList());
                vodAdapter.setOnItemListener(new OnItemListener() {
                    @Override
                    public void onItemSelect(View view, int position) {

                    }

                    @Override
                    public void onClick(View view, int position) {
                        if (view == null || position < 0) {
                            return;
                        }
                        try {
                            // The channel comes from the pager's current page while the id prefix
                            // uses the captured index; both match while the clicked page is on
                            // screen.
                            int curPosition = modPager.getCurrentItem();
                            SkipApp skipApp = mods.get(curPosition).getSkipApp();
                            SkipApp newSkipApp = skipApp.clone();
                            ExitData.ExitVodData vodData = vodAdapter.getVod(position);
                            // id 格式: 页序号_影片id
                            String tagId = index + "_" + vodData.getId();
                            // refreshItem and updateItemState turn the part before the first "_"
                            // back into a page index, e.g. an id beginning "2_" routes to page 2.
                            newSkipApp.setId(tagId);
                            newSkipApp.setType(vodData.getWay());
                            newSkipApp.setUri(vodData.getUri());
                            newSkipApp.setIntentDataList(vodData.getIntentDataList());
                            SkipAppManager.getInstance().onSkipClick(4, newSkipApp);
                            UMHelper.reportClickSourcePit(vodData.getName(), skipApp.getAppName(), SkipApp.checkSkipType(vodData.getWay()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // With a view cache of 0, items scrolled out go straight to the recycled pool and
                // are bound again when they return.
                page.setItemViewCacheSize(0);
                page.setAdapter(vodAdapter);
                pageViews.add(page);
            }

            pagerAdapter = new ModPagerAdapter();
            modPager.setAdapter(pagerAdapter);
            // Clearing first keeps each setData from stacking another page listener.
            modPager.clearOnPageChangeListeners();
            modPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    try {
                        // The visible range is shrunk by one at each end, so the row scrolls
                        // before the selected item reaches an edge. If items 2..7 are visible, it
                        // scrolls right for position > 6 and left for position < 3.
                        int firstPos = layoutManager.findFirstVisibleItemPosition() + 1;
                        int lastPos = layoutManager.findLastVisibleItemPosition() - 1;
                        // Each scroll moves by the width of the first row child, one item if all
                        // items are equally wide.
                        int offset = channelList.getChildAt(0).getWidth();
                        if (position < firstPos) {
                            channelList.smoothScrollBy(-offset, 0);
                        } else if (position > lastPos) {
                            channelList.smoothScrollBy(offset, 0);
                        }
                        // For grid-driven changes, the highlight moves to the row item at the new
                        // page's adapter position and focus goes to the first child of the new
                        // page. If that page has no children, focus goes to the row item.
                        if (fromPageChange) {
                            if (selectedItem != null) {
                                selectedItem.setSelected(false);
                            }
                            int curModPage = modPager.getCurrentItem();
                            // findViewByPosition looks up by adapter position, so this works even
                            // when the row is scrolled.
                            selectedItem = channelAdapter.findViewByPosition(channelList, position);
                            if (selectedItem != null) {
                                selectedItem.setSelected(true);
                            }
                            RecyclerView currentPage = (RecyclerView) pageViews.get(curModPage);
                            if (currentPage != null && currentPage.getChildCount() > 0) {
                                View child = currentPage.getChildAt(0);
                                child.requestFocus();
                                ExitData.ExitAppData app = channelAdapter.getExitApp(position);
                                if (app != null) {
                                    UMHelper.reportAppChannelIn(app.getName(), app.getAppName());
                                }
                            } else {
                                selectedItem.requestFocus();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * focusedItem is reset only when a row item is highlighted; then restoreFocus falls back to
     * the current page's first child.
     */
    public void clearSelection() {
        try {
            channelList.clearFocus();
            modPager.clearFocus();
            if (selectedItem != null) {
                selectedItem.clearFocus();
                selectedItem.setSelected(false);
                focusedItem = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Refocuses the last recorded grid item, or else the first laid-out child of the current page.
     * The channel entry is reported on every call.
     */
    public void restoreFocus() {
        try {

            if (focusedItem != null) {
                focusedItem.requestFocus();
            } else {
                RecyclerView currentPage = (RecyclerView) pageViews.get(modPager.getCurrentItem());
                focusedItem = currentPage.getChildAt(0);
                focusedItem.requestFocus();
            }
            if (channelAdapter == null || modPager == null) {
                return;
            }
            ExitData.ExitAppData app = channelAdapter.getExitApp(modPager.getCurrentItem());
            if (app != null) {
                UMHelper.reportAppChannelIn(app.getName(), app.getAppName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public LiveModView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Calls resetLoading on each page's adapter with that page.
     */
    public void refreshPages() {
        try {
            if (pageViews == null || pageViews.isEmpty()) {
                return;
            }

            for (View v : pageViews) {
                RecyclerView page = (RecyclerView) v;
                if (page == null) {
                    continue;
                }
                ExitVodAdapter vodAdapter = (ExitVodAdapter) page.getAdapter();
                if (vodAdapter == null) {
                    return;
                }
                vodAdapter.resetLoading(page);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A repeated non-empty key only reselects page 0 and refreshes the arrow, keeping pages and
     * adapters. Otherwise everything is rebuilt. Posting defers the work until after layout, so
     * row children and visible positions exist.
     */
    public void setData(String key, List<ExitData.ExitAppData> channelData) {
        try {
            if (!TextUtils.isEmpty(key) && key.equals(currentKey)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        setCurPage(0);
                        updateMoreArrow();
                    }
                });

                return;
            }
            // mods is refilled in place; the row adapter and the page click handlers read this
            // same list.
            mods.clear();
            if (channelData != null && !channelData.isEmpty()) {
                mods.addAll(channelData);
            }

            channelAdapter.setExitApps(mods);

            //重建分页
            buildPages();
            currentKey = key;
            // currentKey is set only after a rebuild, so the next call with this key takes the
            // short path.
            post(new Runnable() {
                @Override
                public void run() {
                    setCurPage(0);
                    updateMoreArrow();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The row adapter is updated for every source. Pages are updated only for source 4, the code
     * the grid click handler passes, whose id carries the page prefix.
     */
    public void refreshItem(int from, SkipApp skipApp) {
        try {
            if (channelAdapter != null) {
                channelAdapter.markDownloading(channelList, skipApp);
            }
            if (from != 4 || pagerAdapter.getCount() == 0) {
                return;
            }
            String id = skipApp.getId();
            if (TextUtils.isEmpty(id)) {
                return;
            }
            // An id without "_" makes indexOf return -1 and substring throw; the catch swallows it
            // and no page is updated.
            int index = Integer.valueOf(id.substring(0, id.indexOf("_")));
            if (index < 0 || pageViews == null || index > pageViews.size()) {
                return;
            }
            RecyclerView page = (RecyclerView) pageViews.get(index);
            ((ExitVodAdapter) page.getAdapter()).showDownloadProgress(page, skipApp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes a finished or failed download the same way as refreshItem: row always, and a page
     * only for source 4 ids with a page prefix.
     */
    public void updateItemState(int from, boolean downloadSuccess, SkipApp skipApp) {
        try {
            if (channelAdapter != null) {
                channelAdapter.updateDownloadState(channelList, downloadSuccess, skipApp);
            }
            if (from != 4 || pagerAdapter.getCount() == 0) {
                return;
            }
            String id = skipApp.getId();
            if (TextUtils.isEmpty(id)) {
                return;
            }
            int index = Integer.valueOf(id.substring(0, id.indexOf("_")));
            if (index < 0 || pageViews == null || index > pageViews.size()) {
                return;
            }
            RecyclerView page = (RecyclerView) pageViews.get(index);
            ((ExitVodAdapter) page.getAdapter()).updateDownloadState(page, downloadSuccess, skipApp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the matching row item's progress; pages are not touched.
     */
    public void updateChannelItem(int from, SkipApp skipApp) {
        try {
            if (channelAdapter != null) {
                channelAdapter.resetProgress(channelList, skipApp);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Passes progress and total to the row adapter only.
     */
    public void updateItemRange(int from, int progress, int total, SkipApp app) {
        try {
            if (channelAdapter != null) {
                channelAdapter.updateProgress(channelList, progress, total, app);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Example: with 6 channels and position 3 the last visible, the arrow shows; once position 5
     * is visible it hides. With 4 or fewer channels it stays hidden.
     */
    public void updateMoreArrow() {
        try {
            if (channelAdapter == null || channelAdapter.getItemCount() <= 4) {
                moreArrow.setVisibility(View.GONE);
                return;
            }
            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            if (lastVisibleItem == mods.size() - 1) {
                moreArrow.setVisibility(View.GONE);
            } else {
                moreArrow.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pages are the prebuilt views in pageViews, and each view serves as its own key.
     */
    public class ModPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (pageViews != null && !pageViews.isEmpty()) {
                container.removeView(pageViews.get(position));
            }
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (pageViews == null || pageViews.isEmpty()) {
                return null;
            }
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        /**
         * Identity works because instantiateItem returns the page view itself as the key.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }
}
