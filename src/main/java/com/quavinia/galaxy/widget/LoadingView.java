/*
 * Wraps an inflated layout holding the dot spinner and couples visibility with animation. show
 * makes the view visible and then starts the spinner, while hide stops the spinner and then
 * removes the view from layout. This keeps the spinner from reposting frames while hidden.
 */
package com.quavinia.galaxy.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.dami.tv.R;
import com.quavinia.base.ui.TvRelativeLayout;

public class LoadingView extends TvRelativeLayout {
    private LoadingBarView loadingBar;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);

    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_loading, this);
        // The id must resolve to a LoadingBarView in view_loading; start and stop below use it
        // without a null check.
        loadingBar = findViewById(R.id.ivCicleBg);
    }

    public void hide(){
        stopLoading();
        // GONE rather than INVISIBLE, so the hidden spinner takes no layout space.
        setVisibility(View.GONE);
    }

    public void show(){
        setVisibility(View.VISIBLE);
        startLoading();
    }

    public void startLoading(){
        loadingBar.start();
    }

    public void stopLoading(){
        loadingBar.stop();
    }
}
