/*
 * Shows a TV channel list overlay with up to four columns (top-level classes, sub classes,
 * channels and a programme guide) plus a number-search panel, all driven by the remote's keys.
 * Each list's key events pass through onKey to a handler for that list, and focus moves between
 * the columns. Selection changes are handled after a short delay through messages read in
 * handleMessage, which then load sub classes, channels or guide entries. The show methods save
 * their arguments so that bindViews can replay them once the views exist. Picking a channel posts
 * a ListSwitchEvent on EventBus, picking a past programme posts a PlaybackEvent, and picking an
 * upcoming one toggles a booking.
 */
package com.quavinia.galaxy.fragment;

import android.app.Activity;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dami.tv.R;
import com.quavinia.base.bean.ChannelEpgList;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.bean.LiveClazz;
import com.quavinia.base.bean.LiveEpg;
import com.quavinia.base.event.EpgClazzEvent;
import com.quavinia.base.event.EpgUpdateEvent;
import com.quavinia.base.event.ListSwitchEvent;
import com.quavinia.base.event.PlaybackEvent;
import com.quavinia.base.event.UpdateChannelEvent;
import com.quavinia.base.manager.ChannelManager;
import com.quavinia.base.manager.ChannelNavigator;
import com.quavinia.base.manager.ServerConfigManager;
import com.quavinia.base.manager.UMHelper;
import com.quavinia.base.ui.ScreenScaler;
import com.quavinia.base.ui.TvRelativeLayout;
import com.quavinia.base.util.CodeEventUtil;
import com.quavinia.base.util.LiveSourceSorter;
import com.quavinia.base.util.TimeUtil;
import com.quavinia.galaxy.adapter.ChannelSearchAdapter;
import com.quavinia.galaxy.adapter.EpgAdapter;
import com.quavinia.galaxy.adapter.LiveChannelAdapter;
import com.quavinia.galaxy.adapter.LiveClazzAdapter;
import com.quavinia.galaxy.hepler.BookVodManager;
import com.quavinia.galaxy.hepler.EpgCache;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChannelListFragment
        extends BaseFragment
        implements AdapterView.OnItemClickListener, View.OnKeyListener,
                   AdapterView.OnItemSelectedListener,
                   View.OnFocusChangeListener {

    /**
     * Arguments of the last showSearchResult or showClazzPosition call, kept so bindViews can
     * replay that call if it came before the views were bound.
     */
    private String savedSource;
    private int savedFirstPos, savedSecPos, savedChannelPos;
    private LiveChannel savedChannel;
    private int savedNumber;
    /**
     * Tells bindViews which of the two show methods to replay.
     */
    private boolean isSearchMode = false;
    /**
     * Starting value only; bindViews recomputes it from the screen size before any list uses it.
     */
    private int listOffset = 144;

    private ListView firClazzList;
    private View emptyLayout;
    private TextView emptyTipText;

    private ListView secClazzList;
    private View secLayout;
    private TvRelativeLayout searchLayout;
    private TextView searchNumText;
    private TextView noChannelTip;
    private ListView searchList;

    private View epgTip;

    private RelativeLayout channelLayout;
    private ListView channelList;
    private RelativeLayout epgLayout;
    private ListView epgList;
    private RelativeLayout progressLayout;
    private TextView emptyEpgTip;

    private LiveClazzAdapter firClazzAdapter;
    private LiveClazzAdapter secClazzAdapter;
    private LiveChannelAdapter channelAdapter;
    private ChannelSearchAdapter searchAdapter;
    private EpgAdapter epgAdapter;
    /**
     * Channel whose guide was last requested; showEpgList drops results for any other channel, so
     * a late reply for a channel the user has scrolled past is not shown.
     */
    private volatile LiveChannel epgChannel;
    private List<LiveClazz> clazzes;

    /**
     * When false, the next onItemSelected from that class list is skipped instead of reloading
     * channels. showClazzPosition clears both flags so its own restored selection does not replace
     * the channel column it just filled.
     */
    private boolean firSelectedOnce = false;
    private boolean secSelectedOnce = false;

    /**
     * Set when the right key opens the guide and cleared by any item selection; while set,
     * showEpgList scrolls to the current programme but does not redraw its highlight.
     */
    private boolean keyNavigatedToEpg = false;
    /**
     * Message codes for the delayed actions handled in handleMessage: number search, top-level
     * class, sub class, and guide loading.
     */
    private static final int MSG_SEARCH_SELECT = 418;
    private static final int MSG_CLAZZ_SELECT = 419;
    private static final int MSG_SEC_CLAZZ_SELECT = 420;
    private static final int MSG_SHOW_EPG_LIST = 421;
    /**
     * Class whose channels are listed. onEpgClazzUpdate compares its id with the event's class id,
     * so it is set to the sub class when one is shown.
     */
    private volatile LiveClazz selectedClazz;
    /**
     * Last channel whose guide was requested; loadEpg skips a repeat request for it. hide and the
     * left key from the channel list reset it, so reopening the guide reloads it.
     */
    private LiveChannel lastLoadedChannel = null;

    /**
     * Sets only the container and host; the views are created and bound later through getLayoutId
     * and bindViews.
     */
    public static ChannelListFragment newInstance(Activity hostActivity, int containerId) {
        ChannelListFragment window = new ChannelListFragment();
        window.setContainerId(containerId);
        window.setHostActivity(hostActivity);
        return window;
    }

    @Override
    public int getLayoutId() {
        return R.layout.window_channellist;
    }

    /**
     * Attaches adapters and listeners to the five lists, marks the fragment initialized, then
     * replays the saved show call. The offset uses integer division: with a 1080 design height on
     * a 720 screen, 1080 / 720 gives 1, so the offset is 360 - 144 = 216.
     */
    @Override
    public void bindViews(View root) {
        // Top offset used when scrolling the selected class into view
        listOffset = ScreenScaler.getInstance().getScreenHeight() / 2 -
                ScreenScaler.getInstance().getDesignHeight() /
                ScreenScaler.getInstance().getScreenHeight() * 144;
        searchLayout = root.findViewById(R.id.layoutSearch);
        searchNumText = root.findViewById(R.id.tvSearchNum);
        emptyLayout = root.findViewById(R.id.layoutEmpty);
        firClazzList = root.findViewById(R.id.lvFirClazz);
        emptyTipText = root.findViewById(R.id.tvEmptyTip);
        epgTip = root.findViewById(R.id.tvEpgTip);
        epgList = root.findViewById(R.id.lvEpg);

        channelLayout = root.findViewById(R.id.layoutChannel);
        // The argument 1 or 2 picks the adapter's level: 1 for the top-level column, 2 for the sub
        // class column.
        firClazzAdapter = new LiveClazzAdapter(1);
        firClazzList.setAdapter(firClazzAdapter);
        firClazzList.setOnItemSelectedListener(this);
        firClazzList.setOnKeyListener(this);
        firClazzList.setOnFocusChangeListener(this);

        secLayout = root.findViewById(R.id.layoutSec);
        secClazzList = root.findViewById(R.id.lvSecClazz);
        secClazzAdapter = new LiveClazzAdapter(2);
        secClazzList.setAdapter(secClazzAdapter);
        secClazzList.setOnItemSelectedListener(this);
        secClazzList.setOnKeyListener(this);
        secClazzList.setOnFocusChangeListener(this);

        channelList = root.findViewById(R.id.lvChannel);
        channelAdapter = new LiveChannelAdapter();
        channelList.setAdapter(channelAdapter);
        channelList.setOnItemClickListener(this);
        channelList.setOnKeyListener(this);
        channelList.setOnItemSelectedListener(this);
        channelList.setOnFocusChangeListener(this);

        noChannelTip = root.findViewById(R.id.tvNoChannelTip);
        searchList = root.findViewById(R.id.lvSearch);
        searchAdapter = new ChannelSearchAdapter();
        searchList.setAdapter(searchAdapter);
        searchList.setOnItemSelectedListener(this);
        searchList.setOnKeyListener(this);
        searchList.setOnItemClickListener(this);

        epgAdapter = new EpgAdapter(getActivity());
        progressLayout = root.findViewById(R.id.layoutProgress);
        emptyEpgTip = root.findViewById(R.id.tvEmptyEpgTip);
        epgLayout = root.findViewById(R.id.layoutEpg);
        epgList = root.findViewById(R.id.lvEpg);
        epgList.setAdapter(epgAdapter);
        epgList.setOnKeyListener(this);
        epgList.setOnItemClickListener(this);
        epgList.setOnFocusChangeListener(this);
        setInitialized(true);
        // The show methods called before this point only saved their arguments, so the request is
        // carried out here with the views in place.
        if (isSearchMode) {
            showSearchResult(savedSource, savedChannel, savedNumber);
        } else {
            showClazzPosition(savedSource, savedChannel, savedFirstPos, savedSecPos, savedChannelPos);
        }
    }

    /**
     * Opens the number-search panel with the search categories in the first column and the typed
     * number in the search box. Both selection flags are set, so every later selection in the
     * class lists acts after its 200 ms delay. Before the views exist, it only shows the fragment
     * and starts the auto-hide timer; bindViews repeats the call later.
     */
    public void showSearchResult(String source, LiveChannel channel, int number) {
        isSearchMode = true;
        savedSource = source;
        savedChannel = channel;
        savedNumber = number;
        if (isInitialized()) {
            firSelectedOnce = true;
            secSelectedOnce = true;
            clazzes = ChannelManager.getInstance().getSearchCategories();
            firClazzAdapter.setData(clazzes);
            firClazzList.setSelectionFromTop(0, 0);
            secLayout.setVisibility(View.GONE);
            channelLayout.setVisibility(View.GONE);
            epgTip.setVisibility(View.GONE);
            // Index 0 of the search categories is treated as the current class; no sub class or
            // channel is selected in search mode.
            SelectedState.selectedClazz = firClazzAdapter.getClazz(0);
            SelectedState.selectedSecClazz = null;
            SelectedState.selectedChannel = null;
            searchNumText.setText(String.valueOf(number));
            // The search adapter holds every channel, so updateSearchResult can find any number in
            // it.
            searchAdapter.setChannels(ChannelManager.getInstance().getAllChannels());
            searchLayout.setVisibility(View.VISIBLE);
            searchList.setVisibility(View.VISIBLE);
            epgTip.setVisibility(View.GONE);
            epgLayout.setVisibility(View.GONE);
            updateSearchResult();
            super.show();
            startAutoHide(5000L);
            UMHelper.reportClickOk(channel != null ? channel.getName() : "", source);
        } else {
            super.show();
            startAutoHide(5000L);
        }
    }

    /**
     * Restores the list to a class, sub class and channel position. A null channel returns after
     * the arguments are saved, without showing anything. Before the views exist, it only shows the
     * fragment, and bindViews repeats the call.
     */
    public void showClazzPosition(String source, LiveChannel channel, int firClazz, int secClazz, int selectedPosition) {
        isSearchMode = false;
        savedSource = source;
        savedChannel = channel;
        savedFirstPos = firClazz;
        savedSecPos = secClazz;
        savedChannelPos = selectedPosition;
        if (!isInitialized()) {
            super.show();
            return;
        }
        if (channel == null) {
            return;
        }
        super.show();
        // Clearing these flags makes the first selection event from each class list, which the
        // restored positions below are expected to cause, a no-op.
        firSelectedOnce = false;
        secSelectedOnce = false;
        searchLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        epgLayout.setVisibility(View.GONE);
        epgTip.setVisibility(View.VISIBLE);
        clazzes = ChannelManager.getInstance().getCategories();
        firClazzAdapter.setData(clazzes);
        // listOffset keeps the restored class away from the top edge.
        firClazzList.setSelectionFromTop(firClazz, listOffset);
        // Focus goes to the channel list below, so the class highlight is drawn in its unfocused
        // style here; this call also restarts the auto-hide timer.
        onFocusChange(firClazzList, false);

        LiveClazz levelOne = firClazzAdapter.getClazz(firClazz);
        selectedClazz = levelOne;
        SelectedState.selectedClazz = levelOne;
        if (levelOne != null) {
            List<LiveChannel> channels = levelOne.getList();
            // With sub classes, channels come from the sub class at secClazz. If that index gives
            // no sub class, the top-level class's list is used instead.
            if (levelOne.hasSecData()) {
                secLayout.setVisibility(View.VISIBLE);
                secClazzAdapter.setData(levelOne.getSecClazzList());
                secClazzList.setSelectionFromTop(secClazz, 0);
                LiveClazz levelTwo = secClazzAdapter.getClazz(secClazz);
                selectedClazz = levelTwo;
                if (levelTwo != null) {
                    channels = levelTwo.getList();
                }
                SelectedState.selectedSecClazz = levelTwo;
            } else {
                SelectedState.selectedSecClazz = null;
                secLayout.setVisibility(View.GONE);
            }
            // Only when a channel list exists does the channel column get focus and the selection
            // at selectedPosition.
            if (channels != null) {
                channelAdapter.setChannelsWithEpg(true, channels);
                epgTip.setVisibility(View.VISIBLE);
                channelLayout.setVisibility(View.VISIBLE);
                channelList.setFocusable(true);
                channelList.requestFocus();
                channelList.setSelectionFromTop(selectedPosition, 0);
                SelectedState.selectedChannel = channelAdapter.getChannel(selectedPosition);
            }
        }
        startAutoHide(5000L);
        UMHelper.reportClickOk(channel.getName(), source);
    }

    /**
     * Every key restarts the 2-second timer. When it fires, handleMessage switches to the typed
     * number, so typing stops when the user pauses for 2 seconds.
     */
    private boolean handleSearchKey(int keyCode, KeyEvent keyEvent) {
        startAutoHide(5000L);
        removeMessages(MSG_SEARCH_SELECT);
        sendMessageDelayed(MSG_SEARCH_SELECT, 2000L);
        // On key down, left or delete removes the last digit. On an empty box, focus goes back to
        // the first column instead.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DEL) &&
                keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            int length = searchNumText.getText().length();
            if (length > 0) {
                searchNumText.setText(searchNumText.getText().subSequence(0, length - 1));
                updateSearchResult();
            } else {
                firClazzList.requestFocus();
            }
            return true;
        }
        if (CodeEventUtil.isValidKey(keyCode)) {
            // Key-up of a digit is consumed so it does not reach the list.
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                return true;
            } else {
                int number = CodeEventUtil.keyIndex(keyCode);
                // Digits are appended only while the box has at most 6, which caps the number at 7
                // digits. This keeps Integer.valueOf in range: 9999999 is far below 2147483647.
                if (searchNumText.getText().length() <= 6) {
                    searchNumText.append(String.valueOf(number));
                    updateSearchResult();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Right moves focus to the sub class column if it is shown, otherwise to a non-empty channel
     * list. Up and down wrap around the ends.
     */
    private boolean handleFirClazzKey(int keyCode, KeyEvent keyEvent) {
        if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            if (secClazzList.isShown()) {
                secClazzList.setFocusable(true);
                secClazzList.requestFocus();
                return true;
            } else if (channelList.isShown() && channelAdapter.getCount() > 0) {
                UMHelper.reportChannelListInClass(firClazzAdapter.getClazz(firClazzList.getSelectedItemPosition()));
                channelList.setFocusable(true);
                channelList.requestFocus();
                return true;
            }
        }
        if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            final int position = firClazzList.getSelectedItemPosition();
            final int lastPosition = firClazzAdapter.getCount() - 1;
            // Wrap upward: with 5 classes, Up on position 0 selects position 4. A one-item list
            // (lastPosition 0) is not wrapped, and the key goes to the list.
            if (position == 0 && lastPosition > 0) {
                firClazzList.setSelectionFromTop(lastPosition, 0);
                return true;
            }
        }
        if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            final int position = firClazzList.getSelectedItemPosition();
            final int count = firClazzAdapter.getCount();
            // Wrap downward: with 5 classes, Down on position 4 selects position 0.
            if (position == count - 1 && count > 0) {
                firClazzList.setSelectionFromTop(0, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Left returns focus to the first column and right moves it to the channel list. Up and down
     * wrap as in the first column.
     */
    private boolean handleSecClazzKey(int keyCode, KeyEvent keyEvent) {
        if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            if (firClazzList.isShown()) {
                firClazzList.setFocusable(true);
                firClazzList.requestFocus();
                return true;
            }
        } else if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            if (channelList.isShown()) {
                channelList.setFocusable(true);
                channelList.requestFocus();
                UMHelper.reportChannelListInClass(secClazzAdapter.getClazz(secClazzList.getSelectedItemPosition()));
                return true;
            }
        }
        if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            final int position = secClazzList.getSelectedItemPosition();
            final int lastPosition = secClazzAdapter.getCount() - 1;
            if (position == 0 && lastPosition > 0) {
                secClazzList.setSelectionFromTop(lastPosition, 0);
                return true;
            }
        }
        if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            final int position = secClazzList.getSelectedItemPosition();
            final int count = secClazzAdapter.getCount();
            if (position == count - 1 && count > 0) {
                secClazzList.setSelectionFromTop(0, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Left closes the guide and returns focus to a class column. Right opens the guide or moves
     * focus into it. Up and down wrap around the channel list.
     */
    private boolean handleChannelKey(int keyCode, KeyEvent keyEvent) {
        if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            // Both flags are set so the next selection in either class list reloads channels after
            // its delay.
            firSelectedOnce = true;
            secSelectedOnce = true;
            epgList.clearFocus();
            epgList.setVisibility(View.GONE);
            epgLayout.setVisibility(View.GONE);
            epgTip.setVisibility(View.VISIBLE);
            // Cleared so the same channel's guide is fetched again the next time the panel opens.
            lastLoadedChannel = null;
            if (secClazzList.isShown()) {
                secClazzList.setFocusable(true);
                secClazzList.requestFocus();
                return true;
            } else if (firClazzList.isShown()) {
                firClazzList.setFocusable(true);
                firClazzList.requestFocus();
            }
        }
        if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            // The guide is already open, so only focus moves.
            if (epgList.isShown() && epgLayout.isShown()) {
                Log.i("test_focus","2222222222");
                epgList.requestFocus();
            } else {
                // Opens the panel before sending the message: loadEpg returns early while
                // epgLayout is not shown.
                keyNavigatedToEpg = true;
                epgTip.setVisibility(View.GONE);
                epgLayout.setVisibility(View.VISIBLE);
                removeMessages(MSG_SHOW_EPG_LIST);
                sendMessage(MSG_SHOW_EPG_LIST);
            }
        }
        if ((keyCode == KeyEvent.KEYCODE_DPAD_UP) && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            final int position = channelList.getSelectedItemPosition();
            final int lastPosition = channelAdapter.getCount() - 1;
            if (position == 0 && lastPosition > 0) {
                channelList.setSelectionFromTop(lastPosition, 0);
                return true;
            }
        }
        if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            final int position = channelList.getSelectedItemPosition();
            final int count = channelAdapter.getCount();
            if (position == count - 1 && count > 0) {
                channelList.setSelectionFromTop(0, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Left returns focus to the channel list and leaves the guide panel open.
     */
    private boolean handleEpgKey(int keyCode, KeyEvent keyEvent) {
        if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            channelList.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Finds the typed number in the search adapter. An empty box or a number with no channel hides
     * the result list and returns focus to the first column; a missing number also shows the
     * no-channel tip. A match is scrolled to the top and focused.
     */
    private void updateSearchResult() {
        String text = searchNumText.getText().toString();
        if (TextUtils.isEmpty(text)) {
            searchList.setVisibility(View.GONE);
            searchList.setSelectionFromTop(0, 0);
            firClazzList.requestFocus();
        } else {
            int number = Integer.valueOf(text);
            int position = searchAdapter.findPosition(number);
            if (position == -1) {
                searchList.setVisibility(View.GONE);
                searchList.clearFocus();
                noChannelTip.setVisibility(View.VISIBLE);
                firClazzList.requestFocus();
            } else {
                noChannelTip.setVisibility(View.GONE);
                searchList.setVisibility(View.VISIBLE);
                searchList.setSelectionFromTop(position, 0);
                searchList.setFocusable(true);
                searchList.requestFocus();
            }
        }
    }

    /**
     * Besides hiding, it drops focus from every list and closes the guide. Resetting
     * lastLoadedChannel makes the next open fetch the guide again.
     */
    @Override
    public void hide() {
        super.hide();
        lastLoadedChannel = null;
        firClazzList.clearFocus();
        secClazzList.clearFocus();
        channelList.clearFocus();
        epgList.clearFocus();
        epgList.setVisibility(View.GONE);
        epgTip.setVisibility(View.GONE);
        epgLayout.setVisibility(View.GONE);
    }

    /**
     * Handles a sub class selection. It lists that sub class's channels with the first row
     * selected and recorded in SelectedState, and redraws that row for the list's current focus. A
     * null class is ignored.
     */
    private void loadClazzChannels(LiveClazz selectedItem) {
        if (selectedItem == null) {
            return;
        }
        selectedClazz = selectedItem;
        epgTip.setVisibility(View.VISIBLE);
        channelLayout.setVisibility(View.VISIBLE);
        epgLayout.setVisibility(View.GONE);
        emptyTipText.setVisibility(View.GONE);
        channelAdapter.setChannels(selectedItem.getList());
        channelList.setSelectionFromTop(0, 0);
        SelectedState.selectedChannel = channelAdapter.getChannel(0);
        channelAdapter.setSelectedState(channelList, channelList.getSelectedView(), channelList.isFocused());
    }

    /**
     * Handles a top-level class selection in one of three ways. The search entry shows only the
     * search panel. A class with sub classes shows the sub class column and the first sub class's
     * channels. Any other class lists its own channels. The search box is emptied in the last two
     * cases.
     */
    private void onClazzSelected(LiveClazz selectedItem) {
        if (selectedItem == null) {
            return;
        }
        selectedClazz = selectedItem;
        // Class id of the number search entry
        if ("50000".equals(selectedItem.getId())) {
            epgTip.setVisibility(View.GONE);
            channelLayout.setVisibility(View.GONE);
            secLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
        } else if (selectedItem.hasSecData()) {
            searchNumText.setText("");
            noChannelTip.setVisibility(View.GONE);
            searchList.setVisibility(View.GONE);
            searchLayout.setVisibility(View.GONE);
            secLayout.setVisibility(View.VISIBLE);
            epgTip.setVisibility(View.VISIBLE);
            channelLayout.setVisibility(View.VISIBLE);
            secClazzAdapter.setData(selectedItem.getSecClazzList());
            LiveClazz clazzByPos = selectedItem.getSecClazzByPos(0);
            // The listed channels are the first sub class's, so its class events refresh them.
            selectedClazz = clazzByPos;
            channelAdapter.setChannelsWithEpg(true, clazzByPos.getList());
            secClazzList.setSelectionFromTop(0, 0);
            channelList.setSelectionFromTop(0, 0);
            SelectedState.selectedSecClazz = secClazzAdapter.getClazz(0);
            secClazzAdapter.updateSelection(secClazzList, secClazzList.getSelectedView(), secClazzList.isFocused());
        } else {
            searchNumText.setText("");
            noChannelTip.setVisibility(View.GONE);
            searchList.setVisibility(View.GONE);
            searchLayout.setVisibility(View.GONE);
            secLayout.setVisibility(View.GONE);
            epgTip.setVisibility(View.VISIBLE);
            channelLayout.setVisibility(View.VISIBLE);
            channelAdapter.setChannelsWithEpg(true, selectedItem.getList());
            channelList.setSelectionFromTop(0, 0);
        }
        // Class id of the favourites; show a hint when it is empty
        if ("50001".equals(selectedItem.getId())
                && !selectedItem.hasChannelData()) {
            // The span runs from index 12 to the length of the first two parts. "您还没有收藏频道，" (9
            // chars) plus the newline (1) plus "打开" (2) gives 12, and adding "菜单" gives 14. Only
            // those two characters get the yellow colour.
            String emptyString = "您还没有收藏频道，\n打开" +
                    "菜单" + "添加收藏吧";
            SpannableString spannableString = new SpannableString(emptyString);
            spannableString.setSpan(
                    new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.empty_yellow)), 12,
                    ("您还没有收藏频道，\n打开" + "菜单").length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            emptyTipText.setText(spannableString);
            emptyTipText.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
        // The first channel of the new list is recorded as selected. The guide panel is closed
        // because it showed the previous list's channel.
        SelectedState.selectedChannel = channelAdapter.getChannel(0);
        channelAdapter.setSelectedState(channelList, channelList.getSelectedView(), channelList.isFocused());
        epgLayout.setVisibility(View.GONE);
    }

    /**
     * Requests the guide for one channel and shows a progress view until showEpgList gets the
     * entries. It does nothing for a null channel, a hidden guide panel, or the channel already
     * loaded. The callback's fromCache flag is not used.
     */
    private void loadEpg(final LiveChannel channel) {
        if (channel == null || !epgLayout.isShown() || lastLoadedChannel == channel) {
            return;
        }
        emptyEpgTip.setVisibility(View.GONE);
        epgList.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        // Set before the fetch, so replies for any earlier channel are dropped in showEpgList.
        epgChannel = channel;
        lastLoadedChannel = channel;
        EpgCache.getInstance().fetchEpgWithCache(channel.hasEduSource(), channel.getSourceId(),
                channel.getId(), TimeUtil.getDate(), (fromCache, epgList) -> showEpgList(channel, epgList));
    }

    /**
     * Any selection clears keyNavigatedToEpg and restarts auto-hide. Class and channel selections
     * are acted on 200 ms after the last move, so holding a key loads only the final position. The
     * search list restarts the 2-second search timer instead.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        keyNavigatedToEpg = false;
        startAutoHide(5000L);
        if (searchList == parent) {
            removeMessages(MSG_SEARCH_SELECT);
            sendMessageDelayed(MSG_SEARCH_SELECT, 2000L);
            searchList.requestFocus();
        } else if (firClazzList == parent) {
            removeMessages(MSG_CLAZZ_SELECT);
            // The first event after the flag is cleared only sets the flag; see the field.
            if (firSelectedOnce) {
                sendMessageDelayed(MSG_CLAZZ_SELECT, 200L);
            } else {
                firSelectedOnce = true;
            }
        } else if (secClazzList == parent) {
            removeMessages(MSG_SEC_CLAZZ_SELECT);
            if (secSelectedOnce) {
                sendMessageDelayed(MSG_SEC_CLAZZ_SELECT, 200L);
            } else {
                secSelectedOnce = true;
            }
        } else if (channelList == parent) {
            removeMessages(MSG_SHOW_EPG_LIST);
            // The guide follows the channel selection only while the guide panel is open.
            if (epgLayout.isShown()) {
                sendMessageDelayed(MSG_SHOW_EPG_LIST, 200L);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * While the search panel is visible, keys from every list go to the search handler, so digits
     * and delete work whichever list has focus.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
        startAutoHide(5000L);
        if (searchLayout.isShown()) {
            return handleSearchKey(keyCode, keyEvent);
        }
        if (v == firClazzList) {
            return handleFirClazzKey(keyCode, keyEvent);
        } else if (v == secClazzList) {
            return handleSecClazzKey(keyCode, keyEvent);
        } else if (v == channelList) {
            return handleChannelKey(keyCode, keyEvent);
        } else if (v == epgList) {
            return handleEpgKey(keyCode, keyEvent);
        }
        return false;
    }

    /**
     * A channel or search result hides the list and posts a switch event (code 104). Guide rows
     * act by status: a playable past programme starts playback, and an upcoming one toggles its
     * booking.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == channelList) {
            hide();
            final LiveChannel channel = channelAdapter.getChannel(position);
            UMHelper.reportChooseChannel(channel.getParentClazzName(), channel.getName());
            postChannelSwitch(104, channel);
        } else if (parent == searchList) {
            // Cancels the pending search timer so the typed number does not also cause a switch
            // after the click.
            removeMessages(MSG_SEARCH_SELECT);
            hide();
            searchNumText.setText("");
            final LiveChannel channel = searchAdapter.getChannel(position);
            UMHelper.reportChooseChannel("搜索", channel.getName());
            postChannelSwitch(104, channel);
        } else if (parent == epgList) {
            final int status = epgAdapter.getStatus(position);
            // STATUS_PLAYBACK starts playback of the programme. The next programme's start time is
            // passed as its end, or the programme's own end if it is the last one listed.
            if (status == EpgAdapter.STATUS_PLAYBACK) {
                hide();
                final LiveEpg epg = epgAdapter.getEpg(position);
                final LiveEpg nextEpg = epgAdapter.getEpg(position + 1);
                // Playback starts only for a non-null programme whose row passes isNotRest.
                if (epg != null && epgAdapter.isNotRest(view)) {
                    final long startTime = epg.getStartMillis();
                    ChannelNavigator.activeChannel = epgAdapter.getChannel();
                    EventBus.getDefault().post(new PlaybackEvent(
                            epgAdapter.getChannel(), epg, startTime, startTime,
                            nextEpg == null ? epg.getEndMillis() : nextEpg.getStartMillis()));
                }
            } else if (status == EpgAdapter.STATUS_WAITING) {
                final LiveEpg epg = epgAdapter.getEpg(position);
                final LiveChannel channel = epgAdapter.getChannel();
                if (BookVodManager.getInstance().isBooked(channel, epg)) {
                    BookVodManager.getInstance().removeBook(channel, epg);
                    UMHelper.reportCancelEpgBook(channel.getName(), epg.getName());
                } else {
                    BookVodManager.getInstance().addBook(channel, epg);
                    UMHelper.reportClickEpgBook(channel.getName(), epg.getName());
                }
                epgAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Redraws the selected row of the list whose focus changed, in its focused or unfocused style.
     * Gaining focus in the guide is also reported along with the guide's channel name.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        startAutoHide(5000L);
        if (v == firClazzList) {
            firClazzAdapter.updateSelection(firClazzList, firClazzList.getSelectedView(), hasFocus);
        } else if (v == secClazzList) {
            secClazzAdapter.updateSelection(secClazzList, secClazzList.getSelectedView(), hasFocus);
        } else if (v == channelList) {
            channelAdapter.setSelectedState(channelList, channelList.getSelectedView(), hasFocus);
        } else if (v == epgList) {
            if (hasFocus) {
                UMHelper.reportEpgIn(epgChannel != null ? epgChannel.getName() : "");
            }
            epgAdapter.updateSelection(epgList, epgList.getSelectedItemPosition(), epgList.getSelectedView(), hasFocus);
        }
    }

    @Override
    public String getFragmentTag() {
        return "ChannelListFragment";
    }

    /**
     * Replaces the channel column with ChannelManager.getChannelsFlat, whichever class is
     * selected.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEvent(UpdateChannelEvent event) {
        channelAdapter.setChannels(ChannelManager.getInstance().getChannelsFlat());
    }

    /**
     * Carries out the delayed actions. The class and channel branches read each list's selection
     * when the message fires, not when it was sent, so only the final position is used.
     */
    @Override
    protected void handleMessage(Message msg) {
        if (msg.what == MSG_SEARCH_SELECT) {
            // Only switches if the search box is still shown and non-empty, which covers the case
            // where hide or a click cleared it first. A parse failure is printed and no switch
            // follows. The fragment has already been hidden by then.
            if (searchNumText.isShown() && searchNumText.getText().length() > 0) {
                try {
                    hide();
                    Integer num = Integer.valueOf(searchNumText.getText().toString());
                    CodeEventUtil.dispatchCode(searchNumText.getText().toString());
                    // Timed number entry uses code 103, unlike the 104 used by clicks. An unknown
                    // number gives null, which postChannelSwitch ignores.
                    postChannelSwitch(103, ChannelManager.getInstance().findChannelByNumber(num));
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (msg.what == MSG_CLAZZ_SELECT) {
            final LiveClazz selectedClazz = (LiveClazz) firClazzAdapter.getItem(firClazzList.getSelectedItemPosition());
            onClazzSelected(selectedClazz);
        } else if (msg.what == MSG_SEC_CLAZZ_SELECT) {
            final LiveClazz selectedClazz = (LiveClazz) secClazzAdapter.getItem(secClazzList.getSelectedItemPosition());
            loadClazzChannels(selectedClazz);
        } else if (msg.what == MSG_SHOW_EPG_LIST) {
            final LiveChannel channel = (LiveChannel) channelAdapter.getItem(channelList.getSelectedItemPosition());
            loadEpg(channel);
        }
    }

    /**
     * Drops null channels, so an unmatched number or empty row posts nothing.
     */
    private void postChannelSwitch(int from, LiveChannel liveChannel) {
        if (liveChannel == null) {
            return;
        }
        EventBus.getDefault().post(new ListSwitchEvent(from, liveChannel));
    }

    /**
     * Called from loadEpg's fetch callback and from onEpgUpdate. Results are ignored when the
     * panel is hidden, the channel has no id, or its id differs from epgChannel. An empty or null
     * list shows the empty tip. Otherwise the rows are filled, with playback enabled only when the
     * channel has a stream from the configured playback source.
     */
    private void showEpgList(LiveChannel channel, List<LiveEpg> epgs) {
        if (channel == null || TextUtils.isEmpty(channel.getId()) || !epgLayout.isShown()) {
            return;
        }
        if (epgChannel == null || channel.getId().equals(epgChannel.getId())) {
            if (epgs == null || epgs.isEmpty()) {
                progressLayout.setVisibility(View.GONE);
                emptyEpgTip.setVisibility(View.VISIBLE);
            } else {
                boolean playbackEnabled = LiveSourceSorter.hasPrefixSource(channel, channel.getStreams(),
                        ServerConfigManager.getInstance().getPlayBackSource());
                epgAdapter.setData(channel, playbackEnabled, epgs);
                progressLayout.setVisibility(View.GONE);
                epgList.setVisibility(View.VISIBLE);
                int currentPosition = epgAdapter.getCurrentIndex();
                if (!keyNavigatedToEpg) {
                    epgAdapter.updateSelection(epgList, currentPosition, epgList.getSelectedView(), epgList.isFocused());
                }
                // Scrolls the current programme to 220 px from the top so earlier programmes stay
                // visible above it.
                epgList.setSelectionFromTop(currentPosition, 220);
            }
        }
    }

    /**
     * Looks up the event's channel by id and passes its entries to showEpgList, which drops them
     * unless the channel matches epgChannel and the panel is open.
     */
    public void onEpgUpdate(EpgUpdateEvent event) {
        if (!isInitialized()) {
            return;
        }
        ChannelEpgList item = event.getChannelEpgList();
        LiveChannel channel = ChannelManager.getInstance().findChannelById(event.getChannelId());
        if (channel == null) {
            return;
        }
        showEpgList(channel, item == null ? null : item.getList());
    }

    /**
     * When guide data arrives for the listed class and the fragment is visible, guide text is
     * reloaded for the channel rows on screen.
     */
    public void onEpgClazzUpdate(EpgClazzEvent event) {
        if (!isInitialized()) {
            return;
        }
        if (selectedClazz != null && !TextUtils.isEmpty(event.getClazzId()) &&
                event.getClazzId().equals(selectedClazz.getId()) && isVisible()) {
            channelAdapter.loadVisibleEpg(channelList);
        }
    }

    // Class, sub class and channel last selected in the list
    public static class SelectedState {
        /**
         * These fields are static, so there is one copy for the whole process, not one per
         * fragment. showSearchResult, showClazzPosition, onClazzSelected and loadClazzChannels
         * write them, and showSearchResult clears the sub class and channel.
         */
        public static LiveClazz selectedClazz;
        public static LiveClazz selectedSecClazz;
        public static LiveChannel selectedChannel;
    }
}
