/*
 * Serves a version number over local HTTP, points the update_url setting at it, then starts
 * MainActivity three times. A served 30 shows no dialog, a served 31 shows the update dialog whose
 * OK opens the store page, and a third start on the same day makes no request at all, as the read
 * counter shows. The handler counts every request in reads and answers with whatever served holds
 * at that moment.
 */
package com.tortetix.silferfiletransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** The update check reads a version number served on this machine, where the setting points it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * Changed between starts on the test thread and read by the server's handler when a request
     * comes in.
     */
    String served;
    /**
     * Atomic because the server thread increments it while the test thread reads it.
     */
    final AtomicInteger reads = new AtomicInteger();

    void start() {
        // Each start builds a fresh MainActivity and keeps it in Phone.main, which the Phone
        // helpers use.
        Phone.main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.pump(1500);
    }

    @Test
    public void aNewerVersionBringsTheUpdateDialogTheSameOneNothingAndTheSameDayNoSecondRead() throws Exception {
        // Port 0 lets the system pick a free port, read back when update_url is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.25", 0), 0);
        server.createContext("/version.txt", exchange -> {
            reads.incrementAndGet();
            byte[] body = served.getBytes("UTF-8");
            // The length is known up front, so the response is sent with a fixed length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            RuntimeEnvironment.getApplication().getSharedPreferences("user_preference", 0).edit().putBoolean("welcome", false)
                    .putString("update_url", "http://127.0.0.25:" + server.getAddress().getPort() + "/version.txt").commit();
            served = "30";
            start();
            assertEquals(1, reads.get());
            assertNull(Phone.shownMessage());

            served = "31";
            start();
            assertEquals(2, reads.get());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.m67), Phone.shownMessage());
            Phone.clickDialogButton(R.id.btt_ok);
            // Pressing OK has to open the app's store page.
            assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.tortetix.silferfiletransfer"), Phone.viewed());

            served = "99";
            start();
            // The count stays at 2 even though 99 is now served: the third start makes no request,
            // so the higher number is never seen.
            assertEquals(2, reads.get());
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
