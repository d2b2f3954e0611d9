/*
 * Lets a fragment show, hide and remove itself in a container of its host activity, keyed by the
 * tag each subclass returns. show adds the fragment under that tag the first time and only shows
 * it after that. hide and remove act only when the tag is found in the manager. All three commit
 * allowing state loss and print exceptions instead of throwing them. startAutoHide creates a
 * handler on the calling thread's looper the first time and schedules hide after the given delay;
 * cancelAutoHide and hide both drop that pending call. Subclasses supply the tag, the layout and
 * bindViews, and may override handleMessage for messages sent through the same handler.
 */
package com.quavinia.galaxy.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {
    /**
     * Must be set before show, hide or remove. Otherwise those calls throw internally, log, and
     * do nothing.
     */
    public Activity hostActivity;
    /**
     * Id of the view in the host activity that show adds this fragment to.
     */
    public int containerId;

    private long delayMillis = 1000;

    /**
     * Created only in startAutoHide. The send and remove helpers below call it directly, so
     * startAutoHide must run first.
     */
    private Handler handler;

    public void setHostActivity(Activity activity) {
        hostActivity = activity;
    }

    public int getContainerId() {
        return containerId;
    }

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    public Activity getHostActivity() {
        return hostActivity;
    }

    /**
     * Looks up the tag rather than this instance, so any fragment added under the same tag counts.
     * An empty tag or a missing host activity gives false.
     */
    public boolean isFragmentAdded() {
        try {
            if (TextUtils.isEmpty(getFragmentTag())) return false;
            Fragment fragment = getHostActivity().getFragmentManager().findFragmentByTag(getFragmentTag());
            if (fragment == null) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Cancels a pending auto-hide first, so the runnable cannot run hide again later.
     */
    public void hide() {
        try {
            cancelAutoHide();
            FragmentManager fm = getHostActivity().getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            if (isFragmentAdded()) {
                ft.hide(this);
                ft.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public boolean isInitialized() {
        return initialized;
    }

    public void remove() {
        try {
            FragmentManager fm = getHostActivity().getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            if (isFragmentAdded()) {
                // Clearing the flag lets a later show add this fragment again.
                added = false;
                ft.remove(this);
                ft.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public abstract String getFragmentTag();

    public abstract int getLayoutId();


    public abstract void bindViews(View view);


    /**
     * Not changed by this class; subclasses set it and read it through isInitialized.
     */
    private boolean initialized = false;

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * True from the moment show queues the add until remove clears it. It stops a second add
     * before the first commit has run.
     */
    private boolean added = false;

    public void show() {
        try {
            FragmentManager fm = getHostActivity().getFragmentManager();
            BaseFragment fragment = (BaseFragment) fm.findFragmentByTag(getFragmentTag());
            FragmentTransaction ft = fm.beginTransaction();
            // If show runs twice before the first commit executes, the second call finds no tag
            // match but added is true, so it commits nothing.
            if (fragment == null && !added) {
                ft.add(getContainerId(), this, getFragmentTag());
                added = true;
                fragment = this;
            }
            // When the tag already exists, the fragment found is shown, and it may be another
            // instance with the same tag.
            if (fragment != null) {
                ft.show(fragment);
                ft.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching; the framework adds the view to the container.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    protected void sendMessage(int what) {
        handler.sendEmptyMessage(what);
    }

    protected void removeMessages(int what) {
        handler.removeMessages(what);
    }

    protected void sendMessageDelayed(int what, long millis) {
        handler.sendEmptyMessageDelayed(what, millis);
    }



    /**
     * Skips the hide while the activity is finishing. When getActivity is null it still calls
     * hide, which works through hostActivity.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Activity activity = getActivity();
                if(activity != null && activity.isFinishing()) return;
                Log.i("test_channel", "hiden 9999999999");
                hide();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Each call replaces any pending hide, so repeated calls restart the delay. With a delay of
     * 5000 the fragment hides 5 s after the last call.
     */
    public void startAutoHide(long delay){
        delayMillis = delay;
        if (handler == null) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    BaseFragment.this.handleMessage(msg);
                }
            };
        }
        cancelAutoHide();
        Log.i("test_channel", getFragmentTag() +"  startHiden:"+handler);
        if (handler != null) {
            handler.postDelayed(hideRunnable, delayMillis);
        }

    }

    public void cancelAutoHide() {
        if(handler != null){
            handler.removeCallbacks(hideRunnable);
        }
    }
    protected void handleMessage(Message msg){

    }
}
