/*
 * A SurfaceView whose size is set by setLayoutRatio rather than by its parent. It starts at the
 * ScreenScaler screen size. setLayoutRatio replaces its layout params and stored size according to
 * the configured screen type and requests a layout, and onMeasure reports that stored size as is.
 */
package com.quavinia.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.quavinia.base.manager.AppConfigManager;
import com.quavinia.base.ui.ScreenScaler;

public class TvSurfaceView extends SurfaceView{

	private int screenWidth = 1280;
	private int screenHeight = 720;
	
	private int layoutWidth;
	private int layoutHeight;
	
	public TvSurfaceView(Context context) {
		this(context, null);
	}
	
	public TvSurfaceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public TvSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		screenWidth = ScreenScaler.getInstance().getScreenWidth();
		screenHeight = ScreenScaler.getInstance().getScreenHeight();
		
		layoutWidth = screenWidth;
		layoutHeight = screenHeight;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure specs are ignored; the parent always gets the stored size.
		setMeasuredDimension(layoutWidth, layoutHeight);
	}
	
	public void setLayoutRatio(int videoWidth, int videoHeight) {
		RelativeLayout.LayoutParams layoutParams = null;
		if(videoWidth == 0 || videoHeight == 0){
			// Zero video dimensions only choose full-size params, which a known screen type then
			// replaces.
			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		}
		
		int type = AppConfigManager.getInstance().getScreenType();
		if(type == AppConfigManager.SCREEN_TYPE_FIRST){
			int width = screenWidth;
			// 4:3 keeps the full width and centres vertically: on 1280 by 720 the height is 960
			// and the top margin -120, so the surface overflows the screen equally at top and
			// bottom.
			int height = width * 3 / 4;
			int topMargin = (screenHeight - height) / 2;
			layoutParams = new RelativeLayout.LayoutParams(width, height);
			layoutParams.setMargins(0, topMargin, 0, 0);
			layoutWidth = width;
			layoutHeight = height;
		}else if(type == AppConfigManager.SCREEN_TYPE_SECOND){
			int width = screenWidth;
			// 16:9 on 1280 by 720 gives height 720 and margin 0; on a 1024 by 768 screen it gives
			// 576 and margin 96.
			int height = width * 9 / 16;
			int topMargin = (screenHeight - height) / 2;
			layoutParams = new RelativeLayout.LayoutParams(width, height);
			layoutParams.setMargins(0, topMargin, 0, 0);
			layoutWidth = width;
			layoutHeight = height;
		}else if(type == AppConfigManager.SCREEN_TYPE_DEFAULT){
			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutWidth = screenWidth;
			layoutHeight = screenHeight;
		}
		setLayoutParams(layoutParams);
		requestLayout();
	}
	
}
