/*
 * Tests the drawer's web share. The picked files are served over HTTP at the link the screen
 * shows, both as a page of links and as downloads; Add More adds a file while the share runs, and
 * Finish closes the listening port. get makes one GET and returns the status, body and two
 * headers. listing reads the page's anchors into name and address pairs, which the test compares
 * against the source files.
 */
package com.tortetix.silferfiletransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class WebShareTest {

    /** A plain HTTP GET: the status, the body, then the headers Content-Disposition and Content-Type. */
    static Object[] get(String url) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        int status = http.getResponseCode();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // For 400 and above, getInputStream throws, so the error stream is read instead; it may be
        // null when there is no body.
        try (InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream()) {
            if (in != null) in.transferTo(body);
        }
        // Callers index by position: 0 is the Integer status, 1 the body bytes, 2
        // Content-Disposition, 3 Content-Type.
        return new Object[]{status, body.toByteArray(), http.getHeaderField("Content-Disposition"), http.getContentType()};
    }

    /** The files that the page at the link lists: each name with the address it downloads from. */
    static List<String[]> listing(String link) throws Exception {
        Object[] page = get(link + "/");
        assertEquals(200, page[0]);
        List<String[]> files = new ArrayList<>();
        // Only anchors with a double-quoted href and plain text match; group 2 is the shown name,
        // and group 1 is appended to the link as it stands.
        Matcher entry = Pattern.compile("<a href=\"([^\"]+)\">([^<]+)</a>").matcher(new String((byte[]) page[1], "UTF-8"));
        while (entry.find()) files.add(new String[]{entry.group(2), link + entry.group(1)});
        return files;
    }

    @Test
    public void theDrawersWebShareServesThePickedFilesToABrowserAddMoreAddsOneAndFinishClosesThePort() throws Exception {
        Phone.boot("Alice", "127.0.0.17", "HomeWiFi", "127.0.0.1");
        File outbox = new File(Environment.getExternalStorageDirectory(), "outbox");
        File[] files = {new File(outbox, "a.txt"), new File(outbox, "b.bin"), new File(outbox, "c.jpg")};
        // Sizes are 1000, 101000 and 201000 bytes.
        for (int i = 0; i < files.length; i++) Phone.fill(files[i], 1000 + 100_000 * i, i);
        Phone.tap(Phone.main.findViewById(R.id.ndrw_web_sharing));
        ActivityController<A_FilePicker> picker = Phone.pickFiles(outbox, files[0], files[1]);
        picker.get().findViewById(R.id.chat_ib_send).performClick();
        A_web_sharing sharing = Phone.open(A_web_sharing.class, Phone.started(A_web_sharing.class)).get();
        Phone.close(picker);
        String link = ((TextView) sharing.findViewById(R.id.tv_link)).getText().toString();
        // The link has to point at the phone's own address.
        assertTrue(link, link.startsWith("http://127.0.0.17:"));

        List<String[]> shared = listing(link);
        assertEquals(2, shared.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(files[i].getName(), shared.get(i)[0]);
            Object[] download = get(shared.get(i)[1]);
            assertEquals(200, download[0]);
            // Each download comes as an attachment under its own file name.
            assertEquals("attachment; filename=\"" + files[i].getName() + "\"", download[2]);
            assertArrayEquals(Files.readAllBytes(files[i].toPath()), (byte[]) download[1]);
        }
        // A path that names no listed file, and one that climbs out with an encoded "../", both
        // get 404.
        assertEquals(404, get(link + "/7")[0]);
        assertEquals(404, get(link + "/..%2Fa.txt")[0]);

        // Add More reopens the picker; the new file joins the end, so it is listed third.
        sharing.findViewById(R.id.btt_add_more).performClick();
        picker = Phone.pickFiles(outbox, files[2]);
        picker.get().findViewById(R.id.chat_ib_send).performClick();
        Phone.close(picker);
        shared = listing(link);
        assertEquals(3, shared.size());
        assertArrayEquals(Files.readAllBytes(files[2].toPath()), (byte[]) get(shared.get(2)[1])[1]);

        sharing.findViewById(R.id.btt_finish).performClick();
        assertTrue(sharing.isFinishing());
        URL server = new URL(link);
        // Polls for up to 3 seconds; a connection that succeeds is closed at once and counts as
        // not yet shut, and only a refused connect ends the wait.
        assertTrue("the port still takes connections", Phone.waitFor(() -> {
            try (Socket connected = new Socket(server.getHost(), server.getPort())) {
                return false;
            } catch (java.net.ConnectException refused) {
                return true;
            }
        }, 3000));
    }
}
