/*
 * Drives a TV settings menu overlay with several panels that take turns being visible: the main
 * menu, feedback category and question lists, the feedback result, the source list with its
 * one-time tip image, and the player type list. bindViews finds the views and then calls
 * setupAdapters. setupAdapters wires the adapters and listeners, sets viewCreated and replays
 * loadChannel and the cached source group and index. After that, loadChannel resets the panels to
 * the main menu and shows the fragment. User choices go out through EventBus events and singleton
 * managers. Feedback keeps feedbackType and selectedQuestion in fields so that a retry can resend
 * the same report.
 */
package com.quavinia.galaxy.fragment;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dami.tv.R;
import com.quavinia.base.bean.ExceptionTag;
import com.quavinia.base.bean.FirstSource;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.bean.LiveChannelSource;
import com.quavinia.base.event.CleanCacheEvent;
import com.quavinia.base.event.ModifyFirstSourceEvent;
import com.quavinia.base.event.PlaySourceEvent;
import com.quavinia.base.event.PlayerChangeEvent;
import com.quavinia.base.event.RemoveFavEvent;
import com.quavinia.base.event.ScreenChangeEvent;
import com.quavinia.base.event.SwitchSourceEvent;
import com.quavinia.base.manager.AppConfigManager;
import com.quavinia.base.manager.ChannelManager;
import com.quavinia.base.manager.ExceptionTagProvider;
import com.quavinia.base.manager.ExitDataManager;
import com.quavinia.base.manager.FavoriteManager;
import com.quavinia.base.manager.FirstSourceManager;
import com.quavinia.base.manager.PlayReportManager;
import com.quavinia.base.manager.UMHelper;
import com.quavinia.base.request.RequestCallback;
import com.quavinia.base.util.DataStore;
import com.quavinia.base.util.HWInfoHelper;
import com.quavinia.base.util.ImageLoader;
import com.quavinia.base.widget.TvListView;
import com.quavinia.galaxy.adapter.FeedbackItemAdapter;
import com.quavinia.galaxy.adapter.FeedbackTagAdapter;
import com.quavinia.galaxy.adapter.MenuAdapter;
import com.quavinia.galaxy.adapter.PlayerTypeAdapter;
import com.quavinia.galaxy.adapter.SourceListAdapter;
import com.quavinia.galaxy.request.update.AppUpdateManager;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Serves as its own item-click listener for the main menu, click listener for the back and retry
 * buttons, and shared key and focus listener for several lists and the tip image.
 */
public class MenuFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnKeyListener, View.OnFocusChangeListener {

    private TextView titleText, versionText;
    private TvListView menuList, feedbackList, feedbackQuestionList, sourceList, playerList;
    private View layoutFeedback, layoutMenu, layoutfbResult, layoutBtn, layoutSources,
            layoutUkey, layoutPlayer;
    private TextView tvFBText, tvQRTip, btnBack, btnRetry, tvUkey, tvFBListTitle, tvFbResultTitle;
    private ImageView ivQRImage;
    private ProgressBar progressbar;
    /**
     * Its positions match feedbackList rows. FeedbackTypeSelectListener reads it to fill the
     * question list for the selected category.
     */
    private List<ExceptionTag> exceptionTags;
    private MenuAdapter menuAdapter;
    private FeedbackTagAdapter feedbackAdapter;
    private SourceListAdapter sourceAdapter;
    private PlayerTypeAdapter playerAdapter;
    private FeedbackItemAdapter questionAdapter;
    private ImageView ivBgTip, imgMore;

    /**
     * Set by loadChannel. Used for favorites, first-source pinning and the channel name sent with
     * reports.
     */
    private LiveChannel currentChannel;
    /**
     * Becomes true only at the end of setupAdapters. Until then, loadChannel and setSourceIndex
     * skip every view and adapter access.
     */
    public boolean viewCreated = false;

    /**
     * sourceGroup and sourceIndex are cached so that values passed before the views exist can be
     * applied by setupAdapters.
     */
    private int sourceGroup;
    private int sourceIndex;

    /**
     * Kept in a field so the retry button can resend the last question.
     */
    private String selectedQuestion;
    private int feedbackType; // 0 - 没有 1 - 播放异常 2、3 - 使用异常 4 - 崩溃异常
    /**
     * Types 3 and 4 have no constants and appear as literals in the question click listener and
     * submitFeedback.
     */
    private static final int FB_PLAY_ERROR = 1;
    private static final int FB_USE_ERROR = 2;

    @Override
    public void onClick(View v) {
        if (v == btnBack) {
            hide();
        } else if (v == btnRetry) {
            showSubmitting();
            submitFeedback(feedbackType, selectedQuestion);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Both feedback columns are recolored on focus change, so the highlight shows which column
        // has focus.
        if (feedbackList == v) {
            feedbackAdapter.updateColors(feedbackList, hasFocus);
        }
        if (feedbackQuestionList == v) {
            questionAdapter.updateColors(feedbackQuestionList, hasFocus);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions are MenuAdapter row indices. Row 0 acts only through the menuList key listener
        // (left, right, center), and rows 0, 9 and any others do nothing on click.
        switch (position) {
            case 1: {
                // 收藏
                try {
                    // Removing uses the current channel and posts RemoveFavEvent. Adding stores a
                    // new LiveChannel filled by copy() and posts no event. Both branches refresh
                    // the search list.
                    if (this.menuAdapter.isFavorite()) {
                        FavoriteManager.getInstance().removeFavorite(this.currentChannel);
                        this.menuAdapter.setFavorite(false);
                        ChannelManager.getInstance().refreshSearchList();
                        EventBus.getDefault().post(new RemoveFavEvent(this.currentChannel));
                    } else {
                        LiveChannel channel = new LiveChannel();
                        channel.copy(this.currentChannel);
                        FavoriteManager.getInstance().addFavorite(channel);
                        ChannelManager.getInstance().refreshSearchList();
                        this.menuAdapter.setFavorite(true);
                    }

                    // Runs after the toggle, so the report carries the new favorite state.
                    UMHelper.reportCollection(this.menuAdapter.isFavoriteSet(), this.currentChannel.getName());
                    this.menuAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;

            case 4: {
                // 置顶
                try {
                    // The new value is the inverse of the persisted config value, and it is
                    // written to both the adapter and the config so they stay in step.
                    if (AppConfigManager.getInstance().isTopSwitch()) {
                        this.menuAdapter.setTopSwitch(false);
                        AppConfigManager.getInstance().setTopSwitch(false);
                    } else {
                        this.menuAdapter.setTopSwitch(true);
                        AppConfigManager.getInstance().setTopSwitch(true);
                    }
                    this.menuAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;

            case 2: {
                // 自启
                try {
                    // Same toggle pattern as the top switch. The report is read from the adapter
                    // after the change, so it sends the new value.
                    if (AppConfigManager.getInstance().isAutoStart()) {
                        this.menuAdapter.setAutoStart(false);
                        AppConfigManager.getInstance().setAutoStart(false);
                    } else {
                        this.menuAdapter.setAutoStart(true);
                        AppConfigManager.getInstance().setAutoStart(true);
                    }

                    this.menuAdapter.notifyDataSetChanged();

                    UMHelper.reportBootStart(this.menuAdapter.isAutoStart());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;

            case 3: {
                // 问题反馈
                try {
                    // Hides the title, the menu and the result panel, then focuses the category
                    // list at row 0. Its selection listener fills the question list.
                    titleText.setVisibility(View.GONE);
                    layoutMenu.setVisibility(View.GONE);
                    layoutfbResult.setVisibility(View.GONE);
                    layoutFeedback.setVisibility(View.VISIBLE);
                    feedbackQuestionList.setVisibility(View.VISIBLE);
                    tvFBListTitle.setText("问题反馈");
                    menuList.clearFocus();
                    feedbackList.setSelectionFromTop(0, 0);
                    feedbackList.requestFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;

            case 5: {
                try {
                    showPlayerPanel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;

            case 6: {
                try {
                    // The config advances to the next screen type, the menu row is redrawn, and
                    // ScreenChangeEvent lets listeners apply the new type.
                    AppConfigManager.getInstance().nextScreenType();
                    this.menuAdapter.notifyDataSetChanged();
                    EventBus.getDefault().post(new ScreenChangeEvent());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;

            case 7: {
                try {
                    // The menu hides before CleanCacheEvent is posted.
                    UMHelper.reportClearCache();
                    hide();
                    EventBus.getDefault().post(new CleanCacheEvent());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;

            case 8: {
                try {
                    UMHelper.reportCheckUpdate();
                    // Update state 1 marks a check in progress. On success the state goes back to
                    // 0 and the menu hides, so no redraw is needed. On failure it becomes 2 and
                    // the row is redrawn.
                    this.menuAdapter.setUpdateState(1);
                    this.menuAdapter.notifyDataSetChanged();
                    AppUpdateManager.getInstance().checkUpdateWithProgress(new AppUpdateManager.UpdateListener() {
                        @Override
                        public void onSuccess() {
                            menuAdapter.setUpdateState(0);
                            hide();
                        }

                        @Override
                        public void onFailure() {
                            menuAdapter.setUpdateState(2);
                            menuAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;

            case 0:
            case 9:
            default: {

            }
            break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // One listener serves sourceList, ivBgTip, feedbackList and feedbackQuestionList, told
        // apart by the view identity.
        if (v == sourceList) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Right on a source pins it as the channel's first source. If source A is pinned
                // and the selected row is B, B replaces A, a toast shows and the key is consumed.
                // If the selected row is A itself, the pin is removed, with no toast, and the key
                // is not consumed.
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    FirstSource firstSource = sourceAdapter.getFirstSource();
                    if (firstSource != null && !TextUtils.isEmpty(firstSource.getSourceUrl())) {
                        LiveChannelSource item = sourceAdapter.getSource(sourceList.getSelectedItemPosition());
                        if (item != null &&
                                !TextUtils.isEmpty(firstSource.getSourceUrl()) &&
                                !firstSource.getSourceUrl().equals(item.getUrl())) {
                            FirstSourceManager.getInstance().updateSource(sourceAdapter.getSourceNumber(sourceList.getSelectedItemPosition()), currentChannel, item);
                            EventBus.getDefault().post(new ModifyFirstSourceEvent());
                            Toast.makeText(getActivity(), "优先成功，已优先到第一位", Toast.LENGTH_SHORT).show();
                            return true;
                        } else {
                            // Reached when the selected row's URL equals the pinned URL, or when
                            // there is no item. Only a non-null item clears the pin.
                            if (item != null) {
                                FirstSourceManager.getInstance().removeSource(currentChannel, item.getUrl());
                                EventBus.getDefault().post(new ModifyFirstSourceEvent());
                            }
                        }
                    } else {
                        // Reached when nothing is pinned, or the pinned entry has an empty URL.
                        // The selected source is pinned directly.
                        LiveChannelSource item = sourceAdapter.getSource(sourceList.getSelectedItemPosition());
                        if (item != null) {
                            FirstSourceManager.getInstance().updateSource(sourceAdapter.getSourceNumber(sourceList.getSelectedItemPosition()), currentChannel, item);
                            EventBus.getDefault().post(new ModifyFirstSourceEvent());
                            Toast.makeText(getActivity(), "优先成功，已优先到第一位", Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    }
                }
            }
        } else if (v == ivBgTip) {
            // Any key down dismisses the tip and returns focus to the source list. The key is
            // consumed so it does not also act on the list.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                ivBgTip.setImageBitmap(null);
                ivBgTip.clearFocus();
                ivBgTip.setVisibility(View.GONE);
                sourceList.requestFocus();
                return true;
            }
        } else if (v == feedbackList) {
            // Right moves from the category column to the question column, and left moves back.
            // Only key-down events are handled.
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
                feedbackQuestionList.requestFocus();
                feedbackQuestionList.getSelectedView();
                return true;
            }
        } else if (v == feedbackQuestionList) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == KeyEvent.ACTION_DOWN) {
                feedbackList.requestFocus();
                return true;
            }
        }

        return false;
    }

    /**
     * Shows the result panel with the QR image, the back and retry buttons and the status code.
     * The code is the request's errCode, or -1 when the response was not "1". Retry gets focus so
     * that OK resends at once.
     */
    private void showSubmitFailed(int status) {
        feedbackQuestionList.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        layoutFeedback.setVisibility(View.GONE);
        layoutMenu.setVisibility(View.GONE);
        tvFBText.setVisibility(View.VISIBLE);
        tvQRTip.setVisibility(View.VISIBLE);
        ivQRImage.setVisibility(View.VISIBLE);
        layoutBtn.setVisibility(View.VISIBLE);
        progressbar.setVisibility(View.GONE);
        layoutSources.setVisibility(View.GONE);
        ivBgTip.setVisibility(View.GONE);
        tvFbResultTitle.setText("反馈失败");
        tvFBText.setText("由于网络或者其他原因，您的问题提交失败, 状态码:" + status);
        btnBack.clearFocus();
        btnRetry.setFocusable(true);
        btnRetry.requestFocus();
        layoutfbResult.setVisibility(View.VISIBLE);
        layoutUkey.setVisibility(View.VISIBLE);
    }

    /**
     * Runs from bindViews once every view field is bound. viewCreated is set before
     * loadChannel(currentChannel) so that call takes the full view path instead of returning
     * early.
     */
    private void setupAdapters() {
        versionText.setText("版本: " + HWInfoHelper.getInstance().getAppKey());
        menuAdapter = new MenuAdapter();
        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(this);
        menuList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The more-arrow is hidden on the last row because nothing lies below it.
                if (position == menuAdapter.getCount() - 1) {
                    imgMore.setVisibility(View.INVISIBLE);
                } else {
                    imgMore.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        menuList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only row 0 reacts to keys here, and key-up events are ignored. Left posts
                // SwitchSourceEvent(5), right posts SwitchSourceEvent(6), and center or enter
                // opens the source panel.
                if (menuList.getSelectedItemPosition() != 0) {
                    return false;
                }

                if (event.getAction() == KeyEvent.ACTION_UP) {
                    return false;
                }

                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    EventBus.getDefault().post(new SwitchSourceEvent(5));
                    UMHelper.reportChooseSource(currentChannel != null ? currentChannel.getName() : "", menuAdapter.getSourceCount());
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    EventBus.getDefault().post(new SwitchSourceEvent(6));
                    UMHelper.reportChooseSource(currentChannel != null ? currentChannel.getName() : "", menuAdapter.getSourceCount());
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER) {
                    showSourcePanel();
                    return true;
                }

                return false;
            }
        });

        feedbackAdapter = new FeedbackTagAdapter();
        feedbackList.setAdapter(feedbackAdapter);
        // The tag list is loaded once. Its order decides the tagIdx values that
        // FeedbackQuestionClickListener maps to feedback types.
        this.exceptionTags = ExceptionTagProvider.getExceptionTags();
        feedbackAdapter.setData(exceptionTags);
        feedbackList.setOnItemSelectedListener(new FeedbackTypeSelectListener());
        feedbackList.setOnKeyListener(this);
        feedbackList.setOnFocusChangeListener(this);

        questionAdapter = new FeedbackItemAdapter();
        feedbackQuestionList.setAdapter(questionAdapter);
        feedbackQuestionList.setOnKeyListener(this);
        feedbackQuestionList.setOnFocusChangeListener(this);
        feedbackQuestionList.setOnItemClickListener(new FeedbackQuestionClickListener());
        feedbackQuestionList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        sourceAdapter = new SourceListAdapter();
        sourceList.setAdapter(sourceAdapter);
        sourceList.setOnItemClickListener(new SourcePlayClickListener());
        sourceList.setOnKeyListener(this);
        sourceList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.i("test_foucus", "SourceItemSelect");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        btnBack.setOnClickListener(this);
        btnRetry.setOnClickListener(this);
        ivBgTip.setOnKeyListener(this);

        playerAdapter = new PlayerTypeAdapter();
        playerList.setAdapter(playerAdapter);
        playerList.setOnItemClickListener(new PlayerSwitchClickListener());
        playerList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        viewCreated = true;
        loadChannel(currentChannel);

        // Uses the cached sourceGroup and sourceIndex, which setSourceIndex may have stored before
        // the views existed.
        sourceAdapter.setSources(ChannelManager.getInstance().getChannelSources(), sourceGroup);
        menuAdapter.setSourceInfo(sourceGroup, sourceIndex);
    }

    /**
     * The result panel shows only the title and the progress bar while the request is in flight.
     */
    private void showSubmitting() {
        feedbackQuestionList.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        layoutFeedback.setVisibility(View.GONE);
        layoutMenu.setVisibility(View.GONE);
        tvFBText.setVisibility(View.GONE);
        tvQRTip.setVisibility(View.GONE);
        ivQRImage.setVisibility(View.GONE);
        layoutBtn.setVisibility(View.GONE);
        ivBgTip.setVisibility(View.GONE);
        progressbar.setVisibility(View.VISIBLE);
        layoutfbResult.setVisibility(View.VISIBLE);
        layoutUkey.setVisibility(View.VISIBLE);
        layoutSources.setVisibility(View.GONE);
        tvFbResultTitle.setText("反馈中...");
    }

    /**
     * Shows the success text with the device's service code. The buttons stay hidden, so retry is
     * not offered.
     */
    private void showSubmitSuccess() {
        feedbackQuestionList.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        layoutFeedback.setVisibility(View.GONE);
        layoutMenu.setVisibility(View.GONE);
        tvFBText.setVisibility(View.VISIBLE);
        tvQRTip.setVisibility(View.VISIBLE);
        ivQRImage.setVisibility(View.VISIBLE);
        layoutBtn.setVisibility(View.GONE);
        progressbar.setVisibility(View.GONE);
        layoutSources.setVisibility(View.GONE);
        ivBgTip.setVisibility(View.GONE);
        tvFbResultTitle.setText("反馈成功");
        String key = HWInfoHelper.getInstance().getOrCreateId();
        SpannableString fbKey = new SpannableString("感谢您的反馈，您的服务码为:" + key + "把服务码交给客服即可");
        // The fixed prefix before the key is 14 characters long, so the span starts at 14 and ends
        // at the prefix length plus the key length. For example, a 6-character key colors
        // characters 14 to 20.
        fbKey.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(),
                R.color.color_main_yellow)), 14, ("感谢您的反馈，您的服务码为:" + key).length()
                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvFBText.setText(fbKey);
        layoutfbResult.setVisibility(View.VISIBLE);

        layoutUkey.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves the ukey line visible, shows the player list and focuses its first row.
     */
    private void showPlayerPanel() {
        feedbackQuestionList.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        layoutMenu.setVisibility(View.GONE);
        layoutMenu.setVisibility(View.GONE);
        layoutFeedback.setVisibility(View.GONE);
        layoutfbResult.setVisibility(View.GONE);
        layoutUkey.setVisibility(View.VISIBLE);
        layoutPlayer.setVisibility(View.VISIBLE);
        playerList.setFocusable(true);
        playerList.setSelectionFromTop(0, 0);
        playerList.requestFocus();
    }

    /**
     * The pinned source is looked up before the panel shows so the adapter can mark it. The list
     * is focused at row 0.
     */
    private void showSourcePanel() {
        feedbackQuestionList.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        layoutMenu.setVisibility(View.GONE);
        layoutFeedback.setVisibility(View.GONE);
        layoutfbResult.setVisibility(View.GONE);
        layoutUkey.setVisibility(View.GONE);
        sourceAdapter.setFirstSource(FirstSourceManager.getInstance().findSource(currentChannel));
        layoutSources.setVisibility(View.VISIBLE);
        menuList.clearFocus();
        feedbackList.clearFocus();
        sourceList.requestFocus();
        sourceList.setSelectionFromTop(0, 0);
        sourceList.getSelectedView();
        // The pref flag is cleared as soon as the tip is shown, so it appears only once. While it
        // shows it holds focus, and onKey or hide() dismisses it.
        boolean showSourcesTip = (boolean) DataStore.getPref("first_sour_tip", true);
        if (showSourcesTip) {
            DataStore.putPref("first_sour_tip", false);
            sourceList.clearFocus();
            ivBgTip.setImageResource(R.drawable.bg_sourcelist_tip);
            ivBgTip.setVisibility(View.VISIBLE);
            ivBgTip.setFocusable(true);
            ivBgTip.requestFocus();
        }
    }

    @Override
    public void hide() {
        // While the tip is up, hide() only removes the tip and refocuses the source list.
        // Otherwise the base class hides the fragment.
        if (ivBgTip.isShown() || ivBgTip.getVisibility() == View.VISIBLE) {
            ivBgTip.setImageBitmap(null);
            ivBgTip.setVisibility(View.GONE);
            ivBgTip.clearFocus();
            sourceList.requestFocus();
        } else {
            super.hide();
        }
    }

    /**
     * Stores the container id and host activity for the BaseFragment show and hide logic.
     */
    public static MenuFragment newInstance(Activity activity, int containerId) {
        MenuFragment fragment = new MenuFragment();
        fragment.setContainerId(containerId);
        fragment.setHostActivity(activity);
        return fragment;
    }

    @Override
    public void bindViews(View view) {
        titleText = (TextView) view.findViewById(R.id.tvTitle);
        versionText = (TextView) view.findViewById(R.id.tvVersion);
        menuList = (TvListView) view.findViewById(R.id.lvMenu);
        feedbackList = (TvListView) view.findViewById(R.id.lvFeedback);
        layoutMenu = view.findViewById(R.id.layoutMenu);
        layoutFeedback = view.findViewById(R.id.layoutFeedback);
        layoutfbResult = view.findViewById(R.id.layoutfbResult);
        tvFBText = (TextView) view.findViewById(R.id.tvFBText);
        layoutBtn = view.findViewById(R.id.layoutBtn);
        tvFBText = (TextView) view.findViewById(R.id.tvFBText);
        tvQRTip = (TextView) view.findViewById(R.id.tvQRTip);
        ivQRImage = (ImageView) view.findViewById(R.id.ivQRImage);
        progressbar = (ProgressBar) view.findViewById(R.id.progressbar);
        btnBack = (TextView) view.findViewById(R.id.btnBack);
        btnRetry = (TextView) view.findViewById(R.id.btnRetry);
        layoutSources = view.findViewById(R.id.layoutSources);
        sourceList = (TvListView) view.findViewById(R.id.lvSources);
        layoutUkey = view.findViewById(R.id.layoutUkey);
        ivBgTip = (ImageView) view.findViewById(R.id.ivBgTip);
        tvUkey = (TextView) view.findViewById(R.id.tvUkey);
        tvFBListTitle = (TextView) view.findViewById(R.id.tvFBListTitle);
        tvFbResultTitle = (TextView) view.findViewById(R.id.tvFBResultTitle);
        layoutPlayer = view.findViewById(R.id.layoutPlayer);
        playerList = (TvListView) view.findViewById(R.id.lvPlayer);
        imgMore = (ImageView) view.findViewById(R.id.ivMore);
        feedbackQuestionList = (TvListView) view.findViewById(R.id.lvFeedbackQue);
        setupAdapters();
    }

    public void loadChannel(LiveChannel channel) {
        // A null channel is ignored and leaves the previous state in place. Any channel resets
        // feedbackType to 0.
        if (channel == null) {
            return;
        }

        feedbackType = 0;
        currentChannel = channel;

        // Before the views exist, the method only records the channel and shows the fragment.
        // setupAdapters later calls loadChannel again with the stored channel.
        if (!viewCreated) {
            super.show();
            return;
        }

        // Resets every sub-panel so the menu always reopens on the main list, whatever panel was
        // left open.
        feedbackQuestionList.setVisibility(View.GONE);
        layoutFeedback.setVisibility(View.GONE);
        layoutfbResult.setVisibility(View.GONE);
        layoutSources.setVisibility(View.GONE);
        ivBgTip.setVisibility(View.GONE);
        layoutPlayer.setVisibility(View.GONE);
        layoutMenu.setVisibility(View.VISIBLE);
        layoutUkey.setVisibility(View.VISIBLE);
        tvUkey.setText("ukey:" + HWInfoHelper.getInstance().getDeviceId());
        // The toggle states are reread from the managers each time, so the rows match persisted
        // values rather than stale adapter state.
        this.menuAdapter.setFavorite(FavoriteManager.getInstance().isFavorite(channel));
        this.menuAdapter.setAutoStart(AppConfigManager.getInstance().isAutoStart());
        this.menuAdapter.setTopSwitch(AppConfigManager.getInstance().isTopSwitch());
        this.menuAdapter.setUpdateState(0);
        this.menuAdapter.notifyDataSetChanged();
        titleText.setText("设置");
        titleText.setVisibility(View.VISIBLE);
        super.show();
        menuList.setSelectionFromTop(0, 0);
        UMHelper.reportClickMenu();

        String qrUrl = ExitDataManager.getInstance().getQrUrl();
        if (!TextUtils.isEmpty(qrUrl)) {
            // A non-empty QR URL is loaded resized to 346 by 346. Otherwise a bundled drawable is
            // used.
            ImageLoader.getInstance().loadResized(this.ivQRImage, qrUrl, 346, 346);
        } else {
            this.ivQRImage.setImageResource(R.drawable.ic_qq);
        }

        // Posted so that the scroll offset and focus request run after the list has laid out its
        // rows.
        menuList.post(new Runnable() {
            @Override
            public void run() {
                menuList.scrollTo(0, -20);
                menuList.setFocusable(true);
                menuList.requestFocus();
            }
        });
    }

    /**
     * Uses the adapters directly, so it must run after bindViews. The pinned source is set before
     * the new list so the adapter can mark it, and the list resets to row 0.
     */
    public void setSources(List<LiveChannelSource> sources, int group, int index) {
        menuAdapter.setSourceInfo(group, index);
        sourceAdapter.setFirstSource(FirstSourceManager.getInstance().findSource(currentChannel));
        sourceAdapter.setSources(sources, group);
        sourceList.setSelectionFromTop(0, 0);
    }

    /**
     * Posts only the clicked row position in PlaySourceEvent. The receiver maps it to a source.
     */
    private class SourcePlayClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            EventBus.getDefault().post(new PlaySourceEvent(position));
        }
    }

    /**
     * The clicked row position is stored as the decode mode, the list refreshes, and
     * PlayerChangeEvent is posted.
     */
    private class PlayerSwitchClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                AppConfigManager.getInstance().setDecodeMode(position);
                playerAdapter.refresh();

                EventBus.getDefault().post(new PlayerChangeEvent());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The type comes from the category row: row 0 gives 1, row 1 gives 2 for questions 0 to 4 and
     * 3 from question 5 on, and row 2 gives 4. Other rows send nothing. For example, category 1
     * with question 6 gives type 3.
     */
    private class FeedbackQuestionClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int tagIdx = feedbackList.getSelectedItemPosition();
            if (tagIdx == 0) {
                // 播放异常
                feedbackType = FB_PLAY_ERROR;
                selectedQuestion = questionAdapter.getItemName(position);
                showSubmitting();
                submitFeedback(feedbackType, selectedQuestion);
                UMHelper.reportQuestionPost("播放异常", selectedQuestion);
            } else if (tagIdx == 1) {
                if (position < 5) {
                    // 使用异常
                    feedbackType = FB_USE_ERROR;
                    selectedQuestion = questionAdapter.getItemName(position);
                    showSubmitting();
                    submitFeedback(feedbackType, selectedQuestion);
                    UMHelper.reportQuestionPost("使用异常", selectedQuestion);
                } else {
                    feedbackType = 3;
                    selectedQuestion = questionAdapter.getItemName(position);
                    showSubmitting();
                    submitFeedback(feedbackType, selectedQuestion);
                    UMHelper.reportQuestionPost("使用异常", selectedQuestion);
                }

            } else if (tagIdx == 2) {
                // 崩溃异常
                feedbackType = 4;
                selectedQuestion = questionAdapter.getItemName(position);
                showSubmitting();
                submitFeedback(feedbackType, selectedQuestion);
                UMHelper.reportQuestionPost("崩溃异常", selectedQuestion);
            }

        }
    }

    /**
     * The bounds check skips a selected position that has no matching tag. The question list is
     * refilled and reset to its top row.
     */
    private class FeedbackTypeSelectListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (exceptionTags != null && exceptionTags.size() > position) {
                ExceptionTag tag = exceptionTags.get(position);
                questionAdapter.setData(tag.getList());
                feedbackQuestionList.setSelectionFromTop(0, 0);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Type 1 goes to uploadReport with the channel name, or "" when there is no channel. Types 2,
     * 3 and 4 go to uploadLog as type minus one, so 2, 3 and 4 become 1, 2 and 3. Any other type
     * sends no request.
     */
    private void submitFeedback(int feedbackType, String desc) {
        if (feedbackType == FB_PLAY_ERROR) {
            PlayReportManager.getInstance().uploadReport(desc, currentChannel != null ? currentChannel.getName() : "", new RequestCallback() {
                @Override
                public void onError(int errCode, String errMsg) {
                    // Errors show the failure panel with the error code even if the user has left
                    // the result panel.
                    showSubmitFailed(errCode);
                }

                @Override
                public void onSuccess(Object response) {
                    // A success arriving after the result panel is gone is dropped. Only the
                    // response "1" counts as success, and it resets feedbackType to 0.
                    if (!layoutfbResult.isShown()) {
                        return;
                    }
                    if ("1".equals(response)) {
                        MenuFragment.this.feedbackType = 0;
                        showSubmitSuccess();
                    } else {
                        showSubmitFailed(-1);
                    }
                }
            });
        } else if (feedbackType == FB_USE_ERROR || feedbackType == 3 || feedbackType == 4) {
            int type = feedbackType - 1;
            PlayReportManager.getInstance().uploadLog(desc, type, new RequestCallback() {
                @Override
                public void onError(int errCode, String errMsg) {
                    showSubmitFailed(errCode);
                }

                @Override
                public void onSuccess(Object response) {
                    // Same visibility guard and "1" check as the play report callback.
                    if (!layoutfbResult.isShown()) {
                        return;
                    }
                    if ("1".equals(response)) {
                        MenuFragment.this.feedbackType = 0;
                        showSubmitSuccess();
                    } else {
                        showSubmitFailed(-1);
                    }
                }
            });
        }
    }

    /**
     * Always caches the values. When the views already exist, they are applied at once with the
     * channel sources from ChannelManager.
     */
    public void setSourceIndex(int sourceGroup, int sourceIndex) {
        this.sourceGroup = sourceGroup;
        this.sourceIndex = sourceIndex;
        if (!viewCreated) {
            return;
        }
        sourceAdapter.setSources(ChannelManager.getInstance().getChannelSources(), sourceGroup);
        menuAdapter.setSourceInfo(sourceGroup, sourceIndex);
    }

    @Override
    public String getFragmentTag() {
        return "menu";
    }

    @Override
    public int getLayoutId() {
        return R.layout.window_menu;
    }
}
