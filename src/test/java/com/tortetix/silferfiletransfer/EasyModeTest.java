/*
 * End-to-end easy-mode test. Alice picks two files in easy send and chooses Bob's network on the
 * radar. Her phone joins that network and the files reach the folder Bob chose, sorted into Files
 * and Pictures by type. Both screens report done. Last, the easy-mode screen's leave row clears
 * the bm_default preference. Each screen is opened from the intent the previous one started, via
 * Phone.started and Phone.open, so the screens run in the app's own order.
 */
package com.tortetix.silferfiletransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EasyModeTest {

    @Test
    public void filesPickedInEasySendArriveInTheEasyReceiversChosenFolderBothScreensShowThemDoneAndTheLeaveRowEndsEasyMode() throws Exception {
        // Alice's Wi-Fi is on Bob's network, whose DHCP server is Bob.
        Phone.boot("Alice", "127.0.0.16", "TorteTix Bob", "127.0.0.15");
        File outbox = new File(Environment.getExternalStorageDirectory(), "outbox");
        File[] files = {new File(outbox, "a.txt"), new File(outbox, "b.jpg")};
        // The two files are 2000 and 302000 bytes (2000 + 300000 × i), with fill patterns 0 and 1,
        // so a mix-up between them would fail the byte comparison.
        for (int i = 0; i < files.length; i++) Phone.fill(files[i], 2000 + 300_000 * i, i);
        try (Peer bob = new Peer("Bob", "127.0.0.15", "HomeWiFi", "127.0.0.1")) {
            assertEquals("ok", bob.ask("easy"));
            String folder = bob.ask("easyFolder Received");
            // Bob must be in easy mode with a folder chosen before easyReceive, which reports
            // state 1 once he listens.
            assertEquals("state 1", bob.ask("easyReceive"));

            Phone.tap(Phone.main.findViewById(R.id.ndrw_beginner_mode));
            A_beginner_mode easy = Phone.open(A_beginner_mode.class, Phone.started(A_beginner_mode.class)).get();
            Phone.pump(500);
            easy.findViewById(R.id.btt_send).performClick();
            ActivityController<A_FilePicker> picker = Phone.pickFiles(outbox, files);
            picker.get().findViewById(R.id.chat_ib_send).performClick();
            Intent toRadar = Phone.started(A_beginner_animation.class);
            // The picker is closed before the radar opens, so only one activity is driven at a
            // time.
            Phone.close(picker);
            A_beginner_animation radar = Phone.open(A_beginner_animation.class, toRadar).get();
            Phone.pump(1500);

            // Bob's network and Carol's show on the radar; a tap on Bob's hides Carol's.
            ScanResult[] networks = {new ScanResult(), new ScanResult()};
            String[] names = {"Bob", "Carol"};
            for (int i = 0; i < 2; i++) {
                networks[i].SSID = "TorteTix " + names[i];
                // The BSSIDs become 02:00:00:00:00:15 for Bob and :16 for Carol.
                networks[i].BSSID = "02:00:00:00:00:1" + (5 + i);
                networks[i].capabilities = "[WPA2-PSK-CCMP][ESS]";
            }
            WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
            Shadows.shadowOf(wifi).setScanResults(Arrays.asList(networks));
            View[] onRadar = new View[2];
            assertTrue(Phone.waitFor(() -> {
                // The scan broadcast is sent on every pass because the radar may not be listening
                // yet on the first one.
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                Phone.pump(600);
                ViewGroup radarLayout = radar.findViewById(R.id.iv_facebook);
                for (int i = 0; radarLayout != null && i < radarLayout.getChildCount(); i++) {
                    TextView name = radarLayout.getChildAt(i).findViewById(R.id.tv_name);
                    // Radar entries are matched by their tv_name text, not by position, since the
                    // order in which they are added is not fixed.
                    for (int n = 0; n < 2; n++) if (name != null && name.getText().toString().equals(names[n])) onRadar[n] = radarLayout.getChildAt(i);
                }
                return onRadar[0] != null && onRadar[1] != null;
            }, 10000));
            // Tapping Bob's entry must hide Carol's.
            onRadar[0].performClick();
            assertEquals(View.GONE, onRadar[1].getVisibility());
            // The phone joins Bob's network, whose DHCP server is Bob.
            Phone.pump(500);
            Phone.dhcp("127.0.0.16", "127.0.0.15");
            // The DHCP server is set to Bob's address before the join broadcast, so the app finds
            // Bob when it reacts to the join.
            RuntimeEnvironment.getApplication().sendBroadcast(Phone.joined());
            A_beginner_transfer sending = Phone.open(A_beginner_transfer.class, Phone.started(A_beginner_transfer.class)).get();
            assertEquals("ok", bob.ask("easyFollow"));

            String done = RuntimeEnvironment.getApplication().getString(R.string.mm26);
            // The done text is followed by each file's path under Bob's folder: a.txt under Files
            // and b.jpg under Pictures.
            assertEquals(done + " Files/a.txt Pictures/b.jpg", bob.waitFor("easyDone", done + " Files/a.txt Pictures/b.jpg", 20000));
            assertTrue(Phone.waitFor(() -> ((TextView) sending.findViewById(R.id.tv_info1)).getText().toString().equals(done), 10000));
            assertEquals(2, sending.fileListAdapter.getItemCount());
            // Files land under the chosen folder's TorteTix subfolder, and their contents must
            // match byte for byte.
            assertArrayEquals(Files.readAllBytes(files[0].toPath()), Files.readAllBytes(new File(folder, "TorteTix/Files/a.txt").toPath()));
            assertArrayEquals(Files.readAllBytes(files[1].toPath()), Files.readAllBytes(new File(folder, "TorteTix/Pictures/b.jpg").toPath()));

            // With easy mode as the default, its screen offers a row that leaves it.
            Phone.main.getSharedPreferences("user_preference", 0).edit().putBoolean("bm_default", true).commit();
            Phone.tap(Phone.main.findViewById(R.id.ndrw_beginner_mode));
            A_beginner_mode again = Phone.open(A_beginner_mode.class, Phone.started(A_beginner_mode.class)).get();
            // The row is only offered with bm_default set to true; tapping it finishes the screen
            // and stores false.
            again.findViewById(R.id.tv_change_bm).performClick();
            assertTrue(again.isFinishing());
            assertFalse(Phone.main.getSharedPreferences("user_preference", 0).getBoolean("bm_default", true));
        }
    }
}
