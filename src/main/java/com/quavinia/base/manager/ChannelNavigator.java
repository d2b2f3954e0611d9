/*
 * Tracks the playing live channel and moves through the flat channel list from ChannelManager.
 * Every lookup and step sets channelIndex to a flat-list position and then calls switchTo.
 * switchTo records the channel and posts a ChannelSwitchEvent on the default EventBus, unless that
 * channel is already playing. playInitialChannel chooses a first channel through a chain of
 * fallbacks, and it works only until the first real switch. getChannelPosition maps the current
 * channel back to its category, subcategory and row indexes.
 */
package com.quavinia.base.manager;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.quavinia.base.bean.FirstChannelList;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.bean.LiveClazz;
import com.quavinia.base.event.ChannelSwitchEvent;
import com.quavinia.base.event.RemoveFavEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ChannelNavigator {

    /**
     * Set by switchTo on each real switch and cleared only by reset. While it is set,
     * playInitialChannel returns false at once.
     */
    private boolean switching = false;
    /**
     * Position in channelRepo.getChannelsFlat(), with null entries counted. stepChannel moves from
     * it, and playMatching and playChannel overwrite it with the position they match.
     */
    private int channelIndex = 0;
    /**
     * While true, switchTo treats a channel with the current id as already playing and posts
     * nothing. replayCurrent clears it to force one repost, and each real switch sets it back.
     */
    private boolean canSkip = true;
    private ChannelManager channelRepo;
    private LiveChannel currentChannel; // 记录播放的频道
    /**
     * Static copy of the channel given to the last real switch, readable without an instance.
     * reset leaves it unchanged.
     */
    public static LiveChannel activeChannel;

    private List<LiveClazz> getClazzList() {
        return ChannelManager.getInstance().getCategories();
    }

    public ChannelNavigator() {
        channelRepo = ChannelManager.getInstance();
    }


    /**
     * Acts only when the current channel's parent class id is "50001" and the removed channel has
     * the current id. It then calls playById, which takes the first flat-list entry with that id.
     * While canSkip is true, switchTo sees the same id and only replaces currentChannel with that
     * entry, posting nothing. Any exception is caught and printed.
     */
    public void onRemoveFavorite(RemoveFavEvent event) {
        if (event == null) return;
        try {
            LiveChannel liveChannel = event.getLiveChannel();
            if (liveChannel == null) {
                return;
            }
            List<LiveChannel> channelList = channelRepo.getChannelsFlat();
            if (channelList == null || channelList.isEmpty()) {
                return;
            }

            if (currentChannel == null) return;

            // 是收藏，删除收藏时 判断移除的是不是当前播放的频道，如果是 进行切换
            if ("50001".equals(currentChannel.getParentClazzId())) {
                if (!TextUtils.isEmpty(liveChannel.getId())) {
                    if (liveChannel.getId().equals(currentChannel.getId())) { // 当前的
                        playById(liveChannel.getId());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * fromPrevious is set before switchTo, so playAdjacent keeps going forward even when the step
     * yields a null entry and nothing switches.
     */
    public void playNext(int source) {
        ErrorLogManager.getInstance().logException("下一个频道 来源:" + source);
        LiveChannel nextChannel = stepChannel(true);
        fromPrevious = false;
        switchTo(source, nextChannel);
    }

    public LiveChannel getCurrentChannel() {
        return currentChannel;
    }

    /**
     * Clearing canSkip makes playChannel's switchTo repost the event for the same channel. If
     * currentChannel is null or is not in the flat list, nothing is posted and canSkip stays false
     * until the next real switch.
     */
    public void replayCurrent(int source) {
        ErrorLogManager.getInstance().logException("重播当前频道 来源:" + source);
        canSkip = false;
        playChannel(source, currentChannel);
    }

    /**
     * Tries these in order and returns true on the first success: the push message's channel id
     * (source 110), the first-channel info (source 109), FirstChannelManager's first channel
     * matched by id and parent class (source 100), and then the first entry of getAllChannels.
     */
    public boolean playInitialChannel() {
        if (!channelRepo.isDataReady() || switching) return false;

        // 推送处理
        PushManager.PushMessage pushMessage = PushManager.getPushMessage();
        if (pushMessage != null && !TextUtils.isEmpty(pushMessage.getChannelId())) {
            boolean hasSuccess = playMatching(110, pushMessage.getChannelId(), -1, "");
            if (hasSuccess) {
                return true;
            }
        }

        FirstChannelList.FirstChannelInfo firstChannelInfo = FirstChannelManager.getInstance().pickCurrentInfo();
        if (firstChannelInfo != null && !TextUtils.isEmpty(firstChannelInfo.getChannelId())) {
            String firstClazzId = firstChannelInfo.getChannelId();
            String clazzName = firstChannelInfo.getChannelName();
            Log.i("test_first", "firstId:" + firstClazzId + "  firstName:" + clazzName);
            boolean play = false; // 是否播放成功
            // With the id "99999", the info's name becomes the match key instead of its id.
            if ("99999".equals(firstClazzId)) {
                play = playMatching(109, "", -1, clazzName);
            } else {
                play = playMatching(109, firstClazzId, -1, "");
            }
            if (play) return true;
        }

        // 播放第一个有效的频道
        LiveChannel firstChannel = FirstChannelManager.getInstance().getFirstChannel();
        if (firstChannel != null && !TextUtils.isEmpty(firstChannel.getId())) {
            boolean play = playChannel(100, firstChannel);
            if (play) {
                return true;
            }
        }

        // Last fallback: index 0 of getAllChannels goes straight to switchTo without the flat-list
        // search, and true is returned as soon as that list is non-empty.
        channelIndex = 0;
        List<LiveChannel> channelList = channelRepo.getAllChannels();
        if (channelList == null || channelList.isEmpty()) {
            return false;
        }
        LiveChannel channel = channelList.get(channelIndex);
        switchTo(100, channel);
        return true;
    }


    // 是否是上一个播放的
    private boolean fromPrevious = false;

    /**
     * Mirror of playNext. It steps back with wrap-around and sets fromPrevious so that
     * playAdjacent keeps moving backwards.
     */
    public void playPrevious(int source) {
        ErrorLogManager.getInstance().logException("上一个频道 来源:" + source);
        LiveChannel prev = stepChannel(false);
        fromPrevious = true;
        switchTo(source, prev);
    }

    // int[0] 第一层分类 int[1] 第二层分类 int[2] 频道
    public int[] getChannelPosition() {
        // The defaults {1, 0, 0} are returned unchanged when there is no current channel, no
        // category list or no parent class id.
        int[] indexs = new int[]{1, 0, 0};
        if (currentChannel == null || TextUtils.isEmpty(currentChannel.getId())) {
            return indexs;
        }

        List<LiveChannel> channelList = null;
        String parentClazzId = currentChannel.getParentClazzId(); // 得到父标题Id
        List<LiveClazz> liveClazzList = getClazzList();
        if (liveClazzList == null || liveClazzList.isEmpty() || TextUtils.isEmpty(parentClazzId))
            return indexs;
        int index = 0;
        int liveClazzSize = liveClazzList.size();
        for (; index < liveClazzSize; index++) {
            LiveClazz clazz = liveClazzList.get(index);
            if (clazz != null && !TextUtils.isEmpty(clazz.getId())) {
                // A match on a top-level category puts -1 in the middle slot. Otherwise that
                // category's second-level list is searched for the parent id, and the matching
                // subcategory index goes in the middle slot.
                boolean matchedParent = false;
                if (parentClazzId.equals(clazz.getId())) {
                    indexs[0] = index;
                    indexs[1] = -1;
                    matchedParent = true;
                    channelList = clazz.getList();
                }

                if (!matchedParent) {
                    List<LiveClazz> secondClazzList = clazz.getSecClazzList();
                    if (secondClazzList != null && !secondClazzList.isEmpty()) {
                        int sSize = secondClazzList.size();
                        for (int sIndex = 0; sIndex < sSize; sIndex++) {
                            LiveClazz sClazz = secondClazzList.get(sIndex);
                            if (sClazz != null && !TextUtils.isEmpty(sClazz.getId())) {
                                if (parentClazzId.equals(sClazz.getId())) {
                                    indexs[0] = index;
                                    indexs[1] = sIndex;
                                    channelList = sClazz.getList();
                                    break;
                                }
                            }
                        }
                    }
                }

                // Example: the parent id matches the second subcategory of category 2, and the
                // channel is fourth in that list, giving {2, 1, 3}. If no row matches, the
                // category slots already written are returned with the last slot still 0.
                if (channelList == null || channelList.isEmpty()) continue;
                int rightSize = channelList.size();
                for (int chIndex = 0; chIndex < rightSize; chIndex++) {
                    LiveChannel channel = channelList.get(chIndex);
                    if (channel != null && !TextUtils.isEmpty(channel.getId())) {
                        if (currentChannel.getId().equals(channel.getId())) {
                            indexs[2] = chIndex;
                            return indexs;
                        }
                    }
                }
            }
        }
        return indexs;
    }


    /**
     * Matches by name only, with source 105. The blank id and -1 switch off the other two checks,
     * as in playById and playByNumber.
     */
    public void playByName(String name) {
        playMatching(105, "", -1, name);
    }

    /**
     * A null channel is ignored. State is updated before the post, so switching, activeChannel and
     * currentChannel already hold the new channel when ChannelSwitchEvent goes out with the
     * caller's source code.
     */
    private void switchTo(int source, LiveChannel channel) {
        if (channel == null) return;
        if (currentChannel != null && canSkip && !TextUtils.isEmpty(currentChannel.getId())) {
            if (currentChannel.getId().equals(channel.getId())) {
                setCurrentChannel(channel);
                return;
            }
        }
        switching = true;
        canSkip = true;
        activeChannel = channel;
        setCurrentChannel(channel);
        ChannelSwitchEvent event = new ChannelSwitchEvent(source, channel);
        EventBus.getDefault().post(event);
    }

    /**
     * Repeats the direction last chosen by playNext or playPrevious, forward by default, and
     * leaves fromPrevious unchanged. A null entry from the step is dropped.
     */
    public void playAdjacent(int source) {
        ErrorLogManager.getInstance().logException("下一个频道 来源:" + source);
        LiveChannel ch;
        if (fromPrevious) {
            ch = stepChannel(false);
        } else {
            ch = stepChannel(true);
        }
        if (ch == null) return;
        switchTo(source, ch);
    }

    public void playById(String id) {
        playMatching(105, id, -1, "");
    }

    public String getCurrentChannelName() {
        if (currentChannel == null) {
            return null;
        }
        return currentChannel.getName();
    }

    /**
     * For each channel, the checks run in order: id, then number, then name. The first channel
     * satisfying any of them wins. Pass num == -1, or a blank id or name, to disable that check.
     * position also counts null entries, so channelIndex matches the flat-list position used by
     * stepChannel.
     */
    public boolean playMatching(int source, String id, int num, String name) {
        List<LiveChannel> channelList = channelRepo.getChannelsFlat();
        if (channelList.isEmpty()) return false;
        int position = 0;
        for (LiveChannel channel : channelList) {
            if (channel != null) {
                if (!TextUtils.isEmpty(id) && id.equals(channel.getId())) {
                    channelIndex = position;
                    switchTo(source, channel);
                    return true;
                }
                if (num != -1 && channel.getNumber() == num) {
                    channelIndex = position;
                    switchTo(source, channel);
                    return true;
                }
                if (!TextUtils.isEmpty(name) && name.equals(channel.getName())) {
                    channelIndex = position;
                    switchTo(source, channel);
                    return true;
                }
            }
            position++;
        }
        return false;
    }

    public void playByNumber(int num) {
        playMatching(105, "", num, "");
    }

    /**
     * Matches only an entry with both the same id and the same parent class id. A channel listed
     * under several categories therefore resolves to the entry in the argument's category. The
     * list's own instance, not the argument, is passed to switchTo.
     */
    public boolean playChannel(int source, LiveChannel channel) {
        if (channel == null) return false;
        List<LiveChannel> channelList = channelRepo.getChannelsFlat();
        if (channelList.isEmpty()) return false;
        int position = 0;
        for (LiveChannel chan : channelList) {
            if (chan != null) {
                if (!TextUtils.isEmpty(chan.getId())) {
                    if (chan.getId().equals(channel.getId()) && chan.getParentClazzId().equals(channel.getParentClazzId())) {
                        channelIndex = position;
                        switchTo(source, chan);
                        return true;
                    }
                }
            }
            position++;
        }
        return false;
    }


    /**
     * Moves channelIndex one step with wrap-around and returns that entry, which may itself be
     * null. With 10 channels, next from 9 gives 0 and previous from 0 gives 9. Returns null only
     * for an empty list.
     */
    @Nullable
    private LiveChannel stepChannel(boolean next) {
        List<LiveChannel> channels = channelRepo.getChannelsFlat();
        if (channels.isEmpty()) return null;
        if (next) {
            channelIndex++;
            if (channelIndex >= channels.size()) channelIndex = 0;
        } else {
            channelIndex--;
            if (channelIndex < 0) channelIndex = channels.size() - 1;
        }
        return channels.get(channelIndex);
    }

    /**
     * Clears the position, the current channel and the switching flag, so playInitialChannel can
     * run again. activeChannel, canSkip and fromPrevious keep their values.
     */
    public void reset() {
        channelIndex = 0;
        currentChannel = null;
        switching = false;
    }

    /**
     * Sets only the field: no event is posted and channelIndex is unchanged.
     */
    public void setCurrentChannel(LiveChannel currentChannel) {
        this.currentChannel = currentChannel;
    }
}
