/*
 * Plain started service that holds the shared hotspotConfig used by ServiceTorteTix and keeps its
 * first instance. Started with an intent, it asks to be restarted; on a system restart with a null
 * intent, or when the task is removed, it resets the Wi-Fi state through
 * ServiceTorteTix.hotspotManager and stops itself.
 */
package com.tortetix.silferfiletransfer;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.IBinder;

public class TorteTix_services extends Service {
    static WifiConfiguration hotspotConfig;
    static TorteTix_services instance;
    static boolean enabled=true, started, stopping;

    @Override
    public void onCreate() {
        super.onCreate();
        // Only the first created instance is kept.
        if(instance==null)
            instance=this;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what the system delivers when it restarts a sticky service after
        // killing it.
        if(intent==null){
            if(ServiceTorteTix.hotspotManager!=null)
                ServiceTorteTix.hotspotManager.resetWifiState(true);
            stopSelf();
            return Service.START_NOT_STICKY;
        } else
            return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            // Recordings are cleared before the Wi-Fi reset, and any exception here is ignored.
            AppUtils.clearRecordings();
            if (ServiceTorteTix.hotspotManager != null)
                ServiceTorteTix.hotspotManager.resetWifiState(true);
            super.onTaskRemoved(rootIntent);
            stopSelf();
        } catch(Exception e) {
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }


}
