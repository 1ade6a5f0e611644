/*
 * Push messages reach the main screen in these tests, either by the notification intent or by
 * ServiceTorteTix.onMessageReceived. The a0 field picks the kind. For news, a1 and a2 are shown
 * joined by a blank line. For update, the store page of the package in a1 is opened. A message
 * without a0 shows nothing and opens nothing. message builds a RemoteMessage from alternating key
 * and value strings.
 */
package com.tortetix.silferfiletransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    static RemoteMessage message(String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "YOUR_FCM_SENDER_ID");
        // data must hold key, value pairs; an odd length runs past the end on the last key.
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        return new RemoteMessage(bundle);
    }

    @Test
    public void newsOpensTheAppWithItsMessageAndWhileItRunsNewsShowsUpdateOpensTheStoreAndOtherMessagesAreIgnored() throws Exception {
        Phone.checkUpdatesLocally();
        // The preference is stored before the main screen is built, so that screen reads welcome
        // as false.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_preference", 0).edit().putBoolean("welcome", false).commit();
        // The notification of a message that came while the app was not running opens it with the message's data.
        Intent fromNotification = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("a0", "news").putExtra("a1", "Hello").putExtra("a2", "Version 4 is out");
        Phone.main = Robolectric.buildActivity(MainActivity.class, fromNotification).setup().get();
        // The long pump lets the screen read the extras and show the message dialog.
        Phone.pump(4500);
        assertEquals("Hello\n\nVersion 4 is out", Phone.shownMessage());
        ShadowDialog.getLatestDialog().dismiss();

        ServiceTorteTix service = Robolectric.buildService(ServiceTorteTix.class).create().get();
        // Carries a notification title too, yet only a1 and a2 are shown.
        service.onMessageReceived(message("a0", "news", "a1", "Hi", "a2", "There", "gcm.notification.title", "Hi"));
        Phone.pump(300);
        assertEquals("Hi\n\nThere", Phone.shownMessage());
        ShadowDialog.getLatestDialog().dismiss();

        service.onMessageReceived(message("a0", "update", "a1", "com.tortetix.silferfiletransfer"));
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.tortetix.silferfiletransfer"), Phone.viewed());

        // No a0 here, so the message is ignored.
        service.onMessageReceived(message("a1", "Hi", "a2", "There", "gcm.notification.title", "Hi"));
        Phone.pump(300);
        assertNull(Phone.shownMessage());
        assertNull(Phone.viewed());
    }
}
