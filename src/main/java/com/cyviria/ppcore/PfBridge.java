/*
 * Per-connection bridge to native code that takes request bytes, receives response chunks and
 * yields bytes to send back. Loading the class loads PfBridgeJni and stores the string from
 * nativeInit in mKey. getData, onResponse, release and stop do nothing while mNativeContext is
 * zero.
 */
package com.cyviria.ppcore;

public class PfBridge {
	/**
	 * Codes passed to stop: PfClient uses pfcNotFound for a failed request, pfcTerminate for an
	 * interrupted or failed transfer and pfcFinish for a complete one.
	 */
	public static final int pfcNotFound		= 2;
	public static final int pfcTerminate	= 4;
	public static final int pfcFinish		= 8;
	public static String mKey;
	
	static {
		System.loadLibrary("PfBridgeJni");
		mKey = nativeInit();
	}
	
	/**
	 * The lock is static, so the native calls of every bridge instance go through one lock.
	 */
	private static byte[] mMutex = new byte[1];
	private long mNativeContext;
	
	static public void loadLib() {
	}

	@Override
	public void finalize() {
		
		release();
	}
	
	public byte[] getData() {
		synchronized (mMutex) {
			byte[]retval = null;
			
			if (mNativeContext!=0) {
				
				retval = nativeGetData();
			}

			return retval;
		}
	}
	
	public String onRequest(byte[] data,int size) {
		synchronized (mMutex) {
			String retval = null;
			
			if (mNativeContext!=0) {

				return retval;
			}

			return nativeOnRequest(data,size);
		}
	}

	public void onResponse(byte[] data,int size) {
		synchronized (mMutex) {
			if (mNativeContext!=0) {

				nativeOnResponse(data,size);
			}
		}
	}
	
	public void release() {
		synchronized (mMutex) {
			if (mNativeContext!=0) {

				nativeRelease();
			}
		}
	}
	
	public void stop(int code) {
		
		synchronized (mMutex) {
			if (mNativeContext!=0) {

				nativeStop(code);
			}
		}
	}
	
	native private static String nativeInit();
	native private byte[] nativeGetData();
	native private String nativeOnRequest(byte[]data,int size);
	native private void nativeOnResponse(byte[]data,int size);
	native private void nativeRelease();
	native private void nativeStop(int code);
}
