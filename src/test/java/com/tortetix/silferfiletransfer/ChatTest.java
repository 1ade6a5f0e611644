/*
 * End-to-end chat test between the local app (Alice) and a Peer process (Bob) driven by text
 * commands through ask and waitFor. It covers four things: a message that waits for Bob's chat
 * window behind a bubble; message order seen from both sides; a voice message recorded from a file
 * and played on Bob's side; and the chat menu's clear and disconnect actions. Each Peer reply is a
 * plain string, and waitFor polls a named query until it equals the expected text or the time runs
 * out.
 */
package com.tortetix.silferfiletransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Test
    public void textsShowInOrderOnBothSidesABubbleOpensTheChatAndAVoiceMessageArrivesAndPlays() throws Exception {
        Phone.boot("Alice", "127.0.0.9", "HomeWiFi", "127.0.0.1");
        try (Peer bob = new Peer("Bob", "127.0.0.8", "HomeWiFi", "127.0.0.1")) {
            assertEquals("state 1", bob.ask("receive"));
            String qr = bob.ask("qr");
            assertEquals("ok", bob.ask("away"));
            Phone.joinByQr(qr, "Bob");
            // "c0" is the tag of Alice's first chat fragment, which is looked up by that tag
            // further down.
            assertEquals("c0", Phone.topChat());

            // Bob is away from the main screen: the message waits for his chat window, and its bubble opens it.
            Phone.chatMenu("c0", "Chat");
            Phone.say("c0", "Hi Bob");
            assertEquals("Alice Hi Bob", bob.waitFor("offer", "Alice Hi Bob", 5000));
            assertEquals("none", bob.ask("return"));
            // Tapping the bubble on Bob's side answers with its id, s0.
            assertEquals("s0", bob.ask("tap"));
            assertEquals("ok", bob.ask("menu Chat"));
            assertEquals("ok", bob.ask("say Hello Alice"));
            assertEquals("ok", bob.ask("say How are you?"));
            Phone.pump(500);
            Phone.say("c0", "Fine");
            // Lines are joined with "|". Each line is marked "<" for a message from the other side
            // and ">" for one's own, so Bob's transcript is Alice's with every arrow reversed.
            assertEquals("< Hi Bob|> Hello Alice|> How are you?|< Fine", bob.waitFor("chat", "< Hi Bob|> Hello Alice|> How are you?|< Fine", 5000));
            String talk = "> Hi Bob|< Hello Alice|< How are you?|> Fine";
            assertTrue(Phone.waitFor(() -> String.join("|", Phone.chat("c0")).equals(talk), 5000));

            // With the field empty the button records; the microphone's bytes go where the recorder writes.
            ChatPeerFragment chat = (ChatPeerFragment) Phone.main.getSupportFragmentManager().findFragmentByTag("c0");
            // Sending empty text switches the fragment to recording rather than sending a message.
            Phone.say("c0", "");
            assertEquals(View.VISIBLE, chat.getView().findViewById(R.id.rr_record_audio).getVisibility());
            // 4321 zero bytes are written where the recorder writes, so the voice file's size on
            // Bob's side can be checked exactly.
            Files.write(new File(chat.recordPath).toPath(), new byte[4321]);
            chat.getView().findViewById(R.id.ib_finish_record).performClick();
            String heard = "< Hi Bob|> Hello Alice|> How are you?|< Fine|< voice";
            assertEquals(heard, bob.waitFor("chat", heard, 10000));
            // Bob's reply has three space-separated fields. The first two must read 1 and 4321,
            // the size written above, and the third must be positive.
            String[] played = bob.ask("play 4").split(" ");
            assertEquals("1 4321", played[0] + " " + played[1]);
            assertTrue(Integer.parseInt(played[2]) > 0);

            Phone.chatMenu("c0", "Clear window");
            assertEquals(Collections.emptyList(), Phone.chat("c0"));
            // Disconnecting closes the chat, empties Alice's friend list, and is reported to Bob
            // as "Alice gone".
            Phone.chatMenu("c0", "Disconnect");
            assertEquals("none", Phone.topChat());
            assertEquals(Collections.emptyList(), Phone.friends());
            assertEquals("Alice gone", bob.waitFor("states", "Alice gone", 10000));
        }
    }
}
