// Stand-in for the iFlytek Xiri SDK's ChannelItem, which is not served here: one channel of the
// list handed to the voice assistant.
package com.iflytek.xiri.video.channel;

public class ChannelItem {
    public String name;
    public String number;
}
