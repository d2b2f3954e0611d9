/*
 * Keeps a cached download-mode list and decides, for each live channel, whether it should use
 * single or multi mode. The singleton loads the list from DataStore once, when it is first built.
 * setModeList replaces the list in memory and writes it back on the cache thread pool, so a read
 * of storage made before that task runs still finds the older copy. getModeForChannel reads the
 * list and, as a side effect, updates DownloadModeChooser.defaultMode for other code to read
 * later.
 */
package com.quavinia.base.manager;

import android.text.TextUtils;

import com.quavinia.base.BaseApplication;
import com.quavinia.base.bean.DMode;
import com.quavinia.base.bean.DModeList;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.download.DownloadModeChooser;
import com.quavinia.base.util.DataStore;

import java.util.List;

public class DModeManager {

    private static DModeManager instance;

    /**
     * May be null when nothing has been stored yet; getVersion and getModeForChannel check for
     * that before reading it.
     */
    private DModeList modeList;

    private DModeManager() {
       loadModeList();
    }

    public static DModeManager getInstance() {
        if (instance == null) {
            synchronized (DModeManager.class) {
                if (instance == null) {
                    instance = new DModeManager();
                }
            }
        }

        return instance;
    }

    private void loadModeList(){
        modeList = DataStore.load("key_dmode_list");
    }

    private void saveModeList() {
        BaseApplication.getCacheThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // The field is read when the task runs, not when it is queued, so a later
                // setModeList can change what gets written.
                DataStore.putData("key_dmode_list", modeList);
            }
        });
    }

    public String getVersion(){
        if(modeList == null){
            // With no stored list, the version reported is "1".
            return "1";
        }
        return modeList.getVersion();
    }

    public void setModeList(DModeList modeList) {
        this.modeList = modeList;
        saveModeList();
    }

    /**
     * Side effect: writes the list's way, or MultiMode on the fallback path, into
     * DownloadModeChooser.defaultMode. A channel matches a rule by its parent class name, or by a
     * "class_channel" entry. A match returns the opposite mode: MultiMode if the way is
     * SingleMode, otherwise SingleMode. No match returns the way itself.
     */
    public  int getModeForChannel(LiveChannel liveChannel){
        if(liveChannel == null || modeList == null || !modeList.hasData() || TextUtils.isEmpty(liveChannel.getName()) || TextUtils.isEmpty(liveChannel.getSrcParentClazzName())){
            DownloadModeChooser.defaultMode = DMode.MultiMode;
            return DMode.MultiMode;
        }else{
            DownloadModeChooser.defaultMode = modeList.getWay();
            // Rules are checked in list order and the first hit returns. Every hit yields the same
            // flipped mode, so the order changes only how soon the loop stops.
            for(DMode mode : modeList.getList()){
                List<String> classList = mode.getClazzList();
                if(classList != null && !classList.isEmpty()){
                    if(classList.contains(liveChannel.getSrcParentClazzName())){
                        return modeList.getWay() == DMode.SingleMode ? DMode.MultiMode : DMode.SingleMode;
                    }
                }

                List<String> channelList = mode.getChannelList();
                if(channelList != null && !channelList.isEmpty()){
                    for(String data : mode.getChannelList()){
                        // Example: the entry "News_Channel1" splits into class "News" and name
                        // "Channel1", and matches only that channel under class News. An entry
                        // with no "_" has no name part, so it never matches.
                        String[] nameArr = data.split("_");
                        String clazzName = nameArr[0];
                        if(!TextUtils.isEmpty(clazzName) && clazzName.equals(liveChannel.getSrcParentClazzName())){
                            String channelName = nameArr.length > 1 ? nameArr[1] : "";
                            if(!TextUtils.isEmpty(channelName) && channelName.equals(liveChannel.getName())){
                                return modeList.getWay() == DMode.SingleMode ? DMode.MultiMode : DMode.SingleMode;
                            }
                        }
                    }

                }

            }
        }

        // Reached only when no rule matched; it returns the list's way stored above.
        return DownloadModeChooser.defaultMode;
    }

}
