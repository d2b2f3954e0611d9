/*
 * Shows a full-screen reminder popup for a booked programme: showBook fills channel, programme
 * name and start time from a BookVod and shows the window, and onClick handles its two buttons.
 * The skip button either posts a BookPlayEvent and reports the check-in when MainActivity is
 * active, or starts the app's activity with the channel id. Both buttons run the optional action
 * listener, and once a booking with a channel is set, any click dismisses the popup.
 */
package com.quavinia.galaxy.popup;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dami.tv.R;
import com.quavinia.base.bean.BookVod;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.bean.LiveEpg;
import com.quavinia.base.event.BookPlayEvent;
import com.quavinia.base.manager.ErrorLogManager;
import com.quavinia.base.manager.UMHelper;
import com.quavinia.base.widget.AutoDismissPopup;
import com.quavinia.galaxy.activity.MainActivity;

import org.greenrobot.eventbus.EventBus;

public class BookTipWindow extends AutoDismissPopup implements View.OnClickListener {

    private TextView channelText, epgText, timeText, skipButton, waitButton, appNameText;


    private BookVod bookVod;

    private OnActionListener actionListener;


    /**
     * Inflates the layout once; the app-name text is the app name resource followed by a fixed
     * suffix.
     */
    public BookTipWindow(ViewGroup anchorView) {
        super(anchorView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View v = LayoutInflater.from(getAnchorContext()).inflate(R.layout.window_book_tip, null);
        setContentView(v);

        channelText = v.findViewById(R.id.tvChannel);
        epgText = v.findViewById(R.id.tvEpg);
        timeText = v.findViewById(R.id.tvTime);
        skipButton = v.findViewById(R.id.btnSkip);
        waitButton = v.findViewById(R.id.btnWait);
        ImageView logoImage = v.findViewById(R.id.ivLogo);
        appNameText = v.findViewById(R.id.tvAppName);
        String appName = getAnchorContext().getResources().getText(R.string.app_name_yihao)+"提醒您";
        appNameText.setText(appName);

    }

    /**
     * Returns without showing if the booking, its channel or its epg is missing. Focus goes to the
     * skip button, and both click listeners are set again on every call.
     */
    public void showBook(BookVod bookVod) {
        if (bookVod == null || bookVod.getLiveChannel() == null || bookVod.getLiveEpg() == null) {
            return;
        }
        LiveChannel liveChannel = bookVod.getLiveChannel();
        LiveEpg epg = bookVod.getLiveEpg();
        String channelName = liveChannel.getNumber() + " " + liveChannel.getName();
        channelText.setText(channelName);
        timeText.setText(epg.getStartTime());
        epgText.setText(epg.getName());
        this.bookVod = bookVod;
        waitButton.clearFocus();
        channelText.setSelected(true);

        skipButton.setFocusable(true);
        skipButton.requestFocus();
        skipButton.setOnClickListener(this);
        waitButton.setOnClickListener(this);
        ErrorLogManager.getInstance().logException("显示预约弹窗");
        super.show();
    }

    /**
     * Logs after the popup is hidden.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        ErrorLogManager.getInstance().logException("隐藏预约弹窗");
    }

    /**
     * Clicks are ignored until a booking with a channel has been shown.
     */
    @Override
    public void onClick(View view) {
        if (bookVod == null || bookVod.getLiveChannel() == null) {
            return;
        }
        if (view == skipButton) {
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context; the
            // channel id travels as the "id" extra.
            if (MainActivity.isActive) {
                EventBus.getDefault().post(new BookPlayEvent(bookVod.getLiveChannel()));
                UMHelper.reportBookCheckIn(bookVod.getLiveChannel().getName(), bookVod.getLiveEpg().getName());
            } else {
                Intent intent = new Intent("com.dami.tv.APP_OPEN");
                intent.setPackage("com.dami.tv");
                intent.putExtra("id", bookVod.getChannelId());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getAnchorContext().startActivity(intent);
            }
            if (actionListener != null) {
                actionListener.run();
            }
        } else if (view == waitButton) {
            if (actionListener != null) {
                actionListener.run();
            }
        }
        dismiss();
    }

    /**
     * Called after either button is pressed, before the popup is dismissed.
     */
    public interface OnActionListener {
        void run();
    }

    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }
}
