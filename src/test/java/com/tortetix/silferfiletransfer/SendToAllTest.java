/*
 * Checks that one send reaches two connected peers from two starting points: the Friends tab's
 * send-to-all button with files picked in the app, and another app sharing files with
 * ACTION_SEND_MULTIPLE. Both routes end in the dialog tagged cee, which lists the idle peers.
 * sendToListedPeers presses its Send, and bothReceive has each peer accept into its Inbox and
 * compares the files byte for byte. The helpers expect exactly two peers and two files per send.
 */
package com.tortetix.silferfiletransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SendToAllTest {

    /** Each peer takes the offer into its Inbox; then the files are there, whole. */
    static void bothReceive(List<Peer> peers, File... files) throws Exception {
        // The offer text is rebuilt the way the app shows it, from the first two files only; the
        // first send sums 1000 + 4000 bytes, the second 9000 + 16000.
        String offer = "Alice " + files.length + " files (" + AppUtils.formatFileSize(files[0].length() + files[1].length()) + ")";
        for (Peer peer : peers) {
            assertEquals(offer, peer.waitFor("offer", offer, 20000));
            peer.ask("open");
            File inbox = new File(peer.ask("choose Inbox"));
            for (File file : files) {
                File got = new File(inbox, file.getName());
                // Waits until the received length matches, since the file may still be growing,
                // and only then reads it to compare.
                assertTrue(got.getPath(), Phone.waitFor(() -> got.length() == file.length(), 20000));
                assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(got.toPath()));
            }
        }
        // Checked after both peers, so no transfer to either may still be running.
        assertTrue(Phone.waitFor(() -> SocketTransfer.activeTransfers.isEmpty(), 20000));
    }

    /** The dialog that lists the idle peers, both ticked: Send. */
    static void sendToListedPeers() throws Exception {
        // The dialog may come up a little after the tap, so its fragment is polled for up to 5
        // seconds.
        assertTrue(Phone.waitFor(() -> Phone.main.getSupportFragmentManager().findFragmentByTag("cee") != null, 5000));
        View dialog = Phone.main.getSupportFragmentManager().findFragmentByTag("cee").getView();
        // Both peers have to be listed; Send then goes to every row.
        assertEquals(2, ((ListView) dialog.findViewById(R.id.lv)).getCount());
        dialog.findViewById(R.id.btt_send).performClick();
        Phone.pump(300);
    }

    @Test
    public void theFriendsTabsSendButtonAndAnotherAppsShareEachDeliverToBothPeers() throws Exception {
        Phone.boot("Alice", "127.0.0.14", "HomeWiFi", "127.0.0.1");
        File outbox = new File(Environment.getExternalStorageDirectory(), "outbox");
        File[] files = {new File(outbox, "a.txt"), new File(outbox, "b.bin"), new File(outbox, "c.jpg"), new File(outbox, "d.txt")};
        // Sizes are 1000·(i+1)²: 1000, 4000, 9000 and 16000 bytes.
        for (int i = 0; i < files.length; i++) Phone.fill(files[i], 1000 * (i + 1) * (i + 1), i);
        try (Peer bob = new Peer("Bob", "127.0.0.12", "HomeWiFi", "127.0.0.1");
             Peer carol = new Peer("Carol", "127.0.0.13", "HomeWiFi", "127.0.0.1")) {
            List<Peer> peers = Arrays.asList(bob, carol);
            for (Peer peer : peers) assertEquals("state 1", peer.ask("receive"));
            Phone.joinByQr(bob.ask("qr"), "Bob");
            Phone.joinByQr(carol.ask("qr"), "Carol");
            // Popping the back stack after the joins brings the main tabs, with the Friends tab's
            // send button, to the front.
            Phone.main.getSupportFragmentManager().popBackStack();
            Phone.pump(300);

            View sendToAll = FriendsFragment.sendFab.get();
            assertEquals(View.VISIBLE, sendToAll.getVisibility());
            sendToAll.performClick();
            Phone.pump(600);
            org.robolectric.android.controller.ActivityController<A_FilePicker> picker = Phone.pickFiles(outbox, files[0], files[1]);
            picker.get().findViewById(R.id.chat_ib_send).performClick();
            Phone.close(picker);
            sendToListedPeers();
            bothReceive(peers, files[0], files[1]);

            ArrayList<Uri> shared = new ArrayList<>(Arrays.asList(Uri.fromFile(files[2]), Uri.fromFile(files[3])));
            Activity_intent_filter share = Robolectric.buildActivity(Activity_intent_filter.class,
                    new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared)).setup().get();
            // The share activity finishes straight away and passes the files on by starting the
            // main screen.
            assertTrue(share.isFinishing());
            Intent toMain = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The shared file URIs arrive as plain paths in the "files" string list, in the order
            // they were shared.
            assertEquals(Arrays.asList(files[2].getPath(), files[3].getPath()), toMain.getStringArrayListExtra("files"));
            sendToListedPeers();
            bothReceive(peers, files[2], files[3]);
        }
    }
}
