/*
 * Tests easy mode's browser sharing. The receive row serves an upload form, stores posted files
 * under the easy-mode folder by type, renames a clashing name, and answers a post with no file.
 * The stream row then shares a picked picture that the browser shows in place. Multipart bodies
 * are built by hand so boundaries and line ends are exact.
 */
package com.tortetix.silferfiletransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EasyWebShareTest {

    /** One part of a multipart/form-data body, as a browser's form sends it. */
    static void part(ByteArrayOutputStream body, String disposition, byte[] data) throws Exception {
        // Every part starts with "--xyz" and a CRLF, then the headers and a blank line, then the
        // data with a closing CRLF. The boundary must match the one declared in post's
        // Content-Type.
        body.write(("--xyz\r\nContent-Disposition: form-data; " + disposition + "\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        body.write(data);
        body.write("\r\n".getBytes("UTF-8"));
    }

    /** Posts a form's body as a browser does, and returns the page that answers it. */
    static String post(String url, ByteArrayOutputStream body) throws Exception {
        // The closing "--xyz--" is written into the caller's buffer, so a body must be reset
        // before it is reused, as is done before the second post.
        body.write("--xyz--\r\n".getBytes("UTF-8"));
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=xyz");
        try (OutputStream out = http.getOutputStream()) {
            body.writeTo(out);
        }
        // Any status other than 200 fails here, before the page is read.
        assertEquals(200, http.getResponseCode());
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    static String link(A_web_sharing sharing) {
        return ((TextView) sharing.findViewById(R.id.tv_link)).getText().toString();
    }

    @Test
    public void theReceiveRowStoresABrowsersUploadsInEasyModesFolderByTypeAndTheStreamRowServesAPictureToShowInPlace() throws Exception {
        Phone.boot("Alice", "127.0.0.28", "HomeWiFi", "127.0.0.1");
        File photo = new File(Environment.getExternalStorageDirectory(), "outbox/photo.jpg");
        Phone.fill(photo, 70_000, 1);
        // Text that holds most of the boundary, and line ends, is stored as it is.
        byte[] notes = "one\r\n--xy\r\r\n--xy-two\r".getBytes("UTF-8");
        byte[] otherNotes = "three".getBytes("UTF-8");

        Phone.tap(Phone.main.findViewById(R.id.ndrw_beginner_mode));
        A_beginner_mode easy = Phone.open(A_beginner_mode.class, Phone.started(A_beginner_mode.class)).get();
        easy.findViewById(R.id.tv_receive).performClick();
        A_web_sharing receiving = Phone.open(A_web_sharing.class, Phone.started(A_web_sharing.class)).get();
        String form = new String((byte[]) WebShareTest.get(link(receiving) + "/")[1], "UTF-8");
        assertTrue(form, form.contains("<form method=\"post\" enctype=\"multipart/form-data\">"));

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        part(body, "name=\"file\"; filename=\"photo.jpg\"", Files.readAllBytes(photo.toPath()));
        part(body, "name=\"file\"; filename=\"notes.txt\"", notes);
        // The name "../notes.txt" collides with notes.txt and is stored as Files/notes-1.txt,
        // inside the folder.
        part(body, "name=\"file\"; filename=\"../notes.txt\"", otherNotes);
        String page = post(link(receiving) + "/", body);
        assertTrue(page, page.contains("photo.jpg") && page.contains("notes.txt") && page.contains("notes-1.txt"));
        // The easy-mode folder comes from the beginner_storage preference, with TorteTix appended.
        File folder = new File(Phone.main.getSharedPreferences("user_preference", 0).getString("beginner_storage", ""), "TorteTix");
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(folder, "Pictures/photo.jpg").toPath()));
        assertArrayEquals(notes, Files.readAllBytes(new File(folder, "Files/notes.txt").toPath()));
        assertArrayEquals(otherNotes, Files.readAllBytes(new File(folder, "Files/notes-1.txt").toPath()));

        body.reset();
        part(body, "name=\"comment\"", "no file".getBytes("UTF-8"));
        assertTrue(post(link(receiving) + "/", body).contains("No file was sent."));
        // A form with no file part changes nothing: Files still holds two files and Pictures one.
        assertEquals(2, new File(folder, "Files").list().length);
        assertEquals(1, new File(folder, "Pictures").list().length);

        // The stream row ends that share and starts one whose picture the browser shows in place.
        easy.findViewById(R.id.tv_stream).performClick();
        ActivityController<A_FilePicker> picker = Phone.pickFiles(photo.getParentFile(), photo);
        picker.get().findViewById(R.id.chat_ib_send).performClick();
        A_web_sharing streaming = Phone.open(A_web_sharing.class, Phone.started(A_web_sharing.class)).get();
        // Path "/0" asks for the first shared file. Element 1 of the result holds the body bytes,
        // element 3 must be image/jpeg, and element 2 must be null.
        Object[] shown = WebShareTest.get(link(streaming) + "/0");
        assertArrayEquals(Files.readAllBytes(photo.toPath()), (byte[]) shown[1]);
        assertEquals("image/jpeg", shown[3]);
        assertNull(shown[2]);
    }
}
