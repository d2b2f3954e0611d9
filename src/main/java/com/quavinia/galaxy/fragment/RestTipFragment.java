/*
 * Shows a rest reminder whose one button dismisses it. Showing it stops RestReminder requests and
 * logs the event. Pressing ENTER or center on the button, or clicking it, resets activity, pauses
 * requests and posts a PlayerChangeEvent on the default EventBus. The public static restTipShown
 * flag is state shared with other code, and the key path clears it.
 */
package com.quavinia.galaxy.fragment;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dami.tv.R;
import com.quavinia.base.event.PlayerChangeEvent;
import com.quavinia.base.manager.ErrorLogManager;
import com.quavinia.galaxy.hepler.RestReminder;

import org.greenrobot.eventbus.EventBus;

public class RestTipFragment extends BaseFragment implements View.OnClickListener
{
    /**
     * The flag is static, so it is shared by all instances. This class only sets it to false, when
     * the tip is dismissed by a key.
     */
    public static boolean restTipShown = false;
    private TextView sureButton;

    public static RestTipFragment create(Activity activity, int id)
    {
        RestTipFragment tipFragment = new RestTipFragment();
        tipFragment.setContainerId(id);
        tipFragment.setHostActivity(activity);
        return tipFragment;
    }

    @Override
    public void hide()
    {
        try {
            if (!isVisible()) {
                return;
            }

            sureButton.clearFocus();

            super.hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void show()
    {
        // Before bindViews the button is null, so only the base show runs. bindViews then marks
        // the fragment initialized and calls show again for the real work.
        if (!isInitialized()) {
            super.show();
            return;
        }
        try {
            sureButton.requestFocus();
            RestReminder.getInstance().stopRequests();
            ErrorLogManager.getInstance().logException("显示休息提示界面");

            // A new key listener replaces the previous one on each show. It returns true for every
            // key, BACK and ESCAPE included, so no key goes on to other handlers while the button
            // has focus. Only an ENTER or center down press dismisses the tip.
            sureButton.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_ESCAPE && event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                            Log.i("test_click","111111111111111111");
                            hide();
                            restTipShown = false;
                            RestReminder.getInstance().resetActivity();
                            RestReminder.getInstance().pauseRequests();
                            EventBus.getDefault().post(new PlayerChangeEvent());
                        }
                    }
                    return true;
                }
            });

            super.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike hide, this does not clear the button's focus, and it logs the dismissal. It also
     * catches Error as well as Exception.
     */
    public void hideTip()
    {
        try {

            if (!isVisible()) {
                return;
            }

            super.hide();
            ErrorLogManager.getInstance().logException("隐藏休息提示界面");

        } catch (Error error) {
            error.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs the same reminder steps as the key path, but calls the base hide directly and leaves
     * restTipShown unchanged.
     */
    @Override
    public void onClick(View view)
    {
        super.hide();
        RestReminder.getInstance().resetActivity();
        RestReminder.getInstance().pauseRequests();
        EventBus.getDefault().post(new PlayerChangeEvent());
    }

    @Override
    public void bindViews(View view)
    {
        sureButton = (TextView) view.findViewById(R.id.tvSure);
        TextView tipContentView = (TextView) view.findViewById(R.id.tvTipContent);

        sureButton.setOnClickListener(this);

        setInitialized(true);
        show();
    }

    @Override
    public String getFragmentTag()
    {
        return "RestTipFragment";
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.view_rest_tip;
    }


}
