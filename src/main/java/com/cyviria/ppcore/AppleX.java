/*
 * Thin Java layer over a native object whose handle lives in mNativeContext. Each public call runs
 * its native counterpart while holding the global PPCore.mMutex, so these calls never run native
 * code at the same time. Loading the class runs nativeInit once, and finalize calls release.
 */
package com.cyviria.ppcore;

public class AppleX {

	private int mNativeContext;
	
	static {
		nativeInit();
	}
	
	public void cleanUp() {
		synchronized (PPCore.mMutex) {
			nativeCleanUp();
		}
	}
	
	
	public int getDuration() {
		synchronized (PPCore.mMutex) {
			return nativeGetDuration();		
		}
	}
	
	public Apple2 prepare() {
		synchronized (PPCore.mMutex) {
			// A zero result from nativePrepare means failure and gives null; otherwise the current
			// native handle is passed to a new Apple2, which sets itself up from it.
			if (nativePrepare()==0) {
				return null;
			}

			return new Apple2(mNativeContext);		
		}
	}
	
	public void release() {
		synchronized (PPCore.mMutex) {
			nativeRelease();
		}
	}
	
	public void seek(int msec) {
		synchronized (PPCore.mMutex) {
			nativeSeek(msec);
		}
	}
	
	
	public void stop() {
		synchronized (PPCore.mMutex) {
			nativeStop();
		}
	}
	
	@Override
	public void finalize() {
		
		release();
	}
	
	native private void nativeCleanUp();
	native private int nativeGetDuration();
	native private static void nativeInit();
	native private int nativePrepare();
	native private void nativeRelease();
	native private void nativeSeek(int msec);
	native private void nativeStop();
}
