/*
 * Tests UDP discovery on port 1995. It catches Alice's own announcement, sends announcement
 * packets from Bob's address, and checks how the device grid reacts. It then connects by tapping
 * the grid and again through Bob's QR code over Wi-Fi Direct, which leaves Bob listed twice.
 */
package com.tortetix.silferfiletransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    /**
     * Sends a UTF-8 text packet to Alice's address on port 1995, then pumps so the app handles it
     * before the caller reads the grid.
     */
    static void send(DatagramSocket from, String packet) throws Exception {
        byte[] data = packet.getBytes("UTF-8");
        from.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.22"), 1995));
        Phone.pump(500);
    }

    @Test
    public void theAppAnnouncesItselfListsAnnouncedDevicesConnectsToOneAndJoinsByWifiDirect() throws Exception {
        // Bound to the loopback broadcast address on port 1995 before Alice boots, so her first
        // announcement is caught. The 10-second timeout makes receive fail instead of hang if no
        // announcement comes.
        try (DatagramSocket network = new DatagramSocket(new InetSocketAddress("127.255.255.255", 1995))) {
            network.setSoTimeout(10000);
            Phone.boot("Alice", "127.0.0.22", "HomeWiFi", "127.0.0.1");
            DatagramPacket announced = new DatagramPacket(new byte[512], 512);
            network.receive(announced);
            // Only the prefix is checked; the fields after "FileBeam:Alice:1:0:" are left open.
            assertTrue(new String(announced.getData(), 0, announced.getLength(), "UTF-8").startsWith("FileBeam:Alice:1:0:"));
        }
        try (Peer bob = new Peer("Bob", "127.0.0.21", "HomeWiFi", "127.0.0.1");
             DatagramSocket fromBob = new DatagramSocket(new InetSocketAddress("127.0.0.21", 0))) {
            assertEquals("ok", bob.ask("p2p 02:00:00:00:00:21"));
            assertEquals("state 1", bob.ask("receive"));
            Phone.main.findViewById(R.id.tb_connect).performClick();

            // With fourth field 1 the grid holds two entries; the same sender with fourth field 2
            // leaves one.
            send(fromBob, "FileBeam:Bob:1:1:8080:");
            assertEquals(2, Phone.grid().size());
            send(fromBob, "FileBeam:Bob:1:2:8080:");
            assertEquals(1, Phone.grid().size());
            // A packet with fewer fields leaves the grid as it was.
            send(fromBob, "FileBeam:Mallory:1");
            assertEquals(1, Phone.grid().size());
            GridView grid = Phone.main.gridView;
            grid.performItemClick(grid.getChildAt(0), 0, 0);
            assertTrue(Phone.waitFor(() -> Phone.friends().equals(Arrays.asList("Bob")), 20000));

            // Bob's QR code carries his Wi-Fi Direct address; scanning it asks the radio to connect there.
            String qr = bob.ask("qr");
            // Unlike the Wi-Fi QR, this code carries the TorteTix SSID and Bob's Wi-Fi Direct
            // address in place of an IP.
            assertEquals(":TorteTix>02:00:00:00:00:21<", qr);
            Phone.scanQr(qr);
            Phone.pump(500);
            WifiDirectManager direct = ServiceTorteTix.wifiDirectManager;
            assertEquals("02:00:00:00:00:21", direct.connectingAddress);

            Phone.groupFormed("127.0.0.21");
            assertTrue(Phone.waitFor(() -> Phone.friends().equals(Arrays.asList("Bob", "Bob")), 20000));
            assertEquals("Alice on|Alice on", bob.waitFor("states", "Alice on|Alice on", 20000));
        }
    }
}
