/*
 * Shows a focused notice whose confirm button ends the current process. Callers build the fragment
 * with create and then call showPatchTip. Until bindViews has run, that call only triggers the
 * base show and keeps the message; bindViews then replays it once the views exist. The message is
 * only passed to reporting. hidePatchTip and onClick both kill the current process.
 */
package com.quavinia.galaxy.fragment;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dami.tv.R;
import com.quavinia.base.manager.ErrorLogManager;
import com.quavinia.base.manager.UMHelper;
import com.quavinia.base.util.ProcessHelper;

public class PatchTipFragment extends BaseFragment implements View.OnClickListener
{

    private TextView sureButton;
    private TextView tipText;
    private String message;

    /**
     * Hands the container id and host activity to the base class. Nothing is shown until
     * showPatchTip is called.
     */
    public static PatchTipFragment create(Activity activity, int id)
    {
        PatchTipFragment tipFragment = new PatchTipFragment();
        tipFragment.setContainerId(id);
        tipFragment.setHostActivity(activity);
        return tipFragment;
    }

    /**
     * While the fragment is visible, this only clears the button's focus. The base hide is reached
     * through hidePatchTip or onClick.
     */
    @Override
    public void hide()
    {
        try {
            if (!isVisible()) {
                return;
            }

            sureButton.clearFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void hidePatchTip()
    {
        try {

            if (!isVisible()) {
                return;
            }

            ProcessHelper.killCurrentProcess();

            super.hide();

            ErrorLogManager.getInstance().logException("隐藏补丁包弹框");

        } catch (Error error) {
            error.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View view)
    {
        super.hide();
        UMHelper.reportPatchTipsClick(message);
        ProcessHelper.killCurrentProcess();
    }

    @Override
    public void bindViews(View view)
    {
        sureButton = (TextView) view.findViewById(R.id.tvSure);
        tipText = (TextView) view.findViewById(R.id.tvTipContent);
        sureButton.setOnClickListener(this);
        setInitialized(true);

        showPatchTip(message);
    }

    /**
     * Stores the message so bindViews can replay it. Before initialization only the base show
     * runs. The message is used only for reporting, and the shown text is fixed.
     */
    public void showPatchTip(String message)
    {
        this.message = message;
        if (!isInitialized()) {
            super.show();
        } else {
            try {
                sureButton.requestFocus();
                UMHelper.reportPatchTips(message);
                tipText.setText("后台已为您修复直播存在问题，请退\n出后重新进入直播");
                ErrorLogManager.getInstance().logException("显示补丁包弹框");
                super.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public String getFragmentTag()
    {
        return "UpdatePatchFragment";
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.view_update_patch;
    }


}
