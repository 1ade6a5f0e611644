/*
 * Connects Alice to Bob by picking Bob's network from the network-list dialog while Bob must
 * accept by hand. It then removes Bob from Alice's friends and checks that both sides end the
 * connection. The scan result is injected through Robolectric's WifiManager shadow and announced
 * with the scan-results broadcast the dialog listens for.
 */
package com.tortetix.silferfiletransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ConnectByListTest {

    @Test
    public void theSenderPicksTheReceiversNetworkFromTheListAndTheReceiverAcceptsThenRemovingEndsItOnBothSides() throws Exception {
        // Alice's Wi-Fi is on Bob's network, whose DHCP server is Bob.
        Phone.boot("Alice", "127.0.0.5", "TorteTix Bob", "127.0.0.4");
        try (Peer bob = new Peer("Bob", "127.0.0.4", "HomeWiFi", "127.0.0.1")) {
            // Turning auto-accept off makes the later "accept" command the step that lets the
            // connection through.
            bob.ask("set auto_accept_connection=false");
            assertEquals("state 1", bob.ask("receive"));

            Phone.main.findViewById(R.id.iv_search_rede).performClick();
            Phone.pump(600);
            ScanResult bobsNetwork = new ScanResult();
            bobsNetwork.SSID = "TorteTix Bob";
            bobsNetwork.capabilities = "[WPA2-PSK-CCMP][ESS]";
            WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
            // Setting the scan results alone is not enough; the broadcast below is what tells the
            // open dialog to read them.
            Shadows.shadowOf(wifi).setScanResults(Collections.singletonList(bobsNetwork));
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            Phone.pump(300);
            NetworkListDialog list = (NetworkListDialog) Phone.main.getSupportFragmentManager().findFragmentByTag("NetworkListDialog");
            ListView rows = list.getView().findViewById(R.id.lv);
            // The first row is built straight from the adapter with no recycled view, and its
            // connect button is clicked, so the test does not depend on the list being laid out.
            rows.getAdapter().getView(0, null, rows).findViewById(R.id.btt_connect).performClick();

            Phone.pump(1500);
            assertEquals("ok", bob.ask("accept"));
            assertTrue(Phone.waitFor(() -> Phone.friends().equals(Collections.singletonList("Bob")), 20000));
            assertEquals("Alice on", bob.waitFor("states", "Alice on", 20000));

            // Pending fragment transactions are run so FriendsFragment's layout holds Bob's row
            // before its first child is read.
            Phone.main.getSupportFragmentManager().executePendingTransactions();
            FriendsFragment.contentLayout.get().getChildAt(0).findViewById(R.id.imv_state).performClick();
            // clickMenuItem reports whether a menu item with that title was found and clicked.
            assertTrue(Phone.clickMenuItem("Remove"));
            assertTrue(Phone.waitFor(() -> Phone.friends().isEmpty(), 5000));
            assertEquals("Alice gone", bob.waitFor("states", "Alice gone", 20000));
        }
    }
}
