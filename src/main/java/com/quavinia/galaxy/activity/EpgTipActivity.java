/*
 * Shows one programme recommendation taken from a static field that start fills: a poster, title,
 * channel, time range and two buttons. start stores the tip and launches the activity in a new
 * task. onCreate and onNewIntent both bind whatever tip is stored at that moment and finish at
 * once if there is none. The skip button opens MainActivity on the tip's channel and the cancel
 * button only closes. onStart, skip and cancel each report the tip through UMHelper. Because the
 * tip is static, a later start call changes what a running instance shows at its next bind.
 */
package com.quavinia.galaxy.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dami.tv.R;
import com.quavinia.base.bean.EpgTip;
import com.quavinia.base.manager.UMHelper;
import com.quavinia.base.util.ImageLoader;

public class EpgTipActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set by start and never cleared in this class, so it still holds the last tip after the
     * activity finishes.
     */
    private static EpgTip pendingTip;
    private ImageView posterView;
    private TextView titleView;
    private TextView channelView;
    private TextView timeView;
    private TextView skipButton;
    private TextView cancelButton;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context launch this activity. A launch failure is
     * printed and swallowed, and pendingTip stays set.
     */
    public static void start(Context context, EpgTip tip) {
        try {
            pendingTip = tip;
            Intent intent = new Intent(context, EpgTipActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called from onCreate after the views are looked up and again from onNewIntent. Focus goes to
     * the skip button so it is selected first.
     */
    private void bindTip() {
        if (pendingTip == null) {
            finish();
            return;
        }
        ImageLoader.getInstance().load(posterView, pendingTip.getLink());
        titleView.setText(pendingTip.getContent());
        channelView.setText(pendingTip.getChannelName());
        // For a start of 20:00 and an end of 21:00 this shows "20:00 - 21:00". The same joined
        // string is sent in every report.
        timeView.setText(pendingTip.getStartTime() + " - " + pendingTip.getEndTime());
        skipButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        skipButton.requestFocus();
    }

    @Override
    public void onClick(View view) {
        try {
            // Views are matched by identity, so clicks on any other view do nothing. Both buttons
            // finish the activity even when pendingTip is null.
            if (view == skipButton) {

                if (pendingTip != null) {
                    MainActivity.start(this, pendingTip.getChannelId());
                    UMHelper.reportOpenItemRecommend(pendingTip.getContent(), pendingTip.getChannelName(), pendingTip.getStartTime() + " - " + pendingTip.getEndTime());
                }
                finish();

            } else if (view == cancelButton) {
                if (pendingTip != null) {
                    UMHelper.reportExitItemRecommend(pendingTip.getContent(), pendingTip.getChannelName(), pendingTip.getStartTime() + " - " + pendingTip.getEndTime());
                }
                finish();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_epg_tip);
        findViewById(R.id.layoutTip);
        posterView = (ImageView) findViewById(R.id.ivPoster);
        titleView = (TextView) findViewById(R.id.tvTitle);
        channelView = (TextView) findViewById(R.id.tvChannel);
        timeView = (TextView) findViewById(R.id.tvTime);
        skipButton = (TextView) findViewById(R.id.btnSkip);
        cancelButton = (TextView) findViewById(R.id.btnCancle);
        bindTip();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        bindTip();
    }

    @Override
    protected void onStart() {
        // Reports before calling super, so the showing is reported on every start, including a
        // return from the background.
        if (pendingTip != null) {
            UMHelper.reportShowItemRecommend(pendingTip.getContent(), pendingTip.getChannelName(), pendingTip.getStartTime() + " - " + pendingTip.getEndTime());
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
