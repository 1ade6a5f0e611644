/*
 * Replaces two WifiP2pManager calls under Robolectric so the app's Wi-Fi Direct code gets answers.
 * discoverPeers always reports success, and requestPeers reports a copy of the nearby list that
 * tests fill. Both answers are posted to the main looper rather than given at once, so they arrive
 * only when the test runs that looper.
 */
package com.tortetix.silferfiletransfer;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Test helper: the phone's Wi-Fi Direct radio, where Robolectric's own shadow leaves a call to the
 * framework, which has no radio here. Discovery starts, and the radio reports the devices that a
 * test puts nearby.
 */
@Implements(WifiP2pManager.class)
public class WifiDirectRadio extends ShadowWifiP2pManager {
    /**
     * Static and never reset here; tests that use it must clear it first, as
     * WifiDirectPeersTest.nearby does.
     */
    static final java.util.ArrayList<WifiP2pDevice> nearby = new java.util.ArrayList<>();

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        // Copied when requested, so later changes to nearby cannot alter a report already posted.
        WifiP2pDeviceList found = new WifiP2pDeviceList(new java.util.ArrayList<>(nearby));
        new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(found));
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        // A null listener is accepted, and then nothing is posted.
        if (listener != null) new Handler(Looper.getMainLooper()).post(listener::onSuccess);
    }
}
