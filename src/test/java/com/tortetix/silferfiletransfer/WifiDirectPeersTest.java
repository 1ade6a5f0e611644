/*
 * Checks the Wi-Fi Direct side of the connect tab. Devices that WifiDirectRadio reports appear in
 * the grid marked "direct", an empty report clears them, and tapping one sets the address being
 * connected to. Once a group forms on the tapped peer's network address, the two sides connect and
 * each lists the other as a friend.
 */
package com.tortetix.silferfiletransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WifiDirectPeersTest {

    /** The radio finds these devices nearby and says that its peer list changed. */
    static void nearby(String... namesAndAddresses) {
        // Each call replaces the whole list, so it is a complete report; the static list is also
        // cleared of anything a previous test left.
        WifiDirectRadio.nearby.clear();
        // Arguments come in name, address pairs; an odd count throws when the last address is
        // read.
        for (int i = 0; i < namesAndAddresses.length; i += 2) {
            WifiP2pDevice device = new WifiP2pDevice();
            device.deviceName = namesAndAddresses[i];
            device.deviceAddress = namesAndAddresses[i + 1];
            WifiDirectRadio.nearby.add(device);
        }
        // Sends the same broadcast the framework sends when its peer list changes, so the app asks
        // for peers again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        Phone.pump(500);
    }

    @Test
    public void devicesTheRadioFindsShowInTheGridAnEmptyListTakesThemAwayAndATapConnects() throws Exception {
        Phone.boot("Alice", "127.0.0.40", "HomeWiFi", "127.0.0.1");
        try (Peer bob = new Peer("Bob", "127.0.0.41", "HomeWiFi", "127.0.0.1")) {
            assertEquals("state 1", bob.ask("receive"));
            Phone.main.findViewById(R.id.tb_connect).performClick();
            nearby("Carol", "02:00:00:00:00:42", "Bob", "02:00:00:00:00:41");
            // Bob is listed first although Carol was reported first.
            assertEquals(Arrays.asList("Bob direct", "Carol direct"), Phone.grid());
            nearby();
            // An empty report clears every direct tile.
            assertEquals(Arrays.asList(), Phone.grid());
            nearby("Carol", "02:00:00:00:00:42", "Bob", "02:00:00:00:00:41");
            GridView grid = Phone.main.gridView;
            // Tile 0 is Bob's, per the order checked above, so the address expected next is Bob's.
            grid.performItemClick(grid.getChildAt(0), 0, 0);
            Phone.pump(500);
            WifiDirectManager direct = ServiceTorteTix.wifiDirectManager;
            assertEquals("02:00:00:00:00:41", direct.connectingAddress);

            // The group is reported formed on the peer's network address; after that, the friend
            // has to show up on both sides.
            Phone.groupFormed("127.0.0.41");
            assertTrue(Phone.waitFor(() -> Phone.friends().equals(Arrays.asList("Bob")), 20000));
            assertEquals("Alice", bob.waitFor("friends", "Alice", 20000));
        }
    }
}
