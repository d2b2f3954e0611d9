/*
 * Builds the program XML request URL that BaseXmlTimeshiftRequest reads through getRequestUrl,
 * from the channel parts and timeShift.
 */
package com.quavinia.base.source2;

import java.util.Map;

public class JlntvXmlSource extends BaseXmlTimeshiftRequest {

    public static String providerName = "jlntv";

    public JlntvXmlSource(long timeShift, String url, Map<String, String> headers) {
        super(timeShift, url, headers);
    }

    @Override
    public String getRequestUrl() {
        String[] channelParts = getChannelParts();
        // The second channel part fills both id and channel_id (%5F is an encoded underscore), and
        // timeShift is sent as given, without the millisecond-to-second conversion the playlist
        // sources apply.
        return "http://v.jlntv.cn/m2o/player/program_xml.php?id=" + channelParts[1] + "&time=" + timeShift + "&channel%5Fid=" + channelParts[1] + "&access%5Ftoken=";
    }
}
