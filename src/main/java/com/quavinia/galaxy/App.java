/*
 * Starts the app through Tinker's loader, which hands application lifecycle work to AppLike.
 */
package com.quavinia.galaxy;

import com.tencent.tinker.loader.app.TinkerApplication;

public class App extends TinkerApplication {

	public App() {//尽量不要创建属性 ，要使用的话请使用applicationLike中
		super(7, "com.quavinia.galaxy.AppLike",
				"com.tencent.tinker.loader.TinkerLoader", false);
	}


}
