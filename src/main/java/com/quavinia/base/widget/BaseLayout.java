/*
 * A TvRelativeLayout that hides and shows itself through visibility. Once registered on the
 * default EventBus, it turns player events into empty hook methods for subclasses to override.
 * Events arrive only between registerEventBus and unregisterEventBus, so the two calls must be
 * paired around the view's lifetime.
 */
package com.quavinia.base.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.event.PlayBufferEndEvent;
import com.quavinia.base.event.PlayBufferStartEvent;
import com.quavinia.base.event.PlayStartEvent;
import com.quavinia.base.event.PlayStopEvent;
import com.quavinia.base.event.PlayVideoEvent;
import com.quavinia.base.ui.TvRelativeLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseLayout extends TvRelativeLayout{

	public BaseLayout(Context context) {
		super(context);
	}
	
	public BaseLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BaseLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void hide() {
		this.setVisibility(GONE);
	}

	/**
	 * The default EventBus throws if this instance is already registered, so call this once per
	 * unregisterEventBus.
	 */
	public void registerEventBus() {
		EventBus.getDefault().register(this);
	}
	
	public void show() {
		this.setVisibility(VISIBLE);
	}

	public void unregisterEventBus() {
		EventBus.getDefault().unregister(this);
	}

	/**
	 * ThreadMode.MAIN delivers on the main thread, so the hooks may change views directly.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPlayBufferEndEvent(PlayBufferEndEvent event) {
		onBufferEnd();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPlayBufferStartEvent(PlayBufferStartEvent event) {
		onBufferStart();
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPlaySourceEvent(PlayVideoEvent event) {
		onVideoPlay();
	}
	
	//播放器开始播放回调
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPlayStartEvent(PlayStartEvent event) {
		// Only this event carries data: the channel that started is passed on to onChannelStart.
		onChannelStart(event.getLiveChannel());
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPlayStopEvent(PlayStopEvent event) {
		onPlayStop();
	}
	
	public void onChannelStart(LiveChannel liveChannel) {
		
	}
	
	public void onBufferEnd() {
		
	}
	
	public void onBufferStart() {
		
	}
	
	public void onVideoPlay() {
		
	}
	
	public void onPlayStop() {
		
	}
}
