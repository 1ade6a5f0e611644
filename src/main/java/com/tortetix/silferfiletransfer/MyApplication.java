/*
 * Holds process-wide static state: the application instance, a main-thread handler, the analytics
 * tracker, the screen size in dp and a weak reference to the foreground activity. onCreate sets
 * the instance and handler at once and leaves the rest to a background thread. Activities call
 * setForegroundActivity when resumed and startIdleTimer when paused; the timer runs IdleTimerTask
 * every five minutes, which turns the hotspot off once nothing is using it. The tracking and
 * reporting helpers send data only while analyticsEnabled is true.
 */
package com.tortetix.silferfiletransfer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.crash.FirebaseCrash;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class MyApplication extends Application
{
    /**
     * Set at the start of onCreate; activities reach setForegroundActivity and startIdleTimer
     * through it.
     */
    public static MyApplication instance;

    /**
     * Bound to the main looper, so posted runnables run on the UI thread, as updateInfo relies on.
     */
    public static Handler handler;
    /**
     * Set true by setForegroundActivity and false by startIdleTimer; IdleTimerTask acts only while
     * it is false.
     */
    public boolean inBackground;
    Timer timer;
    /**
     * Held weakly so that a finished activity can be collected; getTopActivity falls back to
     * MainActivity.mainActivityRef when it is empty.
     */
    static WeakReference<android.support.v7.app.AppCompatActivity> foregroundActivity;

    static Tracker tracker;

    static boolean analyticsEnabled = true;
    public static android.graphics.Point screenSize;
    public PackageManager packageManager;

    @Override
    public void onCreate()
    {
        try{
        super.onCreate();
            instance = this;
            android.support.v7.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

            // Created before the background thread starts, so it is ready as soon as any activity
            // runs.
            handler = new Handler(getMainLooper());

            // Most setup runs on a background thread. Until it finishes, tracker, timer and
            // screenSize are null and analyticsEnabled keeps its default of true.
            new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        packageManager = MyApplication.this.getPackageManager();

                        // getTracker is synchronized and creates the tracker only if it is still
                        // null.
                        tracker = getTracker();

                        screenSize = AppUtils.getScreenSize(MyApplication.this);
                        // screenSize is converted in place, so it holds dp, not pixels.
                        screenSize.set(MainActivity.pixelToDp(screenSize.x), MainActivity.pixelToDp(screenSize.y));
                        inBackground = false;
                        timer = new Timer();
                        foregroundActivity = new WeakReference<android.support.v7.app.AppCompatActivity>(null);

                        SharedPreferences preferences = getSharedPreferences("user_preference", Context.MODE_PRIVATE);
                        analyticsEnabled = preferences.getBoolean("collect_analytics_data", true);

                        // An exception in any step here skips the later steps, so timer,
                        // foregroundActivity or analyticsEnabled can keep their initial values.
                        AppUtils.initUnitSuffixes();
                    }
                    catch(Exception e)
                    {
                        reportException(e, "MainAplication AAA");
                    }
                }
            }).start();
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Returns the recorded foreground activity if it is still alive, otherwise MainActivity's
     * reference, and null when neither exists or a lookup throws.
     */
    static Activity getTopActivity()
    {
        try
        {
            if(foregroundActivity != null && foregroundActivity.get() != null)
            {
                return foregroundActivity.get();
            }
            else if(MainActivity.mainActivityRef != null)
            {
                return MainActivity.mainActivityRef.get();
            }
        }
        catch(Exception e)
        {
            MyApplication.reportException(e, "F_get_top_activity");
        }

        return null;
    }

    public final void setForegroundActivity(android.support.v7.app.AppCompatActivity activity)
    {
        try
        {
            foregroundActivity = new WeakReference<android.support.v7.app.AppCompatActivity>(activity);
            inBackground = true;
            // If the background setup has not created timer yet, this throws and the empty catch
            // ignores it; the two assignments above have already taken effect.
            timer.cancel();
        }
        catch (Exception ie)
        {

        }
    }
    public final void startIdleTimer()
    {
        try
        {
            inBackground = false;
            timer = new Timer();
            // The first run comes five minutes after the call, then one every five minutes, on the
            // Timer's own thread. The previous Timer is cancelled by setForegroundActivity, not
            // here.
            timer.schedule(new IdleTimerTask(), 300000 /* 5min */, 300000 /* 5min */);

        }
        catch (Exception ie)
        {

        }
    }

    public static void trackScreen(String name)
    {
        try
        {
            // Screen hits before the tracker exists are dropped, not queued.
            if(tracker != null && analyticsEnabled)
            {
                tracker.set("&cd", name);
                tracker.send((new HitBuilders.ScreenViewBuilder()).build());
            }
        }
        catch (Exception e)
        {
            MyApplication.reportException(e, "F_anality_screen");
        }
    }

    public static void trackEvent(String category, String action, String label, long value)
    {
        try

        {
            if (analyticsEnabled)
            {
                if(tracker != null)
                {
                    // An empty label and a value of -1 both mean "omit this field", giving four
                    // combinations; for example, label "" with value 7 sends category, action and
                    // value only.
                    if (!label.equals("") && value != -1)
                        tracker.send((new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value)).build());
                    else if (!label.equals("") && value == -1)
                        tracker.send((new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label)).build());
                    else if (label.equals("") && value != -1)
                        tracker.send((new HitBuilders.EventBuilder().setCategory(category).setAction(action).setValue(value)).build());
                    else
                        tracker.send((new HitBuilders.EventBuilder().setCategory(category).setAction(action)).build());
                }
            }
        }
        catch (Exception e)
        {
            MyApplication.reportException(e, "F_anality_event_fbase");
        }
    }

    /**
     * Creates the tracker on first use; an exception leaves it null, and null is returned.
     */
    public final synchronized Tracker getTracker()
    {
        try
        {
            if (tracker == null)
                tracker = GoogleAnalytics.getInstance(this).newTracker("UA-0000000-0");
        }
        catch (Exception e)
        {

        }

        return tracker;
    }

    public static void reportException(Exception ex, String message)
    {
        try
        {
            if (analyticsEnabled)
            {
                // With Play Services, the exception goes to FirebaseCrash. Otherwise its text and
                // every stack frame, one per line, become the label of an "Exception" event whose
                // action is the message with a fixed prefix.
                if (ServiceTorteTix.playServicesAvailable)
                {
                    FirebaseCrash.report(ex);

                }
                else
                {
                    String msg = ex.toString() + "\n";

                    for(StackTraceElement el: ex.getStackTrace())
                        msg += el.toString() + "\n";

                    MyApplication.trackEvent("Exception", "v18-" + message, msg, -1);
                }
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * An inner class, so it reads the outer instance's inBackground and timer fields from the
     * Timer thread.
     */
    final class IdleTimerTask extends TimerTask
    {
        public void run()
        {
            try
            {
                // Turns the hotspot off only when inBackground is false, no transfers are active
                // and the web share is stopped. It then cancels the timer on the main thread so the
                // task does not fire again.
                if (!inBackground &&
                        SocketTransfer.activeTransfers.size() == 0 &&
                        !WebShareServer.running)
                {
                    ServiceTorteTix.hotspotManager.setHotspotEnabled(false, "", "", TorteTix_services.hotspotConfig);


                    // Cancelling the timer stops further runs, so the hotspot is switched off at
                    // most once until startIdleTimer creates a new timer.
                    AppUtils.runOnMainThread(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                timer.cancel();
                            }
                            catch (Exception ecx)
                            {

                            }
                        }
                    });
                }
            }
            catch (Exception e)
            {
                MyApplication.reportException(e, "MyApplication RemindTask");

                try
                {
                    // On failure the timer is cancelled straight from the Timer thread, so a task
                    // that throws does not fire again.
                    timer.cancel();
                }
                catch (Exception ex)
                {
                    MyApplication.reportException(ex, "MyApplication RemindTask 1");
                }
            }
        }
    }


}
