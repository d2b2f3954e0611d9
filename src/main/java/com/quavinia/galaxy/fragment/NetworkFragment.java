package com.quavinia.galaxy.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dami.tv.R;

/**
 * Plain full-page fragment that only inflates its layout. The MainActivity reference comes from
 * BasePageFragment once the view exists.
 */
public class NetworkFragment extends BasePageFragment
{
    public static NetworkFragment newInstance()
    {
        return new NetworkFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        // Passing false leaves the attach to the fragment manager, which adds the view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_network, container, false);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

    }
}
