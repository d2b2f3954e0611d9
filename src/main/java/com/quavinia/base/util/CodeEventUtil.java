package com.quavinia.base.util;

import android.text.TextUtils;

import com.quavinia.base.event.UIEvent;

import org.greenrobot.eventbus.EventBus;

public class CodeEventUtil {

    /**
     * Posts a UIEvent only for the three exact codes. Anything else, including an empty code,
     * posts nothing.
     */
    public static void dispatchCode(String code) {
        if (TextUtils.isEmpty(code)) {
            return;
        }
        if ("180522".equals(code)) {
            EventBus.getDefault().post(new UIEvent(1001));
        } else if ("022116".equals(code)) {
            EventBus.getDefault().post(new UIEvent(1002));
        } else if ("161529".equals(code)) {
            EventBus.getDefault().post(new UIEvent(1003));
        }
    }


    public static boolean isValidKey(int code) {
        return (7 <= code && code <= 16) || (144 <= code && code <= 153);
    }

    /**
     * Maps either range onto 0..9, so 9 gives 2 and 146 gives 2. Any other code gives -1.
     */
    public static int keyIndex(int code) {
        if (7 <= code && code <= 16) {
            return code - 7;
        }
        if (144 <= code && code <= 153) {
            return code - 144;
        }
        return -1;
    }
}
