// Stand-in for the TVBus engine's host service (com.tvbus.engine.TVService), which is not served
// here. The stand-in TVCore runs in-process, so the service has nothing to run.
package com.tvbus.engine;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class TVService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
