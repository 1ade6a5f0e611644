/*
 * Checks that a running web share is announced to another device on the same network. The peer's
 * grid gains a "web" entry for the phone while A_web_sharing runs and goes back to the plain entry
 * once Finish is pressed. The phone is given a small DHCP network so its broadcasts reach the
 * address where the peer listens; the web share is opened through the drawer's beginner mode and
 * its receive option.
 */
package com.tortetix.silferfiletransfer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebShareAnnouncedTest {

    @Test
    public void anotherDevicesGridShowsTheWebShareWhileItRunsAndDropsItAfterFinish() throws Exception {
        Phone.boot("Alice", "127.0.0.32", "HomeWiFi", "127.0.0.1");
        // On this network the broadcast address, 127.0.0.35, is where Bob's phone listens.
        Phone.dhcp("127.0.0.32", "127.0.0.1", "255.255.255.252");
        // Broadcasting the join lets the app pick up the new network before the peer starts.
        RuntimeEnvironment.getApplication().sendBroadcast(Phone.joined());
        Phone.pump(300);
        try (Peer bob = new Peer("Bob", "127.0.0.35", "HomeWiFi", "127.0.0.1")) {
            // The peer's grid starts empty, so every later entry comes from the phone.
            assertEquals("", bob.ask("grid"));
            Phone.tap(Phone.main.findViewById(R.id.ndrw_beginner_mode));
            A_beginner_mode easy = Phone.open(A_beginner_mode.class, Phone.started(A_beginner_mode.class)).get();
            easy.findViewById(R.id.tv_receive).performClick();
            A_web_sharing sharing = Phone.open(A_web_sharing.class, Phone.started(A_web_sharing.class)).get();
            assertEquals("Alice|Alice web", bob.waitFor("grid", "Alice|Alice web", 10000));

            sharing.findViewById(R.id.btt_finish).performClick();
            // Only the plain entry is left once the share ends.
            assertEquals("Alice", bob.waitFor("grid", "Alice", 10000));
        }
    }
}
