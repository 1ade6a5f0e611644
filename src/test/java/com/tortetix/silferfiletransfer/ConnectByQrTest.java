/*
 * Checks the QR join path: Bob's QR text is ":" + SSID + ">" + IP + "<". After Alice joins with
 * it, each side lists the other and Bob's receive query reports state 0.
 */
package com.tortetix.silferfiletransfer;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ConnectByQrTest {

    @Test
    public void theSenderJoinsTheReceiverByItsQrTextAndBothShowThePeer() throws Exception {
        Phone.boot("Alice", "127.0.0.3", "HomeWiFi", "127.0.0.1");
        try (Peer bob = new Peer("Bob", "127.0.0.2", "HomeWiFi", "127.0.0.1")) {
            assertEquals("state 1", bob.ask("receive"));
            String qr = bob.ask("qr");
            assertEquals(":HomeWiFi>127.0.0.2<", qr);

            Phone.joinByQr(qr, "Bob");
            assertEquals(Collections.singletonList("Bob"), Phone.friends());
            assertEquals("Alice", bob.waitFor("friends", "Alice", 20000));
            assertEquals("state 0", bob.ask("receive"));
        }
    }
}
