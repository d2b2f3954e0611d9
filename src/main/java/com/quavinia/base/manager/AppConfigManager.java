package com.quavinia.base.manager;

import com.quavinia.base.util.DataStore;

/**
 * The user's play settings from the menu: decoder, screen ratio, up/down direction and autostart.
 * Each is kept in the DataStore preferences and read when the singleton is built.
 */
public class AppConfigManager {

    /** Decode modes, in the order of the menu's decoder rows. */
    public static final int MODE_AUTO = 0;
    public static final int MODE_SYSTEM = 1;
    public static final int MODE_SOFTWARE = 2;
    public static final int MODE_FAST = 3;

    /** Player types that a decode mode selects. */
    public static final int PLAYER_TYPE_SYSTEM = 1;
    public static final int PLAYER_TYPE_IJK = 3;
    public static final int PLAYER_TYPE_EXO = 5;

    /** Screen types: full screen, 4:3, 16:9. */
    public static final int SCREEN_TYPE_DEFAULT = 0;
    public static final int SCREEN_TYPE_FIRST = 1;
    public static final int SCREEN_TYPE_SECOND = 2;

    private static final String KEY_DECODE = "config_decode_mode";
    private static final String KEY_SCREEN = "config_screen_type";
    private static final String KEY_TOP_SWITCH = "config_top_switch";
    private static final String KEY_AUTO_START = "config_auto_start";

    private static AppConfigManager instance;

    public static AppConfigManager getInstance() {
        if (instance == null) {
            synchronized (AppConfigManager.class) {
                if (instance == null) {
                    instance = new AppConfigManager();
                }
            }
        }
        return instance;
    }

    private int decodeMode;
    private int screenType;
    private boolean topSwitch;
    private boolean autoStart;

    private AppConfigManager() {
        decodeMode = readInt(KEY_DECODE, MODE_AUTO);
        screenType = readInt(KEY_SCREEN, SCREEN_TYPE_DEFAULT);
        topSwitch = readBoolean(KEY_TOP_SWITCH, true);
        autoStart = readBoolean(KEY_AUTO_START, false);
    }

    private static int readInt(String key, int def) {
        Object value = DataStore.getPref(key, def);
        return value instanceof Integer ? (Integer) value : def;
    }

    private static boolean readBoolean(String key, boolean def) {
        Object value = DataStore.getPref(key, def);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    /** The decoder row chosen in the menu (MODE_AUTO .. MODE_FAST). */
    public int getDecodeMode() {
        return decodeMode;
    }

    public void setDecodeMode(int mode) {
        if (mode < MODE_AUTO || mode > MODE_FAST) return;
        decodeMode = mode;
        DataStore.putPref(KEY_DECODE, mode);
    }

    /**
     * The decode mode to play with: the chosen one, or for MODE_AUTO the backend's player strategy
     * (exo: fast, ijk: software) and otherwise the system decoder.
     */
    public int getEffectiveDecodeMode() {
        if (decodeMode != MODE_AUTO) {
            return decodeMode;
        }
        if (PlayerStrategyManager.getInstance().isExoPlayer()) {
            return MODE_FAST;
        }
        if (PlayerStrategyManager.getInstance().isIjkPlayer()) {
            return MODE_SOFTWARE;
        }
        return MODE_SYSTEM;
    }

    /** The player that the effective decode mode uses. */
    public int getPlayerType() {
        int mode = getEffectiveDecodeMode();
        if (mode == MODE_FAST) {
            return PLAYER_TYPE_EXO;
        } else if (mode == MODE_SOFTWARE) {
            return PLAYER_TYPE_IJK;
        }
        return PLAYER_TYPE_SYSTEM;
    }

    public int getScreenType() {
        return screenType;
    }

    /** Steps full screen, 4:3, 16:9 and back to full screen. */
    public void nextScreenType() {
        screenType = (screenType + 1) % 3;
        DataStore.putPref(KEY_SCREEN, screenType);
    }

    /** True: channel up/down in the forward direction (the default). */
    public boolean isTopSwitch() {
        return topSwitch;
    }

    public void setTopSwitch(boolean topSwitch) {
        this.topSwitch = topSwitch;
        DataStore.putPref(KEY_TOP_SWITCH, topSwitch);
    }

    /** Whether the app starts when the device boots. */
    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        DataStore.putPref(KEY_AUTO_START, autoStart);
    }
}
