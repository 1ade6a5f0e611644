/*
 * Runs as a single JUnit test in the child JVM so that Robolectric sets up an Android environment,
 * then boots the app through Phone and serves commands until quit or end of input. A daemon thread
 * reads stdin into a queue, while only the test thread touches the app. That thread polls the
 * queue every 20 ms and pumps the main looper in between, so the app keeps running while no
 * command is pending. perform turns each command word into UI actions and one line of reply text.
 * The static fields chooser and easy carry screens opened by one command over to later ones.
 */
package com.tortetix.silferfiletransfer;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper, run in a JVM of its own by {@link Peer}: the other phone. It boots the app with
 * the name and loopback address that its system properties give, then takes commands on stdin,
 * one a line, and answers each on stdout with a line that starts with "@@ ".
 */
@RunWith(RobolectricTestRunner.class)
public class PeerApp {

    @Test
    public void run() throws Exception {
        Phone.boot(System.getProperty("peer.name"), System.getProperty("peer.ip"),
                System.getProperty("peer.ssid"), System.getProperty("peer.dhcp"));
        // Commands pass from the reader thread to the test thread through this queue, so waiting
        // on stdin never blocks the looper.
        final LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = in.readLine()) != null; ) commands.add(line);
            } catch (Exception ignored) {
            }
            // End of input and a read error both become quit, so the test returns once the parent
            // closes the pipe or exits.
            commands.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        // Releases Peer's constructor, which waits for this first marked line.
        System.out.println("@@ ready");
        while (true) {
            // The short timeout keeps the looper pumped roughly every 20 ms while idle.
            String command = commands.poll(20, TimeUnit.MILLISECONDS);
            if (command == null) {
                Phone.pump(20);
                continue;
            }
            if (command.equals("quit")) return;
            String answer;
            try {
                answer = perform(command);
            } catch (Throwable t) {
                answer = "error " + t;
            }
            System.out.println("@@ " + answer);
        }
    }

    static String perform(String command) throws Exception {
        // The split happens only at the first space, so an argument such as a chat text may
        // contain spaces; word[1] exists only when an argument was given.
        String[] word = command.split(" ", 2);
        switch (word[0]) {
            case "receive":
                // Half a second of pumping lets the server's state change before it is reported.
                HotspotFragment.toggleHotspot();
                Phone.pump(500);
                return "state " + FileTransferServer.state;
            case "state":
                return "state " + FileTransferServer.state;
            case "qr":
                // Gives the text that a scanner would read from the code on the receive tab.
                return qrText(HotspotFragment.qrImage.get());
            case "p2p":
                // The Wi-Fi Direct radio tells the app this device's address.
                android.net.wifi.p2p.WifiP2pDevice self = new android.net.wifi.p2p.WifiP2pDevice();
                self.deviceAddress = word[1];
                Phone.main.sendBroadcast(new android.content.Intent(android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                        .putExtra(android.net.wifi.p2p.WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, self));
                Phone.pump(300);
                return "ok";
            case "qrImage":
                // The QR code that the receive tab shows, as a camera would see it: its pixels in a file.
                Bitmap shown = ((BitmapDrawable) HotspotFragment.qrImage.get().getDrawable()).getBitmap();
                // The file holds width and height as big-endian ints, then width times height ARGB
                // ints, row by row; a 200 by 200 code takes 8 + 160000 bytes.
                java.io.File image = new java.io.File(Phone.main.getCacheDir(), "qr.pixels");
                try (java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.FileOutputStream(image))) {
                    out.writeInt(shown.getWidth());
                    out.writeInt(shown.getHeight());
                    for (int pixel : pixels(shown)) out.writeInt(pixel);
                }
                // The reply is the file's path, which the parent JVM on the same machine can open.
                return image.getPath();
            case "grid":
                // The devices on the Connect tab's grid, a web share marked "web".
                Phone.main.findViewById(R.id.tb_connect).performClick();
                Phone.pump(300);
                // Cells are joined by |, each formatted as grid() formats it.
                return String.join("|", Phone.grid());
            case "friends":
                return String.join("|", Phone.friends());
            case "states":
                return String.join("|", Phone.friendStates());
            case "accept":
                // Presses OK on the newest dialog, whichever one that is.
                Phone.clickDialogButton(R.id.btt_ok);
                return "ok";
            case "set":
                String[] kv = word[1].split("=", 2);
                // "set key=true" stores true; any value other than true, in any letter case,
                // stores false. A missing = or argument throws, and the reply becomes an error.
                Phone.main.getSharedPreferences("user_preference", 0).edit().putBoolean(kv[0], Boolean.parseBoolean(kv[1])).commit();
                return "ok";
            case "offer":
                java.util.List<android.widget.LinearLayout> bubbles = ServiceTorteTix.chatBubbleManager.bubbleViews;
                // Line breaks become spaces so that the reply stays on one line.
                return bubbles.isEmpty() ? "none" : ((android.widget.TextView) bubbles.get(0).findViewById(R.id.tv_chat_bubble)).getText().toString().replace('\n', ' ');
            case "tap":
                tapBubble();
                // Running pending transactions makes the chat window opened by the tap visible to
                // topChat at once.
                Phone.main.getSupportFragmentManager().executePendingTransactions();
                return Phone.topChat();
            case "open":
                tapBubble();
                // The tap must have started a screen for a result; its intent opens the folder
                // chooser, which stays in chooser for a later choose or refuse.
                android.content.Intent intent = org.robolectric.Shadows.shadowOf(Phone.main).getNextStartedActivityForResult().intent;
                chooser = Phone.open(A_choose_folder.class, intent);
                Phone.pump(1500);
                return ((android.widget.TextView) chooser.get().findViewById(R.id.tv_info)).getText().toString();
            case "choose":
                java.io.File folder = new java.io.File(android.os.Environment.getExternalStorageDirectory(), word[1]);
                folder.mkdirs();
                // A folder that is already selected is accepted as it is. Otherwise the storage
                // root is opened and the folder ticked, and tapFolder throws if the folder is not
                // listed there.
                if (!FolderListAdapter.selectedPath.equals(folder.getPath())) {
                    tapFolder(android.os.Environment.getExternalStorageDirectory().getPath(), false);
                    tapFolder(folder.getPath(), true);
                }
                chooser.get().findViewById(R.id.btt_accept).performClick();
                // close leaves the chooser up unless the accept click finished it.
                Phone.close(chooser);
                return folder.getPath();
            case "dialog":
                String message = Phone.shownMessage();
                return message == null ? "none" : message;
            case "away":
                // Takes the main screen through pause, stop and state saving, as leaving the app
                // does; return undoes this.
                Phone.screen.pause().stop().saveInstanceState(new android.os.Bundle());
                return "ok";
            case "return":
                Phone.screen.restart().resume();
                Phone.pump(500);
                return Phone.topChat();
            case "back":
                Phone.main.onBackPressed();
                Phone.pump(300);
                return Phone.topChat();
            case "say":
                // Every chat command acts on the window tagged s0; say without text sends an empty
                // message.
                Phone.say("s0", word.length > 1 ? word[1] : "");
                return "ok";
            case "menu":
                Phone.chatMenu("s0", word[1]);
                return "ok";
            case "chat":
                return String.join("|", Phone.chat("s0"));
            case "play":
                // The index counts panels from the top, in the order that chat lists them.
                android.view.View panel = Phone.chatPanels("s0").get(Integer.parseInt(word[1]));
                panel.findViewById(R.id.iv_play).performClick();
                Phone.pump(1500);
                java.io.File[] recordings = new java.io.File(Phone.main.getApplicationInfo().dataDir, "recording").listFiles();
                // Reply: the number of files in the recording folder, the first file's size in
                // bytes, and the panel's seek bar progress.
                return recordings.length + " " + recordings[0].length() + " " + ((android.widget.SeekBar) panel.findViewById(R.id.seekBar)).getProgress();
            case "easy":
                Phone.tap(Phone.main.findViewById(R.id.ndrw_beginner_mode));
                Phone.pump(300);
                // Waits for the beginner screen to be started, then builds it and keeps it in easy
                // for easyFolder and easyReceive.
                easy = Phone.open(A_beginner_mode.class, Phone.started(A_beginner_mode.class));
                Phone.pump(500);
                return "ok";
            case "easyFolder":
                easy.get().findViewById(R.id.tv_change).performClick();
                // Keeps the intent that the change link started, so that the chooser's result can
                // be delivered back for it.
                org.robolectric.shadows.ShadowActivity.IntentForResult toChooser = org.robolectric.Shadows.shadowOf(easy.get()).getNextStartedActivityForResult();
                chooser = Phone.open(A_choose_folder.class, toChooser.intent);
                Phone.pump(1500);
                java.io.File chosen = new java.io.File(android.os.Environment.getExternalStorageDirectory(), word[1]);
                chosen.mkdirs();
                tapFolder(android.os.Environment.getExternalStorageDirectory().getPath(), false);
                tapFolder(chosen.getPath(), true);
                chooser.get().findViewById(R.id.btt_accept).performClick();
                // The chooser's result intent is handed to the beginner screen by hand, as the
                // system would do on return.
                org.robolectric.Shadows.shadowOf(easy.get()).receiveResult(toChooser.intent, android.app.Activity.RESULT_OK,
                        org.robolectric.Shadows.shadowOf(chooser.get()).getResultIntent());
                Phone.close(chooser);
                return chosen.getPath();
            case "easyReceive":
                easy.get().findViewById(R.id.btt_receive).performClick();
                Phone.open(A_beginner_animation.class, Phone.started(A_beginner_animation.class));
                Phone.pump(1500);
                return "state " + FileTransferServer.state;
            case "easyFollow":
                Phone.open(A_beginner_transfer.class, Phone.started(A_beginner_transfer.class));
                return "ok";
            case "easyDone":
                java.util.List<String> got = new java.util.ArrayList<>();
                // Received files sit in a TorteTix folder under the chosen beginner storage, one
                // subfolder per kind, and each is listed as kind/name.
                java.io.File root = new java.io.File(Phone.main.getSharedPreferences("user_preference", 0).getString("beginner_storage", ""), "TorteTix");
                for (String kind : root.list()) for (String name : new java.io.File(root, kind).list()) got.add(kind + "/" + name);
                // Sorting makes the reply independent of directory listing order.
                java.util.Collections.sort(got);
                // Reply: the transfer screen's info text, then the file entries separated by
                // spaces.
                return ((android.widget.TextView) A_beginner_transfer.activityRef.get().findViewById(R.id.tv_info1)).getText() + " " + String.join(" ", got);
            case "refuse":
                chooser.get().findViewById(R.id.btt_reject).performClick();
                Phone.close(chooser);
                return "ok";
            default:
                // Unknown words still get a reply, so the parent never waits forever.
                return "unknown " + command;
        }
    }

    /**
     * Set by open and easyFolder and read by choose and refuse; using it before a chooser was
     * opened throws, which becomes an error reply.
     */
    static org.robolectric.android.controller.ActivityController<A_choose_folder> chooser;
    static org.robolectric.android.controller.ActivityController<A_beginner_mode> easy;

    /** Taps the first bubble that floats over the screen, as a finger would. */
    static void tapBubble() {
        // Takes the first bubble in the list, and throws when none is showing.
        Phone.tap(ServiceTorteTix.chatBubbleManager.bubbleViews.get(0));
    }

    /** In the folder chooser, opens the row with this path, or ticks it. */
    static void tapFolder(String path, boolean tick) {
        // Rows are located by their index in the adapter's static items and mapped to the visible
        // child, so the row must be on screen. A row that is off screen gives null, and the click
        // then throws.
        android.widget.ListView list = FolderChooserFragment.instance.get().listView;
        for (int i = 0; i < FolderListAdapter.items.size(); i++) {
            if (!FolderListAdapter.items.get(i).path.equals(path)) continue;
            android.view.View row = list.getChildAt(i - list.getFirstVisiblePosition());
            // Ticking clicks the row's selection area, which selects the folder; an item click
            // opens it instead.
            if (tick) row.findViewById(R.id.rl_selected).performClick();
            else list.performItemClick(row, i, i);
            // Gives the list time to reload before the next tap reads it.
            Phone.pump(1500);
            return;
        }
        throw new IllegalStateException("no folder " + path);
    }

    /** Reads the text of the QR code that an ImageView shows, as a camera would. */
    static String qrText(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return decode(bitmap.getWidth(), bitmap.getHeight(), pixels(bitmap)).getText();
    }

    static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Offset 0 and a stride equal to the width pack the rows tightly from the top-left, the
        // layout that RGBLuminanceSource reads.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /** What zxing makes of a QR code's pixels, as the scanner library does with a camera frame. */
    static com.google.zxing.Result decode(int width, int height, int[] pixels) throws Exception {
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        java.util.Map<com.google.zxing.DecodeHintType, Object> hints = new java.util.EnumMap<>(com.google.zxing.DecodeHintType.class);
        // PURE_BARCODE tells zxing the image holds only the code, with no skew, which suits a
        // rendered bitmap. decode throws NotFoundException when it finds no code.
        hints.put(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
    }
}
