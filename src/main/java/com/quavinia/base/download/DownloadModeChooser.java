/*
 * Picks a download strategy for a channel and tracks which source to try next. prepare must run
 * first: it loads the channel's mode from DModeManager, copies the given sources into an internal
 * list and resets the cursor sourceIndex to -1. chooseMode then maps an action code to a strategy.
 * Code 0 builds a first attempt, codes 1 to 8 step the cursor with wrap-around, and codes 9 and
 * 111 retry the source at the current cursor; every non-zero branch hands a SingleDownloadMode a
 * one-element list. Codes not listed leave the result null.
 */
package com.quavinia.base.download;

import android.util.Log;

import com.quavinia.base.activation.ActiveManager;
import com.quavinia.base.bean.DMode;
import com.quavinia.base.bean.LiveChannel;
import com.quavinia.base.bean.LiveChannelSource;
import com.quavinia.base.manager.DModeManager;
import com.quavinia.base.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class DownloadModeChooser {
    private List<LiveChannelSource>  sources;
    private int mode = 0;
    /**
     * -1 means no source has been picked yet, so the first forward step lands on index 0.
     */
    private int sourceIndex = -1;

    public DownloadModeChooser() {
        this.sources = new ArrayList<>();
    }

    public void prepare(LiveChannel liveChannel , List<LiveChannelSource> sources){
        mode = DModeManager.getInstance().getModeForChannel(liveChannel);
        Log.i("test_mode", "模型:"+mode);
        // The list is cleared even when the new sources are null or empty, which makes chooseMode
        // return null; the cursor is reset only when something was copied, so an empty call keeps
        // the old index.
        this.sources.clear();
        if (sources != null && !sources.isEmpty()) {
            this.sources.addAll(sources);
            sourceIndex = -1;
        }
    }

    public void setSourceIndex(int sourceIndex) {
        this.sourceIndex = sourceIndex;
    }

    public int getSourceIndex() {
        return sourceIndex;
    }

    public DownloadMode chooseMode(int error){
        if ( sources == null ||sources.isEmpty() )  return null;
        DownloadMode downloadMode = null;
        switch (error) {
            case 0:
                // Example: three sources and a mode other than SingleMode give MultiDownloadMode
                // on an activated device, otherwise SingleDownloadMode, which uses only the first
                // source.
                if (mode == DMode.SingleMode) {
                    downloadMode = new SingleDownloadMode();
                } else if (sources.size() == 1) {
                    downloadMode = new SingleDownloadMode();
                } else if (sources.size() > 1) {
                    if (ActiveManager.getInstance().isActivated()) {
                        downloadMode = new MultiDownloadMode();
                    } else {
                        downloadMode = new SingleDownloadMode();
                    }
                } else return null;
                // The whole list is passed on; MultiDownloadMode queues all of it, while
                // SingleDownloadMode keeps only the first entry. The cursor is not moved by this
                // branch.
                downloadMode.addSources(sources);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // 5 切换到上一个源，其余切换到下一个源
                if (error == 5) {
                    if (-- sourceIndex < 0)
                        sourceIndex = sources.size() - 1;
                } else {
                    if (++ sourceIndex >= sources.size())
                        sourceIndex = 0;
                }
                LiveChannelSource source1 = sources.get(sourceIndex);
                Logger.info("DownloadModeChooser","源位置：" + sourceIndex + "  url: " +source1.getUrl() + "  action:" + error);
                downloadMode = new SingleDownloadMode();
                // A fresh one-element list, so the strategy only ever sees the chosen source.
                List<LiveChannelSource> ls = new ArrayList<>();
                ls.add(source1);
                downloadMode.addSources(ls);
                break;
            case 9:
                // Reuses the cursor without moving it, retrying the same source; case 111 below
                // does the same.
                LiveChannelSource source2 = sources.get(sourceIndex);
                Logger.info("DownloadModeChooser", "源位置：" + sourceIndex + "  url: " + source2.getUrl() + "  action:" + error);
                downloadMode = new SingleDownloadMode();
                List<LiveChannelSource> ls2 = new ArrayList<>();
                ls2.add(source2);
                downloadMode.addSources(ls2);
                break;
            case 111:
                LiveChannelSource source3 = sources.get(sourceIndex);
                Logger.info("DownloadModeChooser", "源位置：" + sourceIndex + "  url: " + source3.getUrl() + "  action:" + error);
                downloadMode = new SingleDownloadMode();
                List<LiveChannelSource> ls3 = new ArrayList<>();
                ls3.add(source3);
                downloadMode.addSources(ls3);
                break;
        }

        return downloadMode;
    }

    public int getSourceCount(){
        return sources == null ? 0 : sources.size();
    }

    public static int defaultMode = 0;
}
