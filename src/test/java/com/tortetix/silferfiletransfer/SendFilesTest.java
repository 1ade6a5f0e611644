/*
 * Drives a whole-folder send from the phone to one peer three times through the UI: a refused
 * offer, an accepted one, and a resend onto the peer's altered Inbox. The phone is booted and
 * paired with the peer by QR. Each send goes through send, which taps the friend row, then the
 * chat's send button, then the picker's send button. A transfer counts as done only when received
 * lists the expected tree and SocketTransfer.activeTransfers is empty, so both the files on disk
 * and the transfer bookkeeping settle before any bytes are compared.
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

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SendFilesTest {
    /**
     * Kept in the order that received sorts, so the two lists can be compared directly; the nested
     * paths make the offer carry a folder tree as well as loose files.
     */
    static final List<String> SENT = Arrays.asList("a.txt", "album/inner/two.bin", "album/one.txt", "b.bin", "c.jpg");

    @Test
    public void aRefusedOfferIsResentThenFilesAndFoldersArriveWholeAndTheNextSendSkipsSameSizeFilesRenamesClashesAndResumesParts() throws Exception {
        Phone.boot("Alice", "127.0.0.7", "HomeWiFi", "127.0.0.1");
        File outbox = new File(Environment.getExternalStorageDirectory(), "outbox");
        // Sizes go with SENT by index: 10 + 200000 + 1000 + 3000000 + 0 = 3201010 bytes, the total
        // the offer shows as 3.0 MB; the empty c.jpg checks that a zero-length file still arrives.
        int[] sizes = {10, 200_000, 1000, 3_000_000, 0};
        for (int i = 0; i < SENT.size(); i++) Phone.fill(new File(outbox, SENT.get(i)), sizes[i], i);
        try (Peer bob = new Peer("Bob", "127.0.0.6", "HomeWiFi", "127.0.0.1")) {
            // The peer is put into receiving before its QR is read and joined.
            assertEquals("state 1", bob.ask("receive"));
            String qr = bob.ask("qr");
            Phone.joinByQr(qr, "Bob");

            send(outbox);
            assertEquals("Alice 5 files (3.0 MB)", bob.waitFor("offer", "Alice 5 files (3.0 MB)", 20000));
            assertEquals("5 files (3.0 MB)", bob.ask("open"));
            // No second send follows the refusal: once the refusal message's OK is pressed, the
            // same offer must reach the peer again on its own.
            assertEquals("ok", bob.ask("refuse"));
            assertTrue(Phone.waitFor(() -> Phone.shownMessage() != null, 10000));
            assertEquals("Bob refused the files.", Phone.shownMessage());
            Phone.clickDialogButton(R.id.btt_ok);

            assertEquals("Alice 5 files (3.0 MB)", bob.waitFor("offer", "Alice 5 files (3.0 MB)", 20000));
            assertEquals("5 files (3.0 MB)", bob.ask("open"));
            File inbox = new File(bob.ask("choose Inbox"));
            // Names alone could match while the 3000000-byte file is still being written, so the
            // wait also needs every transfer to have ended.
            assertTrue(Phone.waitFor(() -> received(inbox).equals(SENT) && SocketTransfer.activeTransfers.isEmpty(), 20000));
            for (String name : SENT) {
                assertArrayEquals(name, Files.readAllBytes(new File(outbox, name).toPath()), Files.readAllBytes(new File(inbox, name).toPath()));
            }

            Phone.pump(1000);
            // The chat with the first friend is found by the tag c0; its panel holds one TextView
            // per file.
            android.view.ViewGroup panels = Phone.main.getSupportFragmentManager().findFragmentByTag("c0").getView().findViewById(R.id.chat_ln_content);
            List<String> shown = new java.util.ArrayList<>();
            for (int i = 0; i < panels.getChildCount(); i++) shown.add(((TextView) panels.getChildAt(i)).getText().toString());
            // The rows show each file's own name without its folder, in this order.
            assertEquals(Arrays.asList("a.txt", "b.bin", "c.jpg", "one.txt", "two.bin"), shown);
            // Bob's b.bin changes but keeps its size, and his a.txt grows: only a.txt comes again, as a-1.txt.
            try (RandomAccessFile b = new RandomAccessFile(new File(inbox, "b.bin"), "rw")) {
                // Overwrites the first three bytes of b.bin in place, so its size stays 3000000
                // while its content changes.
                b.write(new byte[]{1, 2, 3});
            }
            // a.txt now holds 11 zero bytes instead of 10, so its size no longer matches the
            // sender's.
            Files.write(new File(inbox, "a.txt").toPath(), new byte[11]);
            // Bob has only the first part of two.bin, as a transfer cut short leaves it: it resumes.
            File two = new File(inbox, "album/inner/two.bin");
            // The part file takes two.bin's path plus the .tortetix suffix and holds its first
            // 70000 of 200000 bytes; the finished file is then deleted so only the part is left.
            Files.write(new File(two.getPath() + ".tortetix").toPath(), Arrays.copyOf(Files.readAllBytes(two.toPath()), 70_000));
            two.delete();
            // Kept to show afterwards that the same-size b.bin was not sent again.
            byte[] changedB = Files.readAllBytes(new File(inbox, "b.bin").toPath());
            send(outbox);
            assertEquals("Alice 5 files (3.0 MB)", bob.waitFor("offer", "Alice 5 files (3.0 MB)", 20000));
            bob.ask("open");
            bob.ask("choose Inbox");
            // album is already in the Inbox, so the peer is asked before anything is added to it,
            // and nothing arrives until accept.
            assertEquals("The folder \"album\" already exists. Continue and add to it?", bob.waitFor("dialog", "The folder \"album\" already exists. Continue and add to it?", 10000));
            assertEquals("ok", bob.ask("accept"));
            // a-1.txt appearing shows the clash rename: the differently sized a.txt comes again
            // under the next free name, and the old a.txt stays.
            assertTrue(Phone.waitFor(() -> received(inbox).contains("a-1.txt") && SocketTransfer.activeTransfers.isEmpty(), 20000));
            Phone.pump(1000);
            List<String> expected = new java.util.ArrayList<>(SENT);
            // a-1.txt goes first because '-' sorts before '.', so it precedes a.txt.
            expected.add(0, "a-1.txt");
            // Exact equality also shows that the .tortetix part is gone and that no renamed copy
            // of b.bin or two.bin was made.
            assertEquals(expected, received(inbox));
            assertArrayEquals(Files.readAllBytes(new File(outbox, "a.txt").toPath()), Files.readAllBytes(new File(inbox, "a-1.txt").toPath()));
            assertArrayEquals(changedB, Files.readAllBytes(new File(inbox, "b.bin").toPath()));
            // two.bin has to be whole again under its own name and equal to the source.
            assertArrayEquals(Files.readAllBytes(new File(outbox, "album/inner/two.bin").toPath()), Files.readAllBytes(two.toPath()));
            // After all three sends the friend list holds just the one peer, in state on.
            assertEquals("Bob on", String.join("|", Phone.friendStates()));
        }
    }

    /** The files under a folder, by their path in it. */
    static List<String> received(File folder) {
        List<String> names = new java.util.ArrayList<>();
        File[] files = folder.listFiles();
        // listFiles gives null for a missing folder or one that is not a directory; that case
        // counts as empty instead of throwing.
        for (File file : files == null ? new File[0] : files) {
            if (file.isFile()) names.add(file.getName());
            else for (String inner : received(file)) names.add(file.getName() + "/" + inner);
        }
        // Each level sorts its own list after prefixing nested names with their folder, so the
        // result is a flat, sorted list of '/'-separated paths.
        Collections.sort(names);
        return names;
    }

    /** On Alice's chat window with Bob: the send button, then in the picker the whole folder, then Send. */
    static void send(File folder) throws Exception {
        // Opens the chat by tapping the first friend row; the chat fragment is then looked up by
        // the tag c0.
        FriendsFragment.contentLayout.get().getChildAt(0).performClick();
        Phone.pump(500);
        ChatPeerFragment chat = (ChatPeerFragment) Phone.main.getSupportFragmentManager().findFragmentByTag("c0");
        chat.getView().findViewById(R.id.chat_ib_send).performClick();
        Phone.pump(600);
        // Passing only the folder, with no files, picks the whole folder.
        org.robolectric.android.controller.ActivityController<A_FilePicker> controller = Phone.pickFiles(folder);
        A_FilePicker picker = controller.get();
        // The picker's send button shares the id chat_ib_send with the chat's button.
        picker.findViewById(R.id.chat_ib_send).performClick();
        // The picker is closed before returning so that its activity is torn down before the next
        // step.
        Phone.close(controller);
    }
}
