/*
 * Shows an app update prompt with an update button and, unless the update is forced, a later
 * button. showUpdate stores the version and listener; before the views are bound it only triggers
 * the base show, and bindViews replays the stored values once it has found the views. Choices come
 * from clicks or from keys the host passes to handleKey. Each choice calls hide before it calls
 * onUpdate or onLater on the listener.
 */
package com.quavinia.galaxy.fragment;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dami.tv.R;
import com.quavinia.base.bean.AppVersion;
import com.quavinia.base.manager.ErrorLogManager;

public class UpdateFragment extends BaseFragment implements View.OnClickListener
{
    private TextView versionText;
    private TextView detailText;
    private TextView updateButton;
    private TextView laterButton;
    private AppVersion appVersion;
    /**
     * Replaced on each showUpdate call. It may be null, and then a choice only hides the prompt.
     */
    private UpdateListener listener;


    public static UpdateFragment create(Activity activity, int id)
    {
        UpdateFragment updateFragment = new UpdateFragment();
        updateFragment.setContainerId(id);
        updateFragment.setHostActivity(activity);
        return updateFragment;
    }

    @Override
    public void hide()
    {
        if (!isVisible()) {
            super.hide();
        }
        // A visible forced prompt cannot be dismissed through this method. BACK, ESCAPE and both
        // buttons leave it on screen, though the listener is still called; hideUpdateTip hides it
        // regardless.
        if (isVisible() && appVersion != null && appVersion.isForce()) {
            return;
        }
        laterButton.clearFocus();
        updateButton.clearFocus();
        super.hide();
        ErrorLogManager.getInstance().logException("隐藏升级提示弹框");
    }

    public void hideUpdateTip()
    {
        // Skips the forced check and the focus clearing, so it closes even a forced prompt.
        super.hide();
        ErrorLogManager.getInstance().logException("隐藏升级提示弹框");
    }

    @Override
    public void onClick(View view)
    {
        if (updateButton == view) {
            hide();
            if (listener != null) {
                listener.onUpdate();
            }
        } else if (laterButton == view) {
            hide();
            if (listener != null) {
                listener.onLater();
            }
        }

    }


    @Override
    public void bindViews(View view)
    {
        versionText = (TextView) view.findViewById(R.id.tvVersion);
        detailText = (TextView) view.findViewById(R.id.tvDetail);
        updateButton = (TextView) view.findViewById(R.id.btnUpdate);
        laterButton = (TextView) view.findViewById(R.id.btnLater);
        updateButton.setOnClickListener(this);
        laterButton.setOnClickListener(this);
        setInitialized(true);

        showUpdate(appVersion, listener);

    }

    /**
     * Stores the version and listener first so bindViews can replay them. Before initialization
     * only the base show runs. A null appVersion after initialization throws, and the catch hides
     * the prompt.
     */
    public void showUpdate(AppVersion appVersion, UpdateListener listener)
    {
        try {
            this.listener = listener;
            this.appVersion = appVersion;
            if (!isInitialized()) {
                super.show();
            } else {

                versionText.setText(appVersion.getVersion());
                detailText.setText(appVersion.getDetail());
                updateButton.setFocusable(true);
                updateButton.requestFocus();
                // A forced update removes the later button from layout with GONE, so the isShown
                // check in handleKey keeps DPAD_DOWN from moving focus to it.
                if (appVersion.isForce()) {
                    laterButton.setVisibility(View.GONE);
                } else {
                    laterButton.setVisibility(View.VISIBLE);
                }
                super.show();
                ErrorLogManager.getInstance().logException("显示升级弹框");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The nested try keeps a failing base hide from escaping showUpdate.
            try {
                super.hide();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }


    }

    public void handleKey(int keyCode, KeyEvent event)
    {
        if (!isVisible()) {
            return;
        }
        // BACK and ESCAPE are handled for both down and up events.
        if (KeyEvent.KEYCODE_BACK == keyCode || KeyEvent.KEYCODE_ESCAPE == keyCode) {
            hide();
            return;
        }
        // DPAD_DOWN moves focus from update to later only while later is shown, and DPAD_UP on
        // later moves it back.
        if (updateButton.hasFocus() && KeyEvent.KEYCODE_DPAD_DOWN == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (laterButton.isShown()) {
                updateButton.clearFocus();
                laterButton.requestFocus();
            }
        } else if (laterButton.hasFocus() && KeyEvent.KEYCODE_DPAD_UP == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
            laterButton.clearFocus();
            updateButton.requestFocus();
        } else if (KeyEvent.KEYCODE_ENTER == keyCode || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {

                if (updateButton.hasFocus()) {
                    hide();
                    if (listener != null) {
                        listener.onUpdate();
                    }
                } else {
                    hide();
                    if (listener != null) {

                        listener.onLater();
                    }
                }
            }
        }
    }

    @Override
    public String getFragmentTag()
    {
        return "UpdateTipFragment";
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.window_update;
    }


    /**
     * Both the click path and the key path call these after hide has been called.
     */
    public interface UpdateListener
    {
        void onUpdate();

        void onLater();
    }

}
