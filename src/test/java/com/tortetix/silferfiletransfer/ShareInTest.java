/*
 * Covers files shared in from another app while the main screen is not running and no peer is
 * connected. The first share hands its path to MainActivity, which then shows a message and sends
 * nothing. The second share names a content URI that cannot be found; this raises only a toast and
 * leaves the pending list as it was. Update checks are pointed at this machine and the welcome
 * screen is turned off first, so MainActivity opens straight onto its main screen.
 */
package com.tortetix.silferfiletransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Another app shares a file while this app is not running and no peer is connected, then, with the
 * app running, an item whose file cannot be found.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareInTest {

    @Test
    public void aShareWithNoPeerConnectedAsksToConnectFirstAndOneThatCannotBeFoundOnlySaysSo() throws Exception {
        Phone.checkUpdatesLocally();
        RuntimeEnvironment.getApplication().getSharedPreferences("user_preference", 0).edit().putBoolean("welcome", false).commit();
        File photo = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
        Files.write(photo.toPath(), new byte[100]);
        Robolectric.buildActivity(Activity_intent_filter.class,
                new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo))).setup();
        // The share activity does not open the main screen itself; the test builds MainActivity
        // from the intent it started, as Android would.
        Intent toMain = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(MainActivity.class, toMain).setup();
        Phone.pump(2500);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.mm77), Phone.shownMessage());
        // The message is dismissed so that the later check for no shown message concerns only the
        // second share.
        ShadowDialog.getLatestDialog().dismiss();

        Robolectric.buildActivity(Activity_intent_filter.class, new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/99"))).setup();
        Phone.pump(1000);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.m12), ShadowToast.getTextOfLatestToast());
        // The missing item opens no dialog of its own.
        assertNull(Phone.shownMessage());
        // pendingFiles still holds only the photo from the first share, joined by '|'.
        assertEquals(photo.getPath(), String.join("|", MainActivity.pendingFiles));
    }
}
