/*
 * Tests the idle timer's decision to leave receive mode. FileTransferServer.state is 1 after the
 * hotspot toggle, and the timer task sets it back to 0 only once SocketTransfer.activeTransfers is
 * empty.
 */
package com.tortetix.silferfiletransfer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @Test
    public void theIdleTimerTurnsReceiveModeOffOnlyWhenNoTransferRuns() throws Exception {
        Phone.boot("Alice", "127.0.0.24", "HomeWiFi", "127.0.0.1");
        HotspotFragment.toggleHotspot();
        Phone.pump(500);
        assertEquals(1, FileTransferServer.state);
        // The user leaves the app; the timer's time passes while a transfer runs, then again once it is over.
        Phone.screen.pause().stop();
        ClientSession transfer = new ClientSession();
        // A ClientSession in the shared static activeTransfers list is all the timer needs to
        // count a transfer as running.
        SocketTransfer.activeTransfers.add(transfer);
        MyApplication.instance.new IdleTimerTask().run();
        Phone.pump(300);
        assertEquals(1, FileTransferServer.state);
        // The session must be removed before the second run, or the timer would keep receive mode
        // on again. The list is static, so leaving it filled would also carry into later tests.
        SocketTransfer.activeTransfers.remove(transfer);
        MyApplication.instance.new IdleTimerTask().run();
        Phone.pump(300);
        assertEquals(0, FileTransferServer.state);
    }
}
