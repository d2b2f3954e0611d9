/*
 * Native-backed Apple built from an integer handle: setup and release run under the shared
 * PPCore.mMutex lock, and stop does nothing.
 */
package com.cyviria.ppcore;

public class Apple2 extends Apple {

	public Apple2(int priv) {
		synchronized (PPCore.mMutex) {
			nativeSetup(priv);
		}
	}
	
	@Override
	public void release() {
		synchronized (PPCore.mMutex) {
			nativeRelease();
		}
	}
	
	@Override
	public void stop() {
	}
	
	native private boolean nativeSetup(int priv);
	native private void nativeRelease();
}
