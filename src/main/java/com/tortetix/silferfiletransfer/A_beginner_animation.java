/*
 * Runs a discovery screen that either searches for receivers (send mode) or advertises this device
 * and waits to be found (receive mode). In send mode a radar with a rotating sweep is built once
 * the container has a size. A background thread then repeats network scans for about ten seconds,
 * and each batch given to showPeers goes into one of eight slots around the center; tapping a
 * result starts a connection. In receive mode a pulsing ring animation runs while the hotspot is
 * on. In both modes a completed connection opens A_beginner_transfer, hands it the socket and
 * finishes this activity, and A_beginner_mode.launchCount records the phase so onDestroy knows
 * whether to undo network changes. The finished flag is shared by the UI thread and the scan
 * thread, and it stops both the scan loop and result placement.
 */
package com.tortetix.silferfiletransfer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds both modes. Most views are created in the first layout pass, so fields such as
 * radarLayout, phoneIcon and refreshButton stay null until then, and the send-only views exist
 * only in send mode.
 */
@TargetApi(11)
public class A_beginner_animation extends AppCompatActivity {

    /**
     * Root container from the layout; every radar view and the moving phone icon are added either
     * to it or to radarLayout inside it.
     */
    RelativeLayout containerLayout;

    /**
     * Measured size of containerLayout, read once in the first global layout callback; the later
     * centering translations are computed from containerWidth.
     */
    int containerWidth;
    int containerHeight;

    /**
     * Static flags raised at the start of every send session and every scan; this class only ever
     * sets them to true.
     */
    static boolean scanInProgress =true;
    static boolean showGpsWarning=true;

    RelativeLayout radarLayout; //container of the radar / pulse animation
    AnimatorSet animatorSet; //RadarLayout's animations

    /**
     * Animators of the send-mode radar and of the connecting dot. onDestroy and resetRadar cancel
     * and clear them, so any repeating animator that must stop on reset has to be added here.
     */
    List<ObjectAnimator> animators;
    /**
     * Side of the square radar area, the smaller of the container's width and height; for example,
     * 1080 by 1500 gives 1080.
     */
    int circleSize;
    SweeperView sweepView;

    CrosshairView crosshairView;
    ImageView phoneIcon;



    /**
     * Replaced by the discovery service's list when setupRadar runs and that service exists;
     * otherwise it stays empty.
     */
    List<DeviceDiscover.Peer> peers = new ArrayList<>();

    /**
     * Shared between the UI thread and the scan thread. True stops the scan loop and makes
     * showPeers return early; onDestroy and a tap on a result set it, and startScanning clears it.
     */
    boolean finished = false;
    /**
     * Wall-clock start of the current scan session in milliseconds, compared against the
     * ten-second scan window.
     */
    long startTime=0;
    /**
     * Number of empty scan results reported to showPeers while the sweep was rotating; three or
     * more end the scan window early, and it is set back to zero when a session ends.
     */
    int idleCount =0;

    /**
     * Eight slot indexes around the radar center. An entry holds its own index while free and null
     * once a result occupies it; resetRadar restores every entry to its index.
     */
    List<Integer> freeSlots = new ArrayList<>();

    ImageView refreshButton;

    /**
     * Infinite rotation of the sweep; it is cancelled when a scan session ends and restarted by
     * the refresh button.
     */
    ObjectAnimator rotationAnimator;

    /**
     * Every entry already placed on the radar in this session; used to skip duplicates and to
     * decide whether the empty-result text is shown.
     */
    List<TransferModels.ScanEntry> discoveredNetworks = new ArrayList<>();

    /**
     * Weak so the static handle does not keep a destroyed activity in memory; isInstanceAlive
     * checks both the reference and its target.
     */
    public static WeakReference<A_beginner_animation> instance;



    boolean sendMode; //MODE SEND when true, MODE RECEIVE otherwise
    String[] sendFiles; //files to send (MODE SEND)

    /**
     * Sets up the toolbar, fixes the orientation and reads the mode from the intent. All radar
     * construction waits for the first layout pass, because the container's width and height are
     * zero before it has been measured. Exceptions are reported instead of crashing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        try {
            AppUtils.applyLanguage(this);

            setContentView(R.layout.a_beginner_animation);

            Toolbar toolbar = findViewById(R.id.my_toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Locks to the sensor variant of the current orientation, so the screen may flip
            // upside down but never switches between portrait and landscape while the radar is
            // shown.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

            instance = new WeakReference<>(this);

            //MODE SEND
            Intent intent = getIntent();
            // A missing extra means receive mode. In send mode the file list comes from the
            // "files" extra and is null if the caller did not supply it.
            sendMode = intent.getBooleanExtra("send", false);
            if (sendMode) {
                scanInProgress = true;
                showGpsWarning = true;
                sendFiles = intent.getStringArrayExtra("files");
                setTitle(R.string.beginner_mode_send);
                MyApplication.trackScreen("A_B_Anim_send");
            }
            else
                MyApplication.trackScreen("A_B_Anim_receive");


            containerLayout = findViewById(R.id.rl_container);
            //obtain the width and height of containerLayout once it has been laid out
            ViewTreeObserver vto = containerLayout.getViewTreeObserver();
            // Runs only once: the listener removes itself first, because later layout passes would
            // otherwise build a second radar on top of the first.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Any exception during this deferred setup is swallowed without a report,
                    // which can leave the screen partly built.
                    try {
                        // The removal method was renamed in API 16; the older name is used on
                        // earlier versions.
                        if (Build.VERSION.SDK_INT >= 16)
                            containerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        else
                            containerLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        containerWidth = containerLayout.getWidth();
                        containerHeight = containerLayout.getHeight();

                        radarLayout = new RelativeLayout(A_beginner_animation.this);
                        // This id is the target of the phone icon's ALIGN_BOTTOM rule below, so it
                        // must be set before phoneIcon is laid out.
                        radarLayout.setId(R.id.iv_facebook);
                        // The smaller side is used so the circle fits; for example, 1080 by 1500
                        // gives a 1080-pixel square.
                        circleSize = containerWidth > containerHeight ? containerHeight : containerWidth; //diameter
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(circleSize, circleSize);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1); //center it
                        radarLayout.setLayoutParams(params);
                        containerLayout.addView(radarLayout);

                        if (sendMode) {  //MODE SEND
                            phoneIcon = new ImageView(A_beginner_animation.this);
                            int size = MainActivity.dpToPixel(80);
                            RelativeLayout.LayoutParams phoneParams = new RelativeLayout.LayoutParams(size, size);
                            phoneParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1); //align it to the right of the parent
                            phoneParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.iv_facebook); //align it to the bottom of the radar layout
                            // A negative right margin equal to the icon's size puts its left edge
                            // at the container's right edge, so the icon starts fully off screen;
                            // the connect animation later slides it in.
                            phoneParams.setMargins(0, 0, -size, 0); //push it out past the right edge
                            phoneIcon.setLayoutParams(phoneParams);
                            Drawable icon = VectorDrawableCompat.create(getResources(), R.drawable.ic_android_phone_80dp, getTheme());
                            phoneIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            phoneIcon.setBackgroundColor(Color.TRANSPARENT);
                            phoneIcon.setImageDrawable(icon);
                            phoneIcon.setId(R.id.iv_site);
                            containerLayout.addView(phoneIcon);

                            // launchCount records the phase: 1 for receive, 2 for send, 3 when
                            // moving on to the transfer screen. onDestroy resets it to 0 unless it
                            // is 3.
                            A_beginner_mode.launchCount = 2;

                            setupRadar();
                        } else { //MODE RECEIVE
                            A_beginner_mode.launchCount = 1;

                            // The hotspot is left alone only when the server state is 1 and
                            // advanced security is off; in every other case it is started.
                            if (FileTransferServer.state == 1 && !ServiceTorteTix.hotspotManager.isAdvancedSecurityEnabled()){
                                //already connected
                            }
                            else {
                                ServiceTorteTix.hotspotManager.startHotspot(); //turn hotspot on
                            }

                            startPulseAnimation();
                        }
                    }catch (Exception ignore){}

                }
            });


        }catch (Exception ex){MyApplication.reportException(ex, "ABA oncreate");}
    }

    /**
     * Every menu item, including the toolbar's up arrow, simply goes back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }


    /**
     * Registers this activity as the foreground one again and makes sure the service's hotspot
     * manager exists.
     */
    @Override
    protected void onResume() {

        try {
            super.onResume();
            MyApplication.instance.setForegroundActivity(this);
            if (ServiceTorteTix.hotspotManager == null)
                ServiceTorteTix.initialize();
            // Animator pause and resume need API 19, so older versions keep running. Only
            // animatorSet, the receive-mode pulse, is resumed; the send-mode animators in
            // animators are not touched here.
            if (animatorSet != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                animatorSet.resume();

        } catch (Exception ex) {
            MyApplication.reportException(ex, "beginner_animation onResume");}
    }

    /**
     * Starts the application's idle timer and pauses the pulse animation on API 19 and later.
     */
    @Override
    protected void onPause() {

        try {
            super.onPause();
            MyApplication.instance.startIdleTimer();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (animatorSet != null)
                    animatorSet.pause();
            }

        } catch (Exception ex) {
            MainActivity.showMessage("in beginner_animation onPause: " + ex.toString());}
    }



    /**
     * Stops the scan thread through finished, cancels every animator and removes all views.
     * Network state is undone only when the screen is not handing over to the transfer screen.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Set before anything else so the scan thread and showPeers stop at their next check.
        finished = true;


        if (animatorSet != null){
            animatorSet.cancel();
            animatorSet = null;
        }

        if (animators != null){
            for(ObjectAnimator anim : animators){
                anim.cancel();
            }
            animators.clear();
        }
        containerLayout.removeAllViews();

        if(A_beginner_mode.launchCount != 3) //this window doesn't go on to the 3rd phase (transfer)
            A_beginner_mode.launchCount = 0;

        if (!sendMode && A_beginner_mode.launchCount != 3) //MODE RECEIVE, restore the wifi state unless passing on to the transfer
            ServiceTorteTix.hotspotManager.resetWifiState(false);
    }

    /**
     * Builds the receive-mode pulse. Five filled circles share one drawable, and each grows from
     * nothing to full size while fading out over 7000 ms, repeating forever. Each ring is offset
     * by a fifth of the period, so a new ring appears every 1400 ms, and a tethering icon sits on
     * top in the center.
     */
    final void startPulseAnimation(){

            //build RadarLayout parent
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) radarLayout.getLayoutParams();
            layoutParams.width = circleSize;
            layoutParams.height = circleSize;

            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            //filled circle drawable used by every ring
            GradientDrawable unFilledCircle = new GradientDrawable();
            // A corner radius of half the side turns the rectangle into a circle; circleSize 1080
            // gives a radius of 540.
            unFilledCircle.setCornerRadius(circleSize / 2);
            unFilledCircle.setColor(ContextCompat.getColor(this, R.color.mycolor)); //colorPrimary
            List<Animator> animatorList = new ArrayList<>();


            //make each ring a ripple (7000 millis each), started one after another
            for (int i = 0; i < 5; i++) {
                LinearLayout linearLayout = new LinearLayout(this);
                if (Build.VERSION.SDK_INT < 16) linearLayout.setBackgroundDrawable(unFilledCircle);
                else linearLayout.setBackground(unFilledCircle);
                // Rings start at scale zero so nothing shows before their delayed start.
                linearLayout.setScaleX(0f);
                linearLayout.setScaleY(0f);
                linearLayout.setLayoutParams(layoutParams2);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) linearLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                radarLayout.addView(linearLayout);
                // i from 0 to 4 gives delays of 0, 1400, 2800, 4200 and 5600 ms; the integer
                // division is exact because 7000 times i is always a multiple of 5.
                long delay = 7000 * i / 5;

                // ObjectAnimator builds the setter name from the property name by capitalizing its
                // first letter, so "ScaleX" reaches setScaleX just as "scaleX" would.
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(linearLayout, "ScaleX", 0f, 1f);
                scaleX.setRepeatCount(ValueAnimator.INFINITE);
                scaleX.setRepeatMode(ValueAnimator.RESTART);
                scaleX.setStartDelay(delay);
                animatorList.add(scaleX);

                ObjectAnimator scaleY = ObjectAnimator.ofFloat(linearLayout, "ScaleY", 0f, 1f);
                scaleY.setRepeatCount(ValueAnimator.INFINITE);
                scaleY.setRepeatMode(ValueAnimator.RESTART);
                scaleY.setStartDelay(delay);
                animatorList.add(scaleY);

                ObjectAnimator alpha = ObjectAnimator.ofFloat(linearLayout, "Alpha", 1f, 0f);
                alpha.setRepeatCount(ValueAnimator.INFINITE);
                alpha.setRepeatMode(ValueAnimator.RESTART);
                alpha.setStartDelay(delay);
                animatorList.add(alpha);
            }

            //Add wifi icon
            ImageView icon = new ImageView(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            icon.setLayoutParams(params);
            // Added after the rings so it draws above them.
            icon.setImageResource(R.drawable.tethering);
            icon.setScaleType(ImageView.ScaleType.FIT_XY);
            radarLayout.addView(icon);


            //Start animation
            animatorSet = new AnimatorSet();
            animatorSet.playTogether(animatorList);
            // A duration set on the set applies to every child animator, so each ring cycle lasts
            // 7000 ms.
            animatorSet.setDuration(7000);
            animatorSet.start();

    }

    //SETUP RADAR, invoked at start

    final void setupRadar(){

        // Called once in send mode after layout. It builds, in order, the crosshair, the rotating
        // sweep, the eight free slots, the hidden refresh button and an anchor square, then starts
        // the first scan. Views added later draw on top, so the sweep covers the crosshair and the
        // refresh button covers the sweep.
        animators = new ArrayList<>();

        //crosshair
        crosshairView = new CrosshairView(this);
        // The same params object is reused for the sweep, so both views fill the radar square
        // centered in radarLayout.
        RelativeLayout.LayoutParams particleParams = new RelativeLayout.LayoutParams(circleSize, circleSize);
        particleParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        crosshairView.setLayoutParams(particleParams);
        radarLayout.addView(crosshairView);

        //sweeper
        sweepView = new SweeperView(this);
        sweepView.setLayoutParams(particleParams); // same dimensions
        radarLayout.addView(sweepView);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) sweepView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // One full clockwise turn every 4000 ms at constant speed, repeating until a scan session
        // ends.
        rotationAnimator = ObjectAnimator.ofFloat(sweepView, "rotation", 0, 360);
        rotationAnimator.setInterpolator(new LinearInterpolator());
        rotationAnimator.setDuration(4000);
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotationAnimator.start();

        // Kept in animators so onDestroy and resetRadar cancel it as well.
        animators.add(rotationAnimator);



        //peer slots around the center (8 at most)
        if (ServiceTorteTix.deviceDiscover != null)
            peers = ServiceTorteTix.deviceDiscover.peers;

        // Fills all eight slots with their indexes. setupRadar runs only from the self-removing
        // layout listener, so the list is not cleared first.
        for(int t = 0; t<8; t++)
            freeSlots.add(t);

        //refresh button
        refreshButton = new ImageView(this);
        // The side is 30 percent of the radar radius; circleSize 1080 gives 540 × 0.3 = 162
        // pixels. Half of that as the corner radius makes the white background a circle.
        RelativeLayout.LayoutParams rparam = new RelativeLayout.LayoutParams((int)((circleSize/2)*0.3), (int)((circleSize/2)*0.3));
        rparam.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        refreshButton.setLayoutParams(rparam);
        // Slots 0 to 3 in showPeers are positioned against this id, at the four corners of the
        // button.
        refreshButton.setId(R.id.iv);
        refreshButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        GradientDrawable whiteCircle = new GradientDrawable(); whiteCircle.setCornerRadius(circleSize/2*0.3f/2);
        whiteCircle.setColor(Color.WHITE);
        if (Build.VERSION.SDK_INT < 16)
            refreshButton.setBackgroundDrawable(whiteCircle);
        else
            refreshButton.setBackground(whiteCircle);
        Drawable drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_refresh_black_24dp, getTheme());
        refreshButton.setImageDrawable(drawable);
        // Hidden while a scan runs; the scan thread shows it when the session ends.
        refreshButton.setVisibility(View.INVISIBLE);
        radarLayout.addView(refreshButton);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 12 and later the tap plays a short shrink from 1.25 to 1. The sweep is
                // shown again, and rotation and scanning restart, only when that animation ends;
                // older versions restart at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    refreshButton.setScaleX(1.25f);
                    refreshButton.setScaleY(1.25f);
                    refreshButton.animate().scaleX(1).scaleY(1).setDuration(200).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            refreshButton.setVisibility(View.INVISIBLE);
                            findViewById(R.id.tv_info).setVisibility(View.GONE);
                            sweepView.setVisibility(View.VISIBLE);
                            rotationAnimator.start();
                            startScanning();
                        }
                    });
                }
                else{
                    refreshButton.setVisibility(View.INVISIBLE);
                    sweepView.setVisibility(View.VISIBLE);
                    rotationAnimator.start();
                    startScanning();
                }
            }
        });

        //anchor layout for the outer peer slots
        LinearLayout linearLayout = new LinearLayout(this);
        // An invisible square of 90 percent of the radar radius, for example 540 × 0.9 = 486
        // pixels. Slots 4 to 7 sit above, right of, below and left of it, farther out than the
        // corner slots.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)((circleSize/2)*0.9), (int)((circleSize/2)*0.9));
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        linearLayout.setLayoutParams(params);
        linearLayout.setId(R.id.iv_yt);
        radarLayout.addView(linearLayout);

        // Moves the phone icon after radarLayout in the container's drawing order so the radar
        // never covers it.
        phoneIcon.bringToFront();


        //Start scanning
        startScanning();
    }

    /**
     * Begins one scan session. It records the start time, raises the warning flags, requests a
     * network scan and starts a background thread that repeats scans until the ten-second window
     * passes or too many empty results arrive. Scan results reach the radar through showPeers.
     */
    final void startScanning(){

        startTime = new Date().getTime();
        ServiceTorteTix.hotspotManager.gpsWarningPending=true;
        scanInProgress = true;
        showGpsWarning=true;
        ServiceTorteTix.hotspotManager.scanNetworks();
        finished = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Timeline of one session: a check at about 1 s, a sleep to 6 s and a scan; a
                // check at 7 s, a sleep to 12 s and a scan; at 13 s the window has passed and the
                // session ends. Three or more empty results end it at the next check.
                while (!finished) {
                    // An exception in a sleep or scan call is swallowed, and the loop tries again
                    // a second later.
                    try {
                        Thread.sleep(1000);
                        if (idleCount < 0)
                            continue;
                        //keep scanning for 10 seconds unless several scans came back empty
                        if ((new Date().getTime() - startTime) < 10000 && idleCount <= 2) {
                            Thread.sleep(5000);

                            // Checked again after the long sleep, because a tap or onDestroy may
                            // have set finished in the meantime.
                            if(!finished)
                                ServiceTorteTix.hotspotManager.startScan();

                            continue;
                        }
                        idleCount = 0;

                        // If a tap or onDestroy already set finished, this UI step is skipped and
                        // the refresh button stays hidden.
                        if (!finished) {
                            finished = true;
                            AppUtils.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    rotationAnimator.cancel();
                                    sweepView.setVisibility(View.GONE);
                                    //show the refresh button
                                    refreshButton.setVisibility(View.VISIBLE);
                                    // The hint text appears only when nothing was placed on the
                                    // radar in this session.
                                    if(discoveredNetworks.size() == 0)
                                        findViewById(R.id.tv_info).setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        // The thread always exits after this pass, whether or not it updated the
                        // UI.
                        break;
                    } catch (Exception ignore) {}
                }
            }
        }).start();
    }


    /**
     * Draws the rotating sector of the radar: a 45-degree wedge whose sweep gradient runs from
     * transparent up to white, so rotating the view leaves a fading trail behind the bright edge.
     */
    public final class SweeperView extends View {


        public SweeperView(Context context) {

            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {

            super.onDraw(canvas);

            float radius;
            int w = getWidth();
            int h = getHeight();
            if(w<=h) {
                // The drawn circle's diameter is 85 percent of the shorter side; for example, 1080
                // pixels gives 918, and half of that is the arc radius.
                radius = w*(float)0.85;
            }
            else
                radius = h*(float)0.85;

            // this paint is used to draw the sweep sector
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setAntiAlias(true);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStyle(Paint.Style.FILL);

            int col1 = Color.TRANSPARENT;
            int col2 = Color.parseColor("#32ffffff");
            int col3 = Color.WHITE;
            // Gradient stops are fractions of a full turn: 0.125 × 360 = 45 degrees, matching the
            // arc. White therefore lands on the 45-degree edge, which leads during the clockwise
            // rotation.
            SweepGradient g = new SweepGradient(w / 2, h / 2,new int[] { col1, col2, col3 }, new float[]{0.0f, 0.09f, 0.125f});

            paint.setColor(Color.WHITE);
            paint.setShader(g);

            RectF rectF = new RectF();
            // A square of side radius centered in the view; a 1080-pixel view gives 81 to 999 on
            // both axes.
            rectF.set((w / 2)-(radius/2), (h / 2)-(radius/2),
                    (w / 2)+(radius/2), (h / 2)+((radius/2)));

            // 45 degree sector starting at 0 degrees
            canvas.drawArc(rectF, 0, 45, true, paint);
        }
    }


    /**
     * Draws the static radar face: a filled disk, a second fill painted over it, two crossing
     * lines and three concentric outlines.
     */
    public final class CrosshairView extends View {


        public CrosshairView(Context context) {

            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {

            super.onDraw(canvas);

            int w = getWidth();
            int h = getHeight();
            float radius;
            if(w<=h) {
                radius = w*(float)0.85;
            }
            else
                radius = h*(float)0.85;

            //draw outer circles
            Paint unfilledCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
            unfilledCircle.setStyle(Paint.Style.FILL);
            unfilledCircle.setColor(Color.parseColor("#006dff"));

            // Both fills cover the same circle, so the visible shade is the second color blended
            // over the first.
            canvas.drawCircle(w/2, h/2, radius/2, unfilledCircle);

            unfilledCircle.setColor(Color.parseColor("#68ffffff"));
            canvas.drawCircle(w/2, h/2, radius/2, unfilledCircle);


            //draw crosshair and center circles

            unfilledCircle.setStyle(Paint.Style.STROKE);
            // A stroke width of 1 dp converted to pixels, shared by the lines and the outline
            // circles below.
            unfilledCircle.setStrokeWidth(MainActivity.dpToPixel(1));
            unfilledCircle.setColor(Color.parseColor("#64ffffff"));
            canvas.drawLine(w/2, (h/2)-(radius/2), w/2, (h/2)+(radius/2), unfilledCircle);

            canvas.drawLine((w/2)-(radius/2), h/2, (w/2)+(radius/2), h/2, unfilledCircle);


            // The outline radii are one half, one third and one sixth of the 85 percent size; for
            // a 1080-pixel view these are 459, 306 and 153 pixels.
            canvas.drawCircle(w/2, h/2, radius/2, unfilledCircle);
            canvas.drawCircle(w/2, h/2, radius/3, unfilledCircle);
            canvas.drawCircle(w/2, h/2, radius/6, unfilledCircle);

        }
    }



    //ADD DISCOVERED PEERS / RESULTS to RADAR
    final void showPeers(List<TransferModels.ScanEntry> scanEntries){

        // Places a batch of scan entries on the radar. A null batch only counts as an empty scan,
        // and only while the sweep rotates. Each entry not already shown takes a free slot, is
        // inflated from a_beginner_peer, pops in with a staggered delay and gets a tap handler
        // that starts the connection. Entries that arrive when all eight slots are taken are not
        // shown, and any exception ends the batch silently.
        try {


            if (scanEntries == null) {
                if (rotationAnimator != null && rotationAnimator.isRunning())
                    idleCount++; //count empty scans while the sweep is running
                return;
            }

            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());

            // Staggers pop-ins within one call: the first new entry starts after 500 ms, the
            // second after 1000 ms, and so on.
            int delayCount = 1;
            for (TransferModels.ScanEntry scanEntry : scanEntries) {


                // Stops placing results as soon as the session ends or a result has been tapped.
                if (finished)
                    return;

                //AVOID SHOWING DUPLICATE DEVICES
                boolean exists = false;
                for (TransferModels.ScanEntry discoveredEntry : discoveredNetworks) {
                    // Peers match on IP and scan results on BSSID; a peer never matches a scan
                    // result.
                    if ((scanEntry.peer != null && discoveredEntry.peer != null &&
                            scanEntry.peer.ip.equals(discoveredEntry.peer.ip)) ||
                            (scanEntry.scanResult != null && discoveredEntry.scanResult != null &&

                                    scanEntry.scanResult.BSSID.equals(discoveredEntry.scanResult.BSSID)
                            ))
                    {
                        exists = true;
                        break;
                    }

                }
                if(exists) continue;

            //pick a free slot: a random one first, else the last free one
            Random rand = new Random();
            RelativeLayout.LayoutParams params = null;
            Integer position = null;
            for (int i = 0; i < 10; i++) {
                int random = rand.nextInt(8);
                position = freeSlots.get(random);
                if (position != null)
                    break;
            }
            // The fallback walks the whole list, and a null entry keeps the previous value.
            // Position therefore ends as the last free index, or stays null when every slot is
            // taken.
            if (position == null) {
                for (Integer i : freeSlots) {
                    if (i == null)
                        i = position;
                    position = i;
                }
            }

            if (position != null) {

                //take the slot, empty slot=null
                freeSlots.set(position, null);

                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

                // Slots 0 to 3 sit diagonally at the refresh button's corners: above-right,
                // below-right, below-left and above-left. Slots 4 to 7 sit beside the anchor
                // square, and for them CENTER_IN_PARENT still centers the axis that the single
                // rule leaves open.
                if (position == 0) {
                    params.addRule(RelativeLayout.ABOVE, R.id.iv);
                    params.addRule(RelativeLayout.RIGHT_OF, R.id.iv);
                } else if (position == 1) {
                    params.addRule(RelativeLayout.BELOW, R.id.iv);
                    params.addRule(RelativeLayout.RIGHT_OF, R.id.iv);
                } else if (position == 2) {
                    params.addRule(RelativeLayout.BELOW, R.id.iv);
                    params.addRule(RelativeLayout.LEFT_OF, R.id.iv);
                } else if (position == 3) {
                    params.addRule(RelativeLayout.ABOVE, R.id.iv);
                    params.addRule(RelativeLayout.LEFT_OF, R.id.iv);
                }
                else if (position == 4) {
                    params.addRule(RelativeLayout.ABOVE, R.id.iv_yt);
                } else if (position == 5) {
                    params.addRule(RelativeLayout.RIGHT_OF, R.id.iv_yt);
                } else if (position == 6) {
                    params.addRule(RelativeLayout.BELOW, R.id.iv_yt);
                } else if (position == 7) {
                    params.addRule(RelativeLayout.LEFT_OF, R.id.iv_yt);
                }
            }

            if (params != null) {
                // Recorded before the view is built, so later batches treat this entry as a
                // duplicate.
                discoveredNetworks.add(scanEntry);

                //inflate peer object
                LinearLayout container = (LinearLayout) inflater.inflate(R.layout.a_beginner_peer, null);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    container.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                // This id tags every result view; the tap handler and resetRadar find results by
                // it.
                container.setId(R.id.btt_connect);//will mark it to be removed
                // Starts at scale zero and grows to full size after the delay computed from
                // delayCount.
                container.setScaleX(0f);
                container.setScaleY(0f);
                container.setLayoutParams(params);
                final ImageView iv_device = (ImageView) container.findViewById(R.id.iv_photo);
                final TextView tv_name = (TextView) container.findViewById(R.id.tv_name);
                // Set only for scan results, where it holds the signal icon resource that the tap
                // handler reuses; for peers it stays 0 and is never read.
                final int iconResource;
                if (scanEntry.peer != null) //discovered peer
                {
                    iconResource = 0; // nothing to do here
                    tv_name.setText(scanEntry.peer.name);
                    if (scanEntry.peer.deviceModel.equals("0")) //windows
                        iv_device.setImageResource(R.drawable.windows);
                    else if (scanEntry.peer.deviceModel.equals("1")) //android
                        iv_device.setImageResource(R.drawable.android);
                    else if (scanEntry.peer.deviceModel.equals("2")) //apple
                        iv_device.setImageResource(R.drawable.apple);
                    else if (scanEntry.peer.deviceModel.equals("3")) //linux
                        iv_device.setImageResource(R.drawable.linux);
                    else
                        iv_device.setImageResource(R.drawable.linux);
                } else { //wifi scan result, shown with a signal icon
                    // Names of nine characters or fewer are shown whole, because substring(0)
                    // returns the full string.
                    tv_name.setText(scanEntry.scanResult.SSID.substring(scanEntry.scanResult.SSID.length() > 9 ? 9 : 0)); //skip the "TorteTix " prefix of the network name
                    iconResource = WifiHelper.getSignalIcon(scanEntry.scanResult);
                    iv_device.setImageDrawable(VectorDrawableCompat.create(getResources(), iconResource, getTheme()));
                }
                // Added after the sweep, so it draws above the sweep until its pop-in ends.
                radarLayout.addView(container);
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(container, "ScaleX", 0f, 1f);
                scaleX.setStartDelay(delayCount * 500);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(container, "ScaleY", 0f, 1f);
                scaleY.setStartDelay(delayCount * 500);
                scaleX.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            // Once a result has grown, the sweep is moved back on top so it keeps
                            // passing over the results.
                            sweepView.bringToFront();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                scaleY.start();
                scaleX.start();


                // Handles a tap on a result. It hides every other result, ends the scan and
                // shrinks the crosshair. For Wi-Fi scan results it also moves the chosen result to
                // the top center while the phone icon slides in and a dot travels repeatedly
                // between them. It then starts the connection that matches the entry type.
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Cleared first so a second tap cannot start a second connection.
                        container.setClickable(false);

                        refreshButton.setVisibility(View.INVISIBLE);
                        int count = radarLayout.getChildCount();
                        for (int t = 0; t < count; t++) {
                            View view = radarLayout.getChildAt(t);
                            // Only views tagged as results are hidden; the crosshair, sweep,
                            // refresh button and anchor stay.
                            if (view.getId() == R.id.btt_connect) {
                                if (view == container) {

                                } else {
                                    view.setVisibility(View.GONE);
                                }
                            }
                        }

                        // Stops the scan thread, which then skips its end-of-session UI, so the
                        // refresh button does not appear over the connection animation.
                        finished = true;
                        sweepView.setVisibility(View.GONE);


                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                            crosshairView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                        //shrink the crosshair
                        ObjectAnimator scaleX = ObjectAnimator.ofFloat(crosshairView, "ScaleX", 1f, 0f);
                        scaleX.setInterpolator(new AccelerateInterpolator());
                        scaleX.setDuration(200);
                        ObjectAnimator scaleY = ObjectAnimator.ofFloat(crosshairView, "ScaleY", 1f, 0f);
                        scaleY.setInterpolator(new AccelerateInterpolator());
                        scaleY.setDuration(200);

                        if (scanEntry.scanResult != null) //display animation only for scanresults
                        {
                            // mutate gives this icon its own state, so the tint does not change
                            // other drawables loaded from the same resource.
                            Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(iconResource)).mutate();
                            DrawableCompat.setTint(drawable, ContextCompat.getColor(A_beginner_animation.this, R.color.mycolor));
                            iv_device.setImageDrawable(drawable);

                            // Moves the result up by its own top offset, bringing its top edge to
                            // the top of radarLayout.
                            ObjectAnimator moveUpY = ObjectAnimator.ofFloat(container, "translationY", -container.getTop());
                            moveUpY.setDuration(300);
                            moveUpY.setStartDelay(200);
                            moveUpY.setInterpolator(new DecelerateInterpolator());
                            // A horizontal shift that centers the result on containerWidth; a
                            // width of 1000, a left of 300 and a view width of 100 give 500 − 300
                            // − 50 = 150 pixels.
                            ObjectAnimator moveCenterX = ObjectAnimator.ofFloat(container, "translationX", (float) ((containerWidth / 2 - container.getLeft() - container.getWidth() / 2)));
                            moveCenterX.setDuration(300);
                            moveCenterX.setStartDelay(200);
                            moveCenterX.setInterpolator(new DecelerateInterpolator());


                            //make title
                            int dp = MainActivity.dpToPixel(20);
                            // A 20 dp circle in the primary color, bottom-aligned with the phone
                            // icon through its id, that travels upward toward the chosen result.
                            final LinearLayout titleCircle = new LinearLayout(A_beginner_animation.this);
                            GradientDrawable unFilledCircle = new GradientDrawable();
                            unFilledCircle.setCornerRadius(dp / 2);
                            unFilledCircle.setColor(ContextCompat.getColor(A_beginner_animation.this, R.color.mycolor));
                            if (Build.VERSION.SDK_INT < 16)
                                titleCircle.setBackgroundDrawable(unFilledCircle);
                            else
                                titleCircle.setBackground(unFilledCircle);
                            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(dp, dp);
                            params3.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                            params3.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.iv_site);
                            params3.setMargins(0, 0, phoneIcon.getHeight(), 0);

                            titleCircle.setId(R.id.ll);
                            titleCircle.setLayoutParams(params3);
                            containerLayout.addView(titleCircle);

                            phoneIcon.bringToFront();
                            container.bringToFront();


                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                                titleCircle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);


                            // Travels up by the radar size minus the result's height, for example
                            // 1080 − 200 = 880 pixels, restarting from the bottom every second
                            // while fading from full opacity to 0.2.
                            ObjectAnimator ani = ObjectAnimator.ofFloat(titleCircle, "translationY", -circleSize + container.getHeight()); //max distance

                            // Added to animators so resetRadar and onDestroy stop this infinite
                            // loop; resetRadar removes the dot view itself through its R.id.ll id.
                            animators.add(ani);
                            ani.setDuration(1000);
                            ani.setStartDelay(800);
                            ani.setRepeatCount(ValueAnimator.INFINITE);
                            ani.setRepeatMode(ValueAnimator.RESTART);
                            ani.setInterpolator(new DecelerateInterpolator());

                            ObjectAnimator alpha = ObjectAnimator.ofFloat(titleCircle, "Alpha", 1f, 0.2f);
                            alpha.setRepeatCount(ValueAnimator.INFINITE);
                            alpha.setRepeatMode(ValueAnimator.RESTART);
                            alpha.setDuration(1000);
                            alpha.setStartDelay(800);
                            alpha.setInterpolator(new LinearInterpolator());

                            animators.add(alpha);

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                                phoneIcon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                            // Slides the phone from just past the right edge until its center
                            // reaches the container's center. With containerWidth 1000 and a
                            // 200-pixel icon, the start center is 1100, the shift is −600 and the
                            // final center is 500.
                            ObjectAnimator moveX = ObjectAnimator.ofFloat(phoneIcon, "translationX", -(containerWidth / 2 + phoneIcon.getWidth() / 2));//x

                            moveX.setDuration(300);
                            moveX.setStartDelay(500);
                            moveX.setInterpolator(new DecelerateInterpolator());


                            moveCenterX.start();
                            moveUpY.start();
                            moveX.start();
                            ani.start();
                            alpha.start();
                        }

                        // The name is dimmed for both entry types, and the crosshair shrinks over
                        // 200 ms.
                        tv_name.setTextColor(ContextCompat.getColor(A_beginner_animation.this, R.color.black54));
                        scaleX.start();
                        scaleY.start();


                        //Start connecting to the peer
                        if (scanEntry.peer != null) {
                            // Peers are connected directly by IP with sendFiles. A scan result
                            // whose SSID starts with the prefix tested here is joined with a fixed
                            // password and the scan's capabilities, and any other network opens
                            // the QR scanner instead.
                            MainActivity.clientConnector.connectPeerAuto(scanEntry.peer.ip, "auto", sendFiles);
                        } else {
                            if (scanEntry.scanResult.SSID.startsWith("TorteTix "))
                                ServiceTorteTix.hotspotManager.connectToNetwork(scanEntry.scanResult.SSID, "00000000", scanEntry.scanResult.capabilities);
                            else
                                QrScanFragment.startQrScanner();
                        }


                    }
                });


                // Only entries that actually got a slot advance the stagger; skipped duplicates
                // and unplaced entries do not.
                delayCount++;
            }
        }
        }catch(Exception ignore){}
    }


    ///////////////RESTART RADAR, stop animations/reclaim ids
    final void resetRadar(){



        // Resets the radar after a connection attempt returns no channel. It cancels the
        // connection animations, removes the dot and every result view, frees all slots, grows the
        // crosshair back and pops the refresh button in, so the next scan starts when the user
        // taps it. rotationAnimator is in animators too, so it is cancelled and dropped from the
        // list, and the refresh tap restarts it through the field. Calls from other threads are
        // reposted to the main thread because they touch views.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            AppUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    resetRadar(); //execute in ui thread
                }
            });
            return;
        }

        if (animators != null){
            for(ObjectAnimator anim : animators){
                anim.cancel();
            }
            animators.clear();
        }

        View titleCircle = containerLayout.findViewById(R.id.ll);
        if (titleCircle != null)
            containerLayout.removeView(titleCircle);


        // Decrementing after removeViewAt keeps the index on the child that shifted into the freed
        // position, so adjacent results are not skipped.
        for(int it =0; it<radarLayout.getChildCount(); it++) {
            View view = radarLayout.getChildAt(it);
            if (view.getId() == R.id.btt_connect) {
                radarLayout.removeViewAt(it);
                it--;
            }
        }


        discoveredNetworks.clear();
        // Every slot becomes free again by storing its own index.
        for (int t = 0; t < freeSlots.size(); t++)
            freeSlots.set(t, t);



        // Reverses the 200 ms shrink played when a result was tapped.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(crosshairView, "ScaleX", 0f, 1f);
        scaleX.setInterpolator(new AccelerateInterpolator());
        scaleX.setDuration(200);

        ObjectAnimator scaleY = ObjectAnimator.ofFloat(crosshairView, "ScaleY", 0f, 1f);
        scaleY.setInterpolator(new AccelerateInterpolator());
        scaleY.setDuration(200);

        phoneIcon.setTranslationX(0); //reset
        if (phoneIcon.getTranslationX() != 0){
            ObjectAnimator moveX = ObjectAnimator.ofFloat(phoneIcon, "translationX", (containerWidth/2+phoneIcon.getWidth()/2));
            moveX.setDuration(300);
            moveX.setStartDelay(500);
            moveX.setInterpolator(new AccelerateInterpolator());
            moveX.start();
        }

        // Set to scale zero before it becomes visible, so it grows in over 200 ms just after the
        // crosshair starts.
        refreshButton.setScaleX(0);
        refreshButton.setScaleY(0);
        refreshButton.setVisibility(View.VISIBLE);
        ObjectAnimator scaleXx = ObjectAnimator.ofFloat(refreshButton, "ScaleX", 0f, 1f);
        scaleXx.setInterpolator(new AccelerateInterpolator());
        scaleXx.setDuration(200);
        scaleXx.setStartDelay(200);
        ObjectAnimator scaleYx = ObjectAnimator.ofFloat(refreshButton, "ScaleY", 0f, 1f);
        scaleYx.setInterpolator(new AccelerateInterpolator());
        scaleYx.setDuration(200);
        scaleYx.setStartDelay(200);

        scaleX.start();
        scaleY.start();
        scaleXx.start();
        scaleYx.start();

    }

    /**
     * True while some instance of this activity is still reachable through the weak reference,
     * which can include one that has already finished.
     */
    static boolean isInstanceAlive(){
        return instance != null && instance.get() != null;
    }

    /**
     * Receives the outcome of a send-mode connection. Called on the main thread, it re-runs itself
     * on a new thread because it polls with sleeps. With a channel it opens A_beginner_transfer,
     * waits for it, then on the main thread hands over the channel, the peer and the initial
     * progress text and starts sending the files. A null channel resets the radar.
     */
    public final void onConnectionCompleted(final SocketChannel channel, final String[] files, final DeviceDiscover.Peer peer) {

        try
        {

            if(Looper.myLooper() == Looper.getMainLooper()){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        onConnectionCompleted(channel, files, peer);

                    }
                }).start();
            }

            else if (channel != null) {

                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent(A_beginner_animation.this, A_beginner_transfer.class);
                            startActivity(intent);

                        } catch (Exception ignore) {
                        }
                    }
                });


                //wait up to 20 seconds for the transfer activity to come up
                int tries = 0;
                // Polls every 200 ms. The counter is tested after each check, so about 101 polls,
                // roughly 20 seconds, pass before it gives up and returns without further action.
                while (true) {
                    Thread.sleep(200);
                    if (A_beginner_transfer.isActivityAlive())
                        break;
                    if(tries==100)
                        return;
                    tries++;
                }

                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                                A_beginner_mode.launchCount = 3; //this will prevent from hotspot reset on onDestroy
                                // Runs after launchCount is set, so the onDestroy that follows
                                // sees 3 and skips the network reset.
                                finish();
                                A_beginner_transfer activity = A_beginner_transfer.activityRef.get();
                                try {
                                    activity.initImageCache();
                                    activity.socketChannel = channel;
                                    activity.transferInfo = peer;
                                    // Initial progress shows zero percent of files.length; four
                                    // files give "0%     0/4".
                                    activity.infoText.setText("0%     0/" + files.length);
                                    activity.detailText.setText("00:00:00     " + AppUtils.formatFileSize(0L) + "/s");

                                    Thread.sleep(500); //give the activity time to finish loading

                                    // The channel is stored on the transfer activity before this
                                    // send thread is created and started.
                                    SocketTransfer.SendFileThread fileThread = new SocketTransfer.SendFileThread(-1, false, files, -1, 0L);
                                    fileThread.start();
                                } catch (Exception ex) {
                                    MyApplication.reportException(ex, "ABM F_start_send_transfer");
                                }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                } else
                resetRadar();
    }
    catch(Exception ex){MyApplication.reportException(ex, "ABA F_connection_completed");}

    }



    ///Start receive mode, reads the transfer header on a background thread
    public final void onUserConnected(final SocketChannel socketChannel, final DeviceDiscover.Peer remotePeer) {
        // Receive side: once a sender connects, a background thread reads until a transfer header
        // arrives and parses the file count and total size. It then checks storage, opens
        // A_beginner_transfer, waits for it, hands the channel over and finishes this activity. A
        // null channel does nothing.
        if (socketChannel != null) {

            try {
                Thread receiveThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {

                                String header = "";

                                //GET FILE HEADER
                                while (true) {

                                    // Fresh holders are created for each read, with availForRead
                                    // starting at 2000 and readOK at false. After the call, −1 or
                                    // a false flag ends the thread without a transfer.
                                    AtomicReference<Integer> availForRead = new AtomicReference<>(2000);
                                    AtomicReference<Boolean> readOK = new AtomicReference<>(false);
                                    header = SocketTransfer.readFromChannel(socketChannel, availForRead, readOK, true);
                                    if (availForRead.get() != -1 && readOK.get()) {

                                        // Reads that succeed but start with none of the three
                                        // prefixes are dropped, and the next read is made.
                                        if (header.startsWith("@file@<") || header.startsWith("@pile@") || header.startsWith("@tile@")) //header found!!
                                            break;
                                    } else
                                        return;
                                }

                                String fileInt = "";
                                String fileLength = "";

                                // The file count comes from the first angle-bracket pair and the
                                // total length from the last; "@file@<3><1024>" gives 3 files and
                                // 1024 bytes.
                                int num1 = header.lastIndexOf("<");
                                int num2 = header.lastIndexOf(">");

                                fileLength = header.substring(num1 + 1, num2);
                                fileInt = header.substring(header.indexOf("<") + 1, header.indexOf(">"));

                                // Non-numeric text throws here; the outer catch reports it and the
                                // thread ends.
                                long totalLength = Long.parseLong(fileLength);
                                int fileNum = Integer.parseInt(fileInt);


                                //CHECK STORAGE FOR ENOUGH SPACE
                                if (FileBrowserFragment.getStorageRoots(true, totalLength, null).size() == 0) {
                                    // When no storage root has room for totalLength, the sender
                                    // gets this reply, the user sees a message with the size, and
                                    // the transfer is abandoned.
                                    SocketTransfer.writeStringToChannel(socketChannel, "{@~ready@}");
                                    MainActivity.showMessage(String.format(AppUtils.getResourceString(R.string.mm29), AppUtils.formatFileSize(totalLength)));
                                    return;
                                }


                                AppUtils.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Intent intent = new Intent(A_beginner_animation.this, A_beginner_transfer.class);
                                            startActivity(intent);

                                        } catch (Exception ignore) {
                                        }
                                    }
                                });


                                //wait up to 20 seconds for the transfer activity to come up
                                int tries = 0;
                                while (true) {
                                    Thread.sleep(200);
                                    if (A_beginner_transfer.isActivityAlive())
                                        break;
                                    if(tries==100)
                                        return;
                                    tries++;
                                }

                                if (A_beginner_transfer.isActivityAlive()) {
                                    A_beginner_mode.launchCount = 3; //this will prevent from hotspot reset on onDestroy
                                    A_beginner_transfer.activityRef.get().startReceive(socketChannel, remotePeer, fileNum, totalLength, header);
                                }

                                AppUtils.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reached only after launchCount became 3, so the
                                        // onDestroy that follows keeps the hotspot running for the
                                        // transfer.
                                        finish(); //exit THIS ACTIVITY
                                    }
                                });

                                return;

                        } catch (Exception ex) {MyApplication.reportException(ex, "ABA F_user_connected 0");}
                    }

                });
                receiveThread.start();

            } catch (Exception ex) {MyApplication.reportException(ex, "ABA F_user_connected");}
        }
    }


}
