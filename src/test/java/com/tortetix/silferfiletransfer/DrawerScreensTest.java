/*
 * Robolectric tests for the screens opened from the navigation drawer: about, FAQ, feedback,
 * settings and share. Each test builds its screen directly. Before each test, setUp brings up
 * MainActivity with the welcome flag cleared, and prefs() reads the same "user_preference" file
 * the app writes, so stored values can be checked after UI actions.
 */
package com.tortetix.silferfiletransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {
    /**
     * Built anew before each test. The about test reads the link intent from this activity's
     * shadow.
     */
    MainActivity main;

    @Before
    public void mainScreenIsUp() throws Exception {
        Phone.checkUpdatesLocally();
        prefs().edit().putBoolean("welcome", false).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main looper is idled 600 ms so tasks the main screen posts at start run before a
        // test begins.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE. The file name must match the app's, or every preference
        // assertion would read an empty file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_preference", 0);
    }

    @Test
    public void aboutShowsItsTextsAndOpensItsLinksThroughTheLinkHelper() {
        A_about_develope about = Robolectric.buildActivity(A_about_develope.class).setup().get();
        assertEquals("TorteTix", ((TextView) about.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Version 3.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        about.findViewById(R.id.iv_site).performClick();
        Intent link = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("http://www.developer.example"), link.getData());
    }

    @Test
    public void faqListsItsQuestionsWithTheirAnswers() {
        A_faq faq = Robolectric.buildActivity(A_faq.class).setup().get();
        ExpandableListView list = faq.findViewById(R.id.expandableListView);
        // The FAQ has seven question groups, and the first answer is the text of R.string.mm57.
        assertEquals(7, list.getExpandableListAdapter().getGroupCount());
        assertEquals(faq.getString(R.string.mm57), list.getExpandableListAdapter().getChild(0, 0));
    }

    @Test
    public void feedbackWritesAnEmailWithTheSubjectAndMessage() {
        Activity_feedback feedback = Robolectric.buildActivity(Activity_feedback.class).setup().get();
        ((EditText) feedback.findViewById(R.id.ed_subject)).setText("Hi");
        ((EditText) feedback.findViewById(R.id.ed_message)).setText("It works");
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        android.content.pm.ResolveInfo mailApp = new android.content.pm.ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        mailApp.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        mailApp.activityInfo.applicationInfo.packageName = "mail.app";
        // A mail activity is registered for an ACTION_SENDTO mailto intent, so a package-manager
        // query for that intent finds one handler.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        feedback.findViewById(R.id.btt_send).performClick();
        // The started intent must carry the subject and message typed above as EXTRA_SUBJECT and
        // EXTRA_TEXT.
        Intent sent = Shadows.shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("Hi", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("It works", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsStoreWhatTheUserChangesWithTheWelcomeScreensNameRule() {
        A_settings settings = Robolectric.buildActivity(A_settings.class).setup().get();
        CheckBox autoAccept = settings.findViewById(R.id.cb_auto_accept);
        // Auto-accept defaults to checked. One click must store false at once, with no save step.
        assertTrue(autoAccept.isChecked());
        autoAccept.performClick();
        assertFalse(prefs().getBoolean("auto_accept_connection", true));
        ((EditText) settings.findViewById(R.id.ed)).setText("Alice");
        assertEquals("Alice", prefs().getString("name", null));
        ((EditText) settings.findViewById(R.id.ed)).setText("??");
        assertEquals("Alice", prefs().getString("name", null));
        // The welcome screen's rule: characters that would break the name on the network are not taken.
        ((EditText) settings.findViewById(R.id.ed)).setText("");
        // Characters are appended one at a time so the filter sees each keystroke. ':' and '/' are
        // dropped, so "Kai:Lee/" is stored as "KaiLee".
        for (char typed : "Kai:Lee/".toCharArray()) ((EditText) settings.findViewById(R.id.ed)).append(String.valueOf(typed));
        assertEquals("KaiLee", prefs().getString("name", null));
    }

    @Test
    public void shareOffersTheInstalledApp() {
        A_share_tortetix share = Robolectric.buildActivity(A_share_tortetix.class).setup().get();
        // The share screen starts a chooser as soon as it is created and then finishes itself,
        // which is why isFinishing is true right after setup.
        Intent chooser = Shadows.shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent offered = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, offered.getAction());
        // The offered ACTION_SEND intent must carry a stream extra.
        assertTrue(offered.getParcelableExtra(Intent.EXTRA_STREAM) != null);
        assertTrue(share.isFinishing());
    }
}
