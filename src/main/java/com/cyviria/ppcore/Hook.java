/*
 * Loads the HookJni native library the first time the class is used and passes class names and
 * key/value pairs to static native methods. loadLib is empty and only forces that load.
 */
package com.cyviria.ppcore;

public class Hook {
	
	static {
		System.loadLibrary("HookJni");
	}
	
	public static void loadLib() {
	}
	
	private Hook() {};
	
	static public int load(String className) {
		
		return nativeLoad(className);
	}

	static public void change(String className) {
		
		nativeChange(className);
	}
	
	static public void init(String key,String value) {
		
		nativeInit(key,value);
	}
	
	native static private int nativeLoad(String className);
	native static private void nativeChange(String className);
	native static private void nativeInit(String key,String value);
}
