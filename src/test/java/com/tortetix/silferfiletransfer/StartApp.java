/*
 * Prints what a user would see after tapping the app's icon, rather than asserting anything. It
 * asks the package manager for the MAIN/LAUNCHER activity in this package, then builds each
 * activity in turn, following the next activity that each one starts until none starts another.
 * The last activity that did not finish itself counts as the screen in front, and print walks its
 * view tree depth-first, writing out the text of every visible TextView that is not empty.
 */
package com.tortetix.silferfiletransfer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in its host, Robolectric, as the README's start command: the launcher activity
 * that the manifest names is created through the manifest's Application; an activity that it
 * starts in its place is started too, as Android would; then the texts of the visible views of
 * the screen in front are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Phone.checkUpdatesLocally();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Only the first matching activity is used; get(0) throws if the manifest declares none.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0);
        Intent intent = launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity front = null;
        while (intent != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Idling the main looper runs whatever the activity posted during setup, such as
            // starting its next activity, before that is checked.
            ShadowLooper.idleMainLooper();
            // An activity that finishes itself, such as one that only redirects, is passed over,
            // so front keeps the last one that stayed.
            if (!activity.isFinishing()) front = activity;
            // Returns null once nothing else was started, which ends the loop.
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("Screen: " + front.getClass().getSimpleName());
        print(front.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Recursion stops at an invisible view, so nothing under a GONE or INVISIBLE parent is
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and EditTexts are TextViews too, so their labels and contents print as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
