/*
 * Download variant driven by an AppleX that builds the Apple player object on demand and forwards
 * duration, seek, stop and cleanup to it. When AppleX is absent, prepare returns false, duration
 * is 0 and the other calls skip it.
 */
package com.cyviria.ppcore;

public class AppleXDownload extends AppleDownload {

	AppleX mAppleX;

	@Override
	public void cleanUp() {
		if (mAppleX != null) {
			mAppleX.cleanUp();
		}
	}
	
	@Override
	public int getDuration2() {
		
		if (mAppleX == null) return 0;
		
		return mAppleX.getDuration();
	}

	@Override
	public boolean prepare() {
		
		if (mAppleX == null) return false;
		
		if (mApple == null) {
			
			mApple = mAppleX.prepare();
		}

		return super.prepare();
	}

	@Override
	public void release() {
		
		super.release();
		
		if (mAppleX != null) {
			
			mAppleX.release();
			mAppleX = null;
		}
	}

	@Override
	public void seek(int msec) {

		// Seeking drops the current Apple, so the next prepare asks the AppleX for a fresh one.
		if (mApple != null) {
			mApple.release();
			mApple = null;
		}
		
		if (mAppleX != null) {
			
			mAppleX.seek(msec);
		}
	}

	@Override
	public void stop() {
		super.stop();
		
		if (mAppleX != null) {
			
			mAppleX.stop();
		}
	}
}
