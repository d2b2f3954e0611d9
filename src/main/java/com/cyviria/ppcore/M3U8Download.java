package com.cyviria.ppcore;

public class M3U8Download extends TsDownload {

	public M3U8Download() {
		setType(1);
	}
	
	@Override
	public void start(String url) {

		super.start(url.replace("http://", "m3u8://"));
	}
}
