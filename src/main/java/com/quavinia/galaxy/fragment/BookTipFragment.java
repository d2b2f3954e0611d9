/*
 * Shows a booking reminder for one BookVod: channel number and name, programme name, start time
 * and two buttons. On the first call, showBook only stores the booking and shows the fragment.
 * bindViews then finds the views, marks the fragment initialized and calls showBook again to fill
 * them. The skip button switches to the channel through EventBus when MainActivity is active, and
 * otherwise launches the app with the channel id. Both buttons run the callback and hide the
 * fragment, and the up and down keys move focus between them.
 */
package com.quavinia.galaxy.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dami.tv.R;
import com.quavinia.base.bean.BookVod;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.bean.LiveEpg;
import com.quavinia.base.event.BookPlayEvent;
import com.quavinia.base.manager.ErrorLogManager;
import com.quavinia.base.manager.UMHelper;
import com.quavinia.galaxy.activity.MainActivity;

import org.greenrobot.eventbus.EventBus;

public class BookTipFragment extends BaseFragment implements View.OnClickListener, View.OnKeyListener {
    private TextView channelView;
    private TextView epgView;
    private TextView timeView;
    private TextView skipButton;
    private TextView waitButton;
    private ImageView logoView;
    private TextView appNameView;

    /**
     * The booking last passed to showBook. onClick reads it, so after a newer showBook a click
     * acts on the newer booking.
     */
    private BookVod bookVod;

    /**
     * While null, clicks skip the callback step and only hide.
     */
    private Callback callback;

    public static BookTipFragment newInstance(Activity activity, int containerId) {
        BookTipFragment fragment = new BookTipFragment();
        fragment.setContainerId(containerId);
        fragment.setHostActivity(activity);
        return fragment;
    }

    public interface Callback {
        void run();
    }

    @Override
    public void hide() {
        ErrorLogManager.getInstance().logException("隐藏预约弹窗");
        super.hide();
    }

    @Override
    public void onClick(View v) {
        // A click with no booking or no channel returns before hide, so the fragment stays
        // visible. showBook stores only bookings that have an EPG entry, so the getLiveEpg call
        // below gets a non-null value.
        if (bookVod == null || bookVod.getLiveChannel() == null) return;
        if (v == skipButton) {
            // When MainActivity is active, the event lets it switch channels in place. Otherwise
            // an explicit intent to the app package opens it with the channel id in the "id"
            // extra.
            if (MainActivity.isActive) {
                EventBus.getDefault().post(new BookPlayEvent(bookVod.getLiveChannel()));
                UMHelper.reportBookCheckIn(bookVod.getLiveChannel().getName(), bookVod.getLiveEpg().getName());
            } else {
                Intent intent = new Intent("com.dami.tv.APP_OPEN");
                intent.setPackage("com.dami.tv");
                intent.putExtra("id", bookVod.getChannelId());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);

            }
            if (callback != null) {
                callback.run();
            }
        } else if (v == waitButton) {
            if (callback != null) {
                callback.run();
            }
        }
        hide();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Handles only key-down events, so the matching key-up is not taken as a second move.
        // Returning false leaves every other key to the default handling.
        if (v == skipButton && KeyEvent.KEYCODE_DPAD_DOWN == keyCode
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            waitButton.requestFocus();
            return true;
        }
        if (v == waitButton && KeyEvent.KEYCODE_DPAD_UP == keyCode
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            skipButton.requestFocus();
            return true;
        }
        return false;
    }


    @Override
    public String getFragmentTag() {
        return "BookTipFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.window_book_tip;
    }


    @Override
    public void bindViews(View view) {
        channelView = (TextView) view.findViewById(R.id.tvChannel);
        epgView = (TextView) view.findViewById(R.id.tvEpg);
        timeView = (TextView) view.findViewById(R.id.tvTime);
        skipButton = (TextView) view.findViewById(R.id.btnSkip);
        waitButton = (TextView) view.findViewById(R.id.btnWait);
        logoView = (ImageView) view.findViewById(R.id.ivLogo);
        appNameView = (TextView) view.findViewById(R.id.tvAppName);
        logoView.setImageResource(R.drawable.ic_logo_yihao);
        // The app-name label is the string resource with a fixed suffix added.
        appNameView.setText(getActivity().getResources().getText(R.string.app_name_yihao) + "提醒您");
        // Must be set before showBook so that showBook binds the views instead of only calling
        // show again.
        setInitialized(true);
        showBook(bookVod);
    }


    public void showBook(BookVod bookVod) {
        // Bookings without a channel or an EPG entry are ignored. Before the views exist, the
        // booking is stored and show adds the fragment, and bindViews later calls showBook again
        // with it.
        if (bookVod == null || bookVod.getLiveChannel() == null
                || bookVod.getLiveEpg() == null) return;
        if (!isInitialized()) {
            this.bookVod = bookVod;
            super.show();
            return;
        }
        LiveChannel channel = bookVod.getLiveChannel();
        LiveEpg liveEpg = bookVod.getLiveEpg();
        // For channel number 5 and name News this gives "5 News".
        String channelTitle = channel.getNumber() + " " + channel.getName();
        channelView.setText(channelTitle);
        timeView.setText(liveEpg.getStartTime());
        epgView.setText(liveEpg.getName());
        this.bookVod = bookVod;
        waitButton.clearFocus();
        channelView.setSelected(true);
        skipButton.setFocusable(true);
        skipButton.requestFocus();
        // Listeners are set again on each call, replacing the earlier ones instead of adding more.
        skipButton.setOnClickListener(this);
        waitButton.setOnClickListener(this);
        skipButton.setOnKeyListener(this);
        waitButton.setOnKeyListener(this);
        ErrorLogManager.getInstance().logException("显示预约弹窗");
        super.show();
    }


}
