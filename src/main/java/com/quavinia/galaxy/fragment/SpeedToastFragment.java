/*
 * Shows a short text toast that animates in, stays for a fixed time, animates out and then removes
 * itself. setMessage keeps the text; before the views are bound, it only triggers the base show.
 * bindViews loads both animations, marks the fragment initialized and replays the stored message.
 * When the in animation ends, the out animation is scheduled, and when that ends the fragment is
 * hidden and removed.
 */
package com.quavinia.galaxy.fragment;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.dami.tv.R;

public class SpeedToastFragment extends BaseFragment
{
    /**
     * Delay in milliseconds between the end of the in animation and the start of the out
     * animation: 5 * 1000 = 5000, so five seconds.
     */
    private long displayDuration = 5 * 1000;

    private TextView tipText;
    private String message;
    private Animation showAnimation;
    private Animation hideAnimation;



    private void scheduleHide()
    {
        try {
            // Posting on the text view starts the out animation after the delay, on the thread
            // that handles that view's messages.
            tipText.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    tipText.startAnimation(hideAnimation);
                }
            }, displayDuration);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static SpeedToastFragment create(Activity activity, int id)
    {
        SpeedToastFragment tipFragment = new SpeedToastFragment();
        tipFragment.setContainerId(id);
        tipFragment.setHostActivity(activity);
        return tipFragment;
    }

    @Override
    public void bindViews(View rootView)
    {
        tipText = (TextView) rootView.findViewById(R.id.tvTip);
        showAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_toast_in);
        showAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                scheduleHide();
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        hideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_toast_out);
        hideAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Hiding and removing wait until the out animation has ended, so the text stays
                // visible while that animation plays.
                hide();
                remove();
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });

        setInitialized(true);
        // Replays the message stored by an earlier setMessage call. The fragment is now
        // initialized, so this sets the text and starts the in animation.
        setMessage(message);
    }

    /**
     * Stores the message first so bindViews can replay it. Before initialization only the base
     * show runs, and that leads to bindViews.
     */
    public void setMessage(String message)
    {
        try {
            this.message = message;
            if (!isInitialized()) {
                super.show();
                return;
            }

            tipText.setText(message);
            tipText.startAnimation(showAnimation);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public String getFragmentTag()
    {
        return "SpeedToastFragment";
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.toast_speed;
    }
}
