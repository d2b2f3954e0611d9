/*
 * Shows a debug overlay for playback: a title with mode and success count, elapsed time, a
 * numbered list of download sources with progress, and a block of device and stream details.
 * Callers push data through the update methods; each update replaces the text in its own TextView,
 * and a null or empty input leaves the previous text in place. show and hide only switch
 * visibility.
 */
package com.quavinia.galaxy.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dami.tv.R;
import com.quavinia.base.bean.DebugDownloadInfo;
import com.quavinia.base.bean.DebugInfo;
import com.quavinia.base.manager.ApiUrls;
import com.quavinia.base.util.HWInfoHelper;

import java.util.List;

public class ModeDebugView extends RelativeLayout {

    private TextView titleText;
    private TextView resultText;
    private TextView sourcesText;
    private TextView modeText;

    /**
     * Reused for each updateDebugInfo call and cleared first, so the text always holds only the
     * latest snapshot.
     */
    private StringBuilder infoBuilder = new StringBuilder();

    public ModeDebugView(Context context) {
        this(context, null);

    }

    public ModeDebugView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ModeDebugView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews(){
        LayoutInflater.from(getContext()).inflate(R.layout.view_mode_debug, this);
        titleText = findViewById(R.id.tvTitle);
        TextView detailText = findViewById(R.id.tvDetail);
        sourcesText = findViewById(R.id.tvSources);
        resultText = findViewById(R.id.tvResult);
        modeText = findViewById(R.id.tvMode);
    }

    public void hide(){
        setVisibility(View.GONE);
    }

    public void show(){
        setVisibility(View.VISIBLE);
    }

    public void updateTitle(String mode, int success, int all){
        // A mode of "A" with 3 successes out of 5 shows as A(3/5).
        titleText.setText(String.format("%s(%d/%d)", mode, success, all));
    }

    public void updateCostTime(long cost){
        resultText.setText("耗时：" + cost);
    }

    public void updateDownloadList(List<DebugDownloadInfo> list){
        if(list == null || list.isEmpty()){
            return;
        }

        StringBuilder builder = new StringBuilder();
        // Entries are numbered from 1. The first entry at 45 % with url u shows as "(1)   45%
        // u".
        int id = 1;
        for(DebugDownloadInfo info : list){
            builder.append("(" + id + ")").append("   ")
                    .append(info.getProgress())
                    .append("%    ")
                    .append(info.getUrl())
                    .append("\n");
            id++;
        }

        sourcesText.setText(builder.toString());
    }

    public void updateDebugInfo(DebugInfo debugInfo){
        if(debugInfo == null){
            return;
        }

        // Clearing reuses the builder's storage rather than allocating a new one on every update.
        if(infoBuilder.length() > 0){
            infoBuilder.delete(0, infoBuilder.length());
        }
        infoBuilder.append("芯片: ").append(HWInfoHelper.getInstance().getVendorVersion()).append("\n");
        infoBuilder.append("播放器: ").append(HWInfoHelper.getInstance().getPartner()).append("\n");
        infoBuilder.append("环境: ").append(ApiUrls.isTestMode() ? "测试" : "线上").append("\n");
        infoBuilder.append("模式: ").append(debugInfo.getPlayMode()).append("\n");
        infoBuilder.append("型号: ").append(HWInfoHelper.getInstance().getModel()).append("\n");
        infoBuilder.append("IP: ").append(HWInfoHelper.getInstance().getIpAddress()).append("\n");
        infoBuilder.append("UUID: ").append(HWInfoHelper.getInstance().getUuid()).append("\n");
        infoBuilder.append("渠道: ").append(HWInfoHelper.getInstance().getSerial()).append("\n");
        infoBuilder.append("AD: ").append(debugInfo.getAllDuration()).append("\n");
        // A negative remaining duration is shown as 0.
        infoBuilder.append("RD: ").append(debugInfo.getRestDuration() >= 0 ? debugInfo.getRestDuration() : 0).append("\n");
        // The download rate is divided by 1024 and labelled KB/s.
        infoBuilder.append("DS: ").append((debugInfo.getDowloadRate()/1024) + "KB/s").append("\n");
        infoBuilder.append("B: 5(").append(debugInfo.getPlayBuffer() + ")");

        modeText.setText(infoBuilder.toString());
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();

    }
}
