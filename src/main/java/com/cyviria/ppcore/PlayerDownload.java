/*
 * Holds a download whose progress is set from outside through setPlayerProgress; start only
 * records the URL that getPlayUrl returns, and prepare2 always reports success.
 */
package com.cyviria.ppcore;

public class PlayerDownload extends M3U8Download {
	private int playerProgress = 0;

	public PlayerDownload() {
		setType(6);
	}

	@Override
	public String getPlayUrl() {
		return this.mSrcUrl;
	}

	@Override
	public int getProgress() {
		return this.playerProgress;
	}

	public void setPlayerProgress(int prog) {
		this.playerProgress = prog;
	}

	@Override
	public boolean prepare2() {
		return true;
	}

	@Override
	public void start(String url) {
		this.mSrcUrl = url;
	}
}
