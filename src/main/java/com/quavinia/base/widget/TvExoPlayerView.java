/*
 * A PlayerView for TV whose resize mode follows the app's configured screen type. Its video
 * surface is shown, hidden and layered together with the view itself. The screen size is read from
 * ScreenScaler at construction, replacing the 1280 by 720 defaults.
 */
package com.quavinia.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.quavinia.base.manager.AppConfigManager;
import com.quavinia.base.ui.ScreenScaler;

public class TvExoPlayerView extends PlayerView{

	private int screenWidth = 1280;
	private int screenHeight = 720;
	
	public TvExoPlayerView(Context context) {
		// Constructors chain into the three-argument one, so initScreenSize runs more than once
		// and just re-reads the same values.
		this(context, null);
		initScreenSize();
	}
	
	public TvExoPlayerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		initScreenSize();
	}
	
	public TvExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initScreenSize();
	}
	
	private void initScreenSize() {
		screenWidth = ScreenScaler.getInstance().getScreenWidth();
		screenHeight = ScreenScaler.getInstance().getScreenHeight();
	}
	
	/**
	 * The resize mode comes only from the configured screen type. Any other type leaves the current
	 * mode unchanged.
	 */
	public void setLayoutRatio(int videoWidth, int videoHeight){
		int type = AppConfigManager.getInstance().getScreenType();
		if(type == AppConfigManager.SCREEN_TYPE_FIRST){
			//4:3
			setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
		}else if(type == AppConfigManager.SCREEN_TYPE_SECOND){
			//16:9
			setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
		}else if(type == AppConfigManager.SCREEN_TYPE_DEFAULT){
			//full screen
			setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
		}
	}

	@Override
	public void setVisibility(int visibility) {
		// The video surface view must be a SurfaceView, which holds for PlayerView's surface_view
		// surface type. When visible, the surface is placed above other media surfaces, and it
		// always takes the same visibility as this view.
		if(visibility == VISIBLE){
			((SurfaceView)getVideoSurfaceView()).setZOrderMediaOverlay(true);
		}else{
			((SurfaceView)getVideoSurfaceView()).setZOrderMediaOverlay(false);
		}
		getVideoSurfaceView().setVisibility(visibility);
		super.setVisibility(visibility);
	}
}
