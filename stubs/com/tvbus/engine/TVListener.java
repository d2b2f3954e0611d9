// Stand-in for the TVBus engine's listener (com.tvbus.engine), which is not served here. Each
// callback gets the engine's JSON report.
package com.tvbus.engine;

public interface TVListener {
    void onInited(String json);

    void onStart(String json);

    void onPrepared(String json);

    void onInfo(String json);

    void onStop(String json);

    void onQuit(String json);
}
