/*
 * Turns numeric key presses into actions. isValidKey accepts digits from the top row or the
 * numeric keypad, and keyIndex maps either row to a value from 0 to 9. dispatchCode posts a
 * UIEvent on the default EventBus when an assembled code string equals one of three fixed codes.
 */
package com.quavinia.base.util;

import android.text.TextUtils;
import android.view.KeyEvent;

import com.quavinia.base.event.UIEvent;

import org.greenrobot.eventbus.EventBus;

public class CodeEventUtil {

    /**
     * A null or empty code, or a code matching none of the three constants, posts nothing.
     */
    public static void dispatchCode(String code) {
        if (TextUtils.isEmpty(code)) {
            return;
        }
        if ("180522".equals(code)) {
            EventBus.getDefault().post(new UIEvent(UIEvent.EVENT_OPEN_DEBUG));
        } else if ("022116".equals(code)) {
            EventBus.getDefault().post(new UIEvent(UIEvent.EVENT_OPEN_LOG));
        } else if ("161529".equals(code)) {
            EventBus.getDefault().post(new UIEvent(UIEvent.EVENT_CHANGE_HOST));
        }
    }


    public static boolean isValidKey(int code) {
        return (KeyEvent.KEYCODE_0 <= code && code <= KeyEvent.KEYCODE_9)
                || (KeyEvent.KEYCODE_NUMPAD_0 <= code && code <= KeyEvent.KEYCODE_NUMPAD_9);
    }

    public static int keyIndex(int code) {
        if (KeyEvent.KEYCODE_0 <= code && code <= KeyEvent.KEYCODE_9) {
            // Each row subtracts its own base, so KEYCODE_5 and KEYCODE_NUMPAD_5 both give 5, and
            // any other key gives -1.
            return code - KeyEvent.KEYCODE_0;
        }
        if (KeyEvent.KEYCODE_NUMPAD_0 <= code && code <= KeyEvent.KEYCODE_NUMPAD_9) {
            return code - KeyEvent.KEYCODE_NUMPAD_0;
        }
        return -1;
    }
}
