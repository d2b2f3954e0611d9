/*
 * Base for full-page fragments: it keeps the hosting MainActivity once the view exists, and
 * notifyListener tells one optional DialogListener about a change.
 */
package com.quavinia.galaxy.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.quavinia.galaxy.activity.MainActivity;

public class BasePageFragment extends Fragment
{
    /**
     * This stays null until onViewCreated runs, and also when the host is not a MainActivity, so
     * getMainActivity can return null.
     */
    private MainActivity mainActivity;

    private DialogListener listener;

    public void setListener(DialogListener listener)
    {
        this.listener = listener;
    }

    public MainActivity getMainActivity()
    {
        return mainActivity;
    }

    public void notifyListener()
    {
        if (listener != null) {
            listener.onChanged();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }
    }

    public interface DialogListener
    {
        void onChanged();
    }
}
