/*
 * Builds the program XML request URL that BaseXmlTimeshiftRequest reads through getRequestUrl,
 * from the channel parts and timeShift.
 */
package com.quavinia.base.source2;

import java.util.Map;

public class NmtvXmlSource extends BaseXmlTimeshiftRequest {

    public NmtvXmlSource(long timeShift, String url, Map<String, String> headers) {
        super(timeShift, url, headers);
    }

    @Override
    public String getRequestUrl() {
        String[] channelParts = getChannelParts();
        // The second channel part fills both id and channel_id, and timeShift is sent unconverted.
        return "http://www.nmtv.cn/m2o/player/program_xml.php?id=" + channelParts[1] +
                "&channel%5Fid=" + channelParts[1] + "&time=" + timeShift + "&access%5Ftoken=";
    }
}
