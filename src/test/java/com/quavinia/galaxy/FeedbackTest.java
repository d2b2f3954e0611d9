package com.quavinia.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.dami.tv.R;
import com.quavinia.base.util.HWInfoHelper;

import org.junit.Test;

/** MENU row 3 lists the problem tags and items; OK on an item sends the report and shows the service code and QR image. */
public class FeedbackTest extends AppTestBase {

    @Test
    public void feedbackIsSentAndResultShowsCodeAndQr() {
        launchLive();
        press("MENU", "DOWN", "DOWN", "DOWN", "OK");
        assertTrue(screen(), app.focus().contains("lvFeedback"));
        assertTrue(screen(), app.texts().containsAll(java.util.Arrays.asList("播放异常", "使用异常", "崩溃异常", "播放卡顿", "声话不同步")));
        press("DOWN");
        assertTrue(screen(), app.texts().contains("按键无反应"));
        press("RIGHT", "OK");
        assertTrue(screen(), awaitText("反馈成功", 5));
        String code = HWInfoHelper.getInstance().getOrCreateId();
        assertTrue(code, code.matches("\\d{6,}"));
        assertTrue(screen(), app.texts().contains("感谢您的反馈，您的服务码为:" + code + "把服务码交给客服即可"));
        assertTrue(screen(), app.texts().contains("ukey:" + code));
        ImageView qr = app.activity.findViewById(R.id.ivQRImage);
        assertEquals(View.VISIBLE, qr.getVisibility());
        assertNotNull(qr.getDrawable());

        // With the backend gone the report fails: the result says so with its status code and offers a retry.
        press("BACK", "MENU", "DOWN", "DOWN", "DOWN", "OK", "RIGHT");
        backend.stop();
        press("OK");
        // The report runs on a real thread; under load the refused connection can take a while to surface.
        assertTrue(screen(), awaitText("反馈失败", 15));
        assertTrue(screen(), app.texts().contains("由于网络或者其他原因，您的问题提交失败, 状态码:-1"));
        assertTrue(screen(), app.focus().contains("btnRetry"));
    }
}
