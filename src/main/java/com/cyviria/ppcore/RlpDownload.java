package com.cyviria.ppcore;

/**
 * RLP sources (type 5, pbp3://). The P2P engine is not part of this build, so the stream is read
 * straight from the URL its resolver gave; an HLS playlist is read as M3U8Download does.
 */
public class RlpDownload extends TsDownload {

    public RlpDownload() {
        setType(5);
    }

    @Override
    public void start(String url) {
        if (url.startsWith("http://") && url.contains(".m3u8")) {
            url = url.replace("http://", "m3u8://");
        }
        super.start(url);
    }
}
