/*
 * Builds the fixed catalogue of issue categories offered for problem reports. It has playback
 * issues with seven items, usage issues with seven, and crash issues with four. Each category is a
 * named ExceptionTag holding ExceptionItem labels. A new list is built on every call, so a caller
 * may change what it gets without affecting later calls.
 */
package com.quavinia.base.manager;

import com.quavinia.base.bean.ExceptionItem;
import com.quavinia.base.bean.ExceptionTag;

import java.util.ArrayList;
import java.util.List;

public class ExceptionTagProvider {

    public static List<ExceptionTag> getExceptionTags(){
        List<ExceptionTag> data = new ArrayList<>();
        ExceptionTag playTag = new ExceptionTag();
        List<ExceptionItem> playList = new ArrayList<>();
        playList.add(new ExceptionItem("播放卡顿"));
        playList.add(new ExceptionItem("换台慢"));
        playList.add(new ExceptionItem("无法播放"));
        playList.add(new ExceptionItem("重复播放"));
        playList.add(new ExceptionItem("画面静止"));
        playList.add(new ExceptionItem("黑屏无内容"));
        playList.add(new ExceptionItem("声话不同步"));

        playTag.setName("播放异常");
        playTag.setList(playList);

        ExceptionTag useTag = new ExceptionTag();
        List<ExceptionItem> useList = new ArrayList<>();
        useList.add(new ExceptionItem("响应迟钝"));
        useList.add(new ExceptionItem("换台时跳台"));
        useList.add(new ExceptionItem("播放时跳台"));
        useList.add(new ExceptionItem("按键无反应"));
        useList.add(new ExceptionItem("全部频道黑屏"));
        useList.add(new ExceptionItem("收藏频道丢失"));
        useList.add(new ExceptionItem("开机启动无效"));

        useTag.setName("使用异常");
        useTag.setList(useList);

        ExceptionTag erroTag = new ExceptionTag();
        List<ExceptionItem> erroList = new ArrayList<>();
        erroList.add(new ExceptionItem("闪退"));
        erroList.add(new ExceptionItem("自动重启"));
        erroList.add(new ExceptionItem("换台闪退"));
        erroList.add(new ExceptionItem("播放时闪退"));

        erroTag.setName("崩溃异常");
        erroTag.setList(erroList);

        // The categories are added in this order, so callers receive playback, then usage, then
        // crash.
        data.add(playTag);
        data.add(useTag);
        data.add(erroTag);

        return data;
    }
}
