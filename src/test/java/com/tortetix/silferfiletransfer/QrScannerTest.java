/*
 * A QR code goes from a receiving peer to the main screen. Bob is put into receiving and writes
 * his code as an image; the test decodes it and hands the result to the scanner. Alice must then
 * list Bob as a friend and Bob must list Alice. After Bob closes, a web address scanned from a
 * code is opened in a viewer. Plain text neither opens a page nor changes the friend list. scan
 * drives the scanner activity and carries its result back by hand.
 */
package com.tortetix.silferfiletransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.Collections;

import me.dm7.barcodescanner.zxing.sample.SimpleScannerActivity;

@RunWith(RobolectricTestRunner.class)
public class QrScannerTest {

    /** The Connect tab's QR button opens the scanner; the camera sees this code; its answer goes back to the main screen. */
    static void scan(Result seen) throws Exception {
        Phone.main.findViewById(R.id.fab_qr_reafer).performClick();
        ShadowActivity.IntentForResult toScanner = Shadows.shadowOf(Phone.main).getNextStartedActivityForResult();
        // The request code that the main screen uses to start the scanner.
        assertEquals(50000, toScanner.requestCode);
        ActivityController<SimpleScannerActivity> scanner = Phone.open(SimpleScannerActivity.class, toScanner.intent);
        Phone.pump(300);
        // Handing the scanner a result must finish it, with its result code and data set.
        scanner.get().handleResult(seen);
        assertTrue(scanner.get().isFinishing());
        ShadowActivity shadow = Shadows.shadowOf(scanner.get());
        // Robolectric does not deliver results by itself, so the scanner's result is passed to the
        // main screen explicitly.
        Shadows.shadowOf(Phone.main).receiveResult(toScanner.intent, shadow.getResultCode(), shadow.getResultIntent());
        Phone.close(scanner);
    }

    @Test
    public void theScannerReadsTheReceiversCodeAndConnectsAndTreatsOtherTextAsTheCodeDoes() throws Exception {
        Phone.boot("Alice", "127.0.0.19", "HomeWiFi", "127.0.0.1");
        try (Peer bob = new Peer("Bob", "127.0.0.18", "HomeWiFi", "127.0.0.1")) {
            // Bob must be receiving before his code is read.
            assertEquals("state 1", bob.ask("receive"));
            Result seen;
            // The image file holds the width, the height, then width × height pixels, each a
            // big-endian int. A 200 by 200 image gives 40000 pixel ints after the two sizes.
            try (DataInputStream image = new DataInputStream(new FileInputStream(bob.ask("qrImage")))) {
                int width = image.readInt();
                int height = image.readInt();
                int[] pixels = new int[width * height];
                for (int i = 0; i < pixels.length; i++) pixels[i] = image.readInt();
                seen = PeerApp.decode(width, height, pixels);
            }
            // The QR button lives on the Connect tab, so that tab is opened first.
            Phone.main.findViewById(R.id.tb_connect).performClick();
            scan(seen);
            // Both sides are polled for up to 20 seconds until each lists the other.
            assertTrue(Phone.waitFor(() -> Phone.friends().equals(Collections.singletonList("Bob")), 20000));
            assertEquals("Alice", bob.waitFor("friends", "Alice", 20000));
        }

        // With Bob closed, a web address opens in a viewer.
        scan(new Result("http://example.org/page", null, null, BarcodeFormat.QR_CODE));
        Phone.pump(300);
        assertEquals(Uri.parse("http://example.org/page"), Phone.viewed());
        // Plain text opens nothing, and Bob stays the only friend.
        scan(new Result("just some text", null, null, BarcodeFormat.QR_CODE));
        Phone.pump(300);
        assertNull(Phone.viewed());
        assertEquals(Collections.singletonList("Bob"), Phone.friends());
    }
}
