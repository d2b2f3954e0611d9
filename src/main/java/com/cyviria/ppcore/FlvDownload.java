package com.cyviria.ppcore;

/**
 * HTTP-FLV streams (type 2, and cntv3:// time-shift sources): read like a TS stream.
 */
public class FlvDownload extends TsDownload {

    public FlvDownload() {
        setType(2);
    }
}
