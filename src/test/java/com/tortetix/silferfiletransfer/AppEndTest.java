/*
 * Robolectric test that starts the main screen with Wi-Fi off and runs every service the app
 * starts. It checks that the QR-reader button turns Wi-Fi on, and that finishing and destroying
 * the activity turns it off again. Services are created by hand because Robolectric only records
 * started services and does not run them.
 */
package com.tortetix.silferfiletransfer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppEndTest {

    @Test
    @SuppressWarnings("unchecked")
    public void endingTheAppPutsWifiBackAsItWas() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Phone.checkUpdatesLocally();
        // The preference is written before the activity is built, so MainActivity reads the value
        // on its first start.
        app.getSharedPreferences("user_preference", 0).edit().putBoolean("welcome", false).commit();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi begins off, so the final assertFalse checks that it was put back, not that it
        // stayed at a default.
        wifi.setWifiEnabled(false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The system runs the services that the app starts.
        for (Intent started; (started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // The loop drains Robolectric's queue of started services. It looks up each class from
            // the intent's component name, creates it, and delivers startCommand with flags 0 and
            // start id 1. A service started during this loop is also picked up, because the queue
            // is polled until it returns null.
            Robolectric.buildService((Class<? extends Service>) Class.forName(started.getComponent().getClassName()), started).create().startCommand(0, 1);
        }
        Phone.pump(1500);

        main.get().findViewById(R.id.fab_qr_reafer).performClick();
        assertTrue(wifi.isWifiEnabled());
        // Two back presses are needed before the activity reports isFinishing.
        main.get().onBackPressed();
        main.get().onBackPressed();
        assertTrue(main.get().isFinishing());
        // Wi-Fi is checked only after destroy, so the test ties putting Wi-Fi back to the
        // activity's teardown.
        main.pause().stop().destroy();
        assertFalse(wifi.isWifiEnabled());
    }
}
