package com.cyviria.ppcore;

/**
 * Plain audio/video streams of any container (type 4): read like a TS stream.
 */
public class AvDownload extends TsDownload {

    public AvDownload() {
        setType(4);
    }
}
