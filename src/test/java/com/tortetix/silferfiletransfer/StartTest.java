/*
 * Walks the app's start-up under Robolectric. On a first run MainActivity redirects to the welcome
 * screen, whose name field filters input and enables Continue; its result is saved in the
 * user_preference store. Once welcome is marked done, MainActivity stays. The tests then check the
 * main screen's three-page pager and tab buttons, the drawer rows that each start their own
 * screen, the two services started at launch, and that back must be pressed twice to leave. Update
 * checks are pointed at this machine before each test.
 */
package com.tortetix.silferfiletransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @org.junit.Before
    public void updatesAreCheckedOnThisMachine() throws Exception {
        Phone.checkUpdatesLocally();
    }

    /**
     * Takes the next activity intent that this activity started off Robolectric's queue, or null
     * when none is left; each call consumes one.
     */
    static Intent next(android.app.Activity activity) {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstRunGoesThroughWelcomeToTheMainScreenItsTabsAndDrawer() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).create().get();
        // With no welcome flag saved, MainActivity finishes during create and starts the welcome
        // screen in its place.
        assertTrue(first.isFinishing());
        Intent toWelcome = next(first);
        assertEquals(A_welcome.class.getName(), toWelcome.getComponent().getClassName());

        A_welcome welcome = Robolectric.buildActivity(A_welcome.class, toWelcome).setup().get();
        // A window too short for the title hides it, and the title comes back once it is tall again.
        View container = welcome.findViewById(R.id.rr_container);
        // Heights are scaled by the display density so that 150 and 400 dp mean the same on any
        // test display.
        float dp = welcome.getResources().getDisplayMetrics().density;
        container.layout(0, 0, (int) (320 * dp), (int) (150 * dp));
        // The layout call alone does not notify listeners here; dispatching the global layout
        // event lets the welcome screen react to the new height.
        container.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.GONE, container.findViewById(R.id.tv).getVisibility());
        container.layout(0, 0, (int) (320 * dp), (int) (400 * dp));
        container.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.VISIBLE, container.findViewById(R.id.tv).getVisibility());
        EditText name = welcome.findViewById(R.id.ed);
        Button go = welcome.findViewById(R.id.btt_continue);
        name.setText("Bob?");
        // The whole text is refused, not just the '?', so the field is left empty.
        assertEquals("", name.getText().toString());
        name.setText("  -- ");
        // Text made only of spaces and dashes keeps Continue disabled.
        assertFalse(go.isEnabled());
        name.setText("Bob");
        assertTrue(go.isEnabled());
        go.performClick();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("user_preference", 0);
        // Read with a default of true, so a missing key fails here too.
        assertFalse(prefs.getBoolean("welcome", true));
        assertEquals("Bob", prefs.getString("name", null));
        Intent toMain = next(welcome);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        // Runs the main looper's tasks due within the next 600 ms before the screen is checked.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        main.findViewById(R.id.tb_connect).performClick();
        // The tab buttons do not follow page order: connect opens page 1, amigos page 2, rede page
        // 0.
        assertEquals(1, pager.getCurrentItem());
        main.findViewById(R.id.tb_amigos).performClick();
        assertEquals(2, pager.getCurrentItem());
        main.findViewById(R.id.tb_rede).performClick();
        assertEquals(0, pager.getCurrentItem());

        int[] rows = {R.id.ndrw_rl_settings, R.id.ndrw_rl_share, R.id.ndrw_rl_questions,
                R.id.ndrw_rl_about, R.id.ndrw_rl_feedback, R.id.ndrw_beginner_mode, R.id.ndrw_web_sharing};
        Class<?>[] screens = {A_settings.class, A_share_tortetix.class, A_faq.class,
                A_about_develope.class, Activity_feedback.class, A_beginner_mode.class, A_FilePicker.class};
        for (int i = 0; i < rows.length; i++) {
            // Drains any intent already queued, so the next() after the tap sees only what this
            // row started.
            next(main);
            Phone.tap(main.findViewById(rows[i]));
            Intent opened = next(main);
            assertNotNull(screens[i].getSimpleName(), opened);
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
        }
    }

    @Test
    public void mainScreenStartsTheServicesAndBackTwiceLeaves() throws Exception {
        // Marking welcome as done makes MainActivity keep the main screen instead of redirecting.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_preference", 0).edit()
                .putBoolean("welcome", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The started services come off the queue in order, TorteTix_services before
        // ServiceTorteTix, so swapping these checks breaks the test.
        assertEquals(TorteTix_services.class.getName(),
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(ServiceTorteTix.class.getName(),
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertNotNull(ServiceTorteTix.hotspotManager);

        // The first back press leaves the activity running; only the second finishes it.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
