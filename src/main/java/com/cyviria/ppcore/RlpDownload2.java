/*
 * Turns a URI into an Rlp transfer. start parses the URI with Url2, takes its host as the file id,
 * and starts Rlp for that id. It then passes selected query parameters to Rlp as prefetch servers
 * or peers, and sets a fallback HTTP address built from the same id. prepare builds the RlpApple
 * only after Rlp reports nonzero progress. stop and release both stop the transfer and clear the
 * id, after which rate and progress read as 0.
 */
package com.cyviria.ppcore;

import com.quavinia.base.StringDecoder;

// RLP下载操作类
public class RlpDownload2 extends AppleDownload {
	String mFileID;
	
	public RlpDownload2() {
		setType(5);
	}
	
	@Override
	public void start(String uri) {
		Url2 url = new Url2();
		url.parseUrl(uri);
		
		// The host part becomes the key for every later Rlp call, including the rate and progress
		// getters.
		mFileID = url.Host;
		Rlp.start(mFileID);
		
		for (Url2.Query query : url.QueryList) {
			if (query.Name.compareTo(StringDecoder.decode("")) == 0) {
				continue;
			}
			
			if (query.Name.compareTo(StringDecoder.decode("")) == 0) {
				if (query.Value.contains(StringDecoder.decode(""))) {
					Rlp.preFetch(mFileID, StringDecoder.decode(""), PfServer.mPort, PfBridge.mKey);
				}
				else {
					// Expects exactly three fields: address, port and key. The port goes through
					// Short.parseShort, so a port above 32767 or a non-numeric port throws here
					// uncaught, and any other field count is ignored.
					String[] addr_info = query.Value.split(StringDecoder.decode(""));
					if (addr_info.length == 3) {
						Rlp.preFetch(mFileID, addr_info[0], Short.parseShort(addr_info[1]), addr_info[2]);
					}
				}
			}
			else if (query.Name.compareTo(StringDecoder.decode("")) == 0 || query.Name.compareTo(StringDecoder.decode("")) == 0 || query.Name.compareTo(StringDecoder.decode("")) == 0) {
				// Three fields are read as int, address and int, and the query name itself is
				// passed through to addPeer.
				String[] addr_info = query.Value.split(StringDecoder.decode(""));
				if (addr_info.length == 3) {
					Rlp.addPeer(mFileID, Integer.parseInt(addr_info[0]), query.Name, addr_info[1], Integer.parseInt(addr_info[2]), false);
				}
			}
			else if (query.Name.compareTo(StringDecoder.decode("")) == 0) {
				// The value holds a list of entries, each split into four fields. The fourth field
				// takes the place the query name has in the branch above.
				String[] addr_list = query.Value.split(StringDecoder.decode(""));
				for (String addr : addr_list) {
					String[] addr_info = addr.split(StringDecoder.decode(""));
					if (addr_info.length == 4) {
						Rlp.addPeer(mFileID, Integer.parseInt(addr_info[0]), addr_info[3], addr_info[1], Integer.parseInt(addr_info[2]), false);
					}
				}
			}
		}
		
		setLowUrl(PPCore.getHttpUrl() + StringDecoder.decode("") + mFileID);
	}

	@Override
	public boolean prepare() {
		if (mApple == null) {
			if (mFileID == null)
				return false;
			
			// Zero progress means nothing is ready yet, so prepare reports false and leaves mApple
			// null, letting a later call try again.
			if (Rlp.getProgress(mFileID) == 0)
				return false;
			
			mApple = new RlpApple(mFileID);
		}
		
		return super.prepare();
	}

	@Override
	public int getRate2() {
		return mFileID == null ? 0 : Rlp.getRate(mFileID);
	}

	@Override
	public int getProgress2() {
		return mFileID == null ? 0 : Rlp.getProgress(mFileID);
	}
		
	@Override
	public void stop() {
		super.stop();
		
		// The null check lets stop and release both run in either order without stopping the same
		// transfer twice.
		if (mFileID != null) {
			Rlp.stop(mFileID);
			mFileID = null;
		}
	}
	
	@Override
	public void release() {
		super.release();
		
		if (mFileID != null) {
			Rlp.stop(mFileID);
			mFileID = null;
		}
	}
}
