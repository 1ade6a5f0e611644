/*
 * Runs the beginner-mode home screen. It offers send and receive buttons that open the file picker
 * or the receive animation, web-share entries that start or reuse a WebShareServer session, a
 * folder change, and a way to leave beginner mode. A collapsing app bar has its height measured
 * once after the first layout. The offset listener then crossfades the large title, the Bluetooth
 * view and the big buttons into small action buttons and moves clickability between the two sets,
 * while dispatchTouchEvent snaps the bar fully open or shut when the finger lifts, based on the
 * shared expandState. Ads load through loadAds, which picks a Facebook native ad or a Google
 * native express ad and may fall back once to the other network.
 */
package com.tortetix.silferfiletransfer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.MediaView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class A_beginner_mode extends android.support.v7.app.AppCompatActivity {
    /**
     * Held weakly so the static field does not keep a destroyed activity in memory. It is set in
     * onCreate and again in onStart, and read by hasInstance.
     */
    public static WeakReference<A_beginner_mode> currentInstance;
    static int launchCount = 0;
    Button sendButton;
    Button receiveButton;
    Button sendActionButton;
    Button receiveActionButton;
    TextView titleText;
    ImageButton backButton;
    /**
     * Fraction of the collapse, from 0 with the bar fully open to 1 with it fully shut. The offset
     * listener recomputes it as -verticalOffset / collapseRange.
     */
    float collapseProgress = 1f;
    /**
     * App bar height in pixels, set once by the global layout listener. It stays zero until that
     * first layout pass.
     */
    float collapseRange;
    AppBarLayout appBarLayout;
    View transferContainer, bluetoothShareView;
    /**
     * Offset from the previous listener call, where 0 means fully expanded. Comparing it with the
     * new offset gives the direction of travel.
     */
    int lastVerticalOffset = 0;
    // expandState: 0 stable, 1 collapsing, 2 expanding
    int expandState = 0;
    /**
     * Set only when no session was running at the time. This screen therefore stops the web share
     * only for sessions it began, and leaves a session started elsewhere alone.
     */
    boolean sessionActive = false;
    /**
     * nativeAdView stays null until a Facebook ad loads and is inflated. adContainer is looked up
     * on each loadAds call.
     */
    private LinearLayout nativeAdView, adContainer;

    // Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);

            MyApplication.trackScreen("Beginner");

            AppUtils.applyLanguage(this);
            setContentView(R.layout.a_beginner_mode);

            // Registered right away so hasInstance reports this screen while it exists.
            currentInstance = new WeakReference<>(this);

            final View container = findViewById(R.id.container);
            appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
            titleText = (TextView) findViewById(R.id.tv_activity_name);
            sendButton = (Button) findViewById(R.id.btt_send);
            receiveButton = (Button) findViewById(R.id.btt_receive);
            sendActionButton = (Button) findViewById(R.id.btt_send1);
            receiveActionButton = (Button) findViewById(R.id.btt_receive1);
            transferContainer = findViewById(R.id.rl_container_transfer);
            bluetoothShareView = findViewById(R.id.rl_share_bluetooth);

            // The small action buttons start invisible, at zero scale and unclickable, to match a
            // fully open bar. The offset listener reveals them as the bar collapses.
            sendActionButton.setAlpha(0);
            receiveActionButton.setAlpha(0);
            sendActionButton.setScaleX(0);
            sendActionButton.setScaleY(0);
            receiveActionButton.setScaleX(0);
            receiveActionButton.setScaleY(0);
            receiveActionButton.setClickable(false);
            sendActionButton.setClickable(false);

            // Only on API level 19 exactly, the SD card row is removed from the layout.
            if (android.os.Build.VERSION.SDK_INT == 19) {
                findViewById(R.id.ll_sdcard).setVisibility(View.GONE);
            }

            // The small action buttons here and the large send and receive buttons further down
            // both lead to startTransfer.
            sendActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    startTransfer(true);
                }
            });
            receiveActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    startTransfer(false);
                }
            });
            bluetoothShareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    AppUtils.shareAppViaBluetooth(A_beginner_mode.this);
                    MyApplication.trackEvent("Btt_clikec", "btt_share_bluetooth", "A_beginner_mode", 0l);
                }
            });

            findViewById(R.id.tv_site).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    try {
                        // Creates the service's PeerListManager if none exists yet, then opens the
                        // link through its static openWebLink. Any exception is dropped, so a
                        // failed open does nothing.
                        if (ServiceTorteTix.peerListManager == null) {
                            ServiceTorteTix.peerListManager = new PeerListManager();
                        }
                        PeerListManager.openWebLink("http://www.vendor-site.example", A_beginner_mode.this);
                    } catch (Exception e) {
                    }
                }
            });
            findViewById(R.id.tv_stream).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // If this screen owns a running session, that session is stopped first so the
                    // new one starts fresh. Ownership is claimed only when no server is running at
                    // this moment, and then the session starts with mode 3.
                    if (sessionActive && WebShareServer.running) {
                        ServiceTorteTix.webShareServer.stop();
                    }
                    if (!WebShareServer.running) {
                        sessionActive = true;
                    }
                    WebShareServer.startSession(A_beginner_mode.this, 3);
                }
            });
            findViewById(R.id.tv_send).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Same ownership handling as the stream entry, but the session starts with
                    // mode 2.
                    if (sessionActive && WebShareServer.running) {
                        ServiceTorteTix.webShareServer.stop();
                    }
                    if (!WebShareServer.running) {
                        sessionActive = true;
                    }
                    WebShareServer.startSession(A_beginner_mode.this, 2);
                }
            });
            findViewById(R.id.tv_receive).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // With no server running, the shared file list is reset to an empty list with
                    // 0L, and this screen claims the session. When a session from elsewhere is
                    // already running, it is reused and left unclaimed.
                    if (!WebShareServer.running) {
                        WebShareServer.setSharedFiles(new ArrayList<String>(), 0L);

                        sessionActive = true;
                    }
                    final Intent intent = new Intent(A_beginner_mode.this, A_web_sharing.class);
                    startActivity(intent);
                }
            });
            findViewById(R.id.tv_change).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    final Intent intent = new Intent(A_beginner_mode.this, A_choose_folder.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("index", -1);
                    // Request code 0 is what onActivityResult checks for to pick up the chosen
                    // folder.
                    startActivityForResult(intent, 0);
                    MyApplication.trackEvent("Change", "Folder", "ABM", -1l);
                }
            });

            SharedPreferences prefs = getSharedPreferences("user_preference", MODE_PRIVATE);
            // When bm_default is true, the row offers to clear it and leave. Otherwise the whole
            // row is hidden.
            if (prefs.getBoolean("bm_default", false)) {
                findViewById(R.id.tv_change_bm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        final SharedPreferences prefs = getSharedPreferences("user_preference", MODE_PRIVATE);
                        final SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("bm_default", false);
                        // The false value is written asynchronously with apply, and the screen
                        // then finishes.
                        edit.apply();
                        finish();
                        MyApplication.trackEvent("Change", "Beginner Mode", "ABM", -1l);
                    }
                });
            } else {
                findViewById(R.id.ll_bm_change).setVisibility(View.GONE);
            }

            // verticalOffset is 0 when the bar is fully expanded and falls to
            // -getTotalScrollRange() when it is fully collapsed.
            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public final void onOffsetChanged(AppBarLayout layout, int verticalOffset) {
                    try {
                        // A repeated offset is ignored, so neither state nor animation changes.
                        if (lastVerticalOffset != verticalOffset) {
                            if (expandState == 0) {
                                // Determine whether we're beginning to collapse or expand
                                if (lastVerticalOffset > verticalOffset) {
                                    expandState = 1;
                                } else {
                                    expandState = 2;
                                }
                            } else {
                                // The state returns to 0 only at either end. Fully open, only the
                                // big controls are clickable. Fully shut, only the small action
                                // buttons are. Example: scroll range 300 and offset -300 counts as
                                // fully shut.
                                if (verticalOffset == 0) {
                                    expandState = 0;
                                    receiveActionButton.setClickable(false);
                                    sendActionButton.setClickable(false);
                                    bluetoothShareView.setClickable(true);
                                } else if (-verticalOffset == layout.getTotalScrollRange()) {
                                    expandState = 0;
                                    receiveActionButton.setClickable(true);
                                    sendActionButton.setClickable(true);
                                    bluetoothShareView.setClickable(false);
                                }
                            }

                            // Stored after the direction check so the next call compares against
                            // this offset.
                            lastVerticalOffset = verticalOffset;

                            // Animations
                            collapseProgress = -verticalOffset / collapseRange;
                            sendActionButton.setAlpha(collapseProgress);
                            receiveActionButton.setAlpha(collapseProgress);
                            titleText.setAlpha(1.0f - collapseProgress);
                            bluetoothShareView.setAlpha(1.0f - collapseProgress);
                            sendActionButton.setScaleX(collapseProgress);
                            sendActionButton.setScaleY(collapseProgress);
                            receiveActionButton.setScaleX(collapseProgress);
                            receiveActionButton.setScaleY(collapseProgress);
                            titleText.setScaleX(1 - collapseProgress);
                            titleText.setScaleY(1 - collapseProgress);
                            bluetoothShareView.setScaleX(1 - collapseProgress);
                            bluetoothShareView.setScaleY(1 - collapseProgress);
                            // The large buttons only fade and do not shrink, unlike the title and
                            // Bluetooth view.
                            receiveButton.setAlpha(1.0f - collapseProgress);
                            sendButton.setAlpha(1.0f - collapseProgress);
                        }
                    } catch (Exception e) {
                    }
                }
            });

            // Measure
            container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public final void onGlobalLayout() {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // Removed on the first call, so the measurement runs only once. API 16
                            // renamed the removal method, which is why both branches exist.
                            container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        // The collapse range is 40% of the container height; small screens use 50% or 60%
                        collapseRange = (int) (container.getHeight() * 0.4);
                        final int dps = MainActivity.pixelToDp((int) collapseRange);
                        if (dps <= 180) {
                            if (dps < 150) {
                                collapseRange = (int) (container.getHeight() * 0.6);
                            } else {
                                collapseRange = (int) (container.getHeight() * 0.5);
                            }
                        }
                        // Sets the app bar's height to collapseRange, which fixes the distance the
                        // offset listener scales its animation over.
                        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) collapseRange);
                        appBarLayout.setLayoutParams(layoutParams);
                        // Both action buttons are set to the wider of their two widths. Example:
                        // receive 200 px and send 180 px sets send to 200 px.
                        if (receiveActionButton.getWidth() >= sendActionButton.getWidth()) {
                            sendActionButton.setWidth(receiveActionButton.getWidth());
                        } else if (receiveActionButton.getWidth() < sendActionButton.getWidth()) {
                            receiveActionButton.setWidth(sendActionButton.getWidth());
                        }
                    } catch (Exception e) {
                    }
                }
            });
            ((Button) findViewById(R.id.btt_receive)).setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v) {startTransfer(false);}});
            ((Button) findViewById(R.id.btt_send)).setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v) {startTransfer(true);}});
            backButton = (ImageButton) findViewById(R.id.ib_back);
            // The back arrow just finishes the activity. It does not run the onPause session check
            // any differently from other exits.
            backButton.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){finish();}});

            // Load ads
            loadAds(0);

        } catch (final Exception e) {
            // Any setup failure is reported rather than rethrown, so the screen keeps whatever had
            // been wired before the error.
            MyApplication.reportException(e, "ABM onCreate");
        }
    }

    // Events
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options item, including home/up, is treated as back.
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // Tells the application object which activity is now in front.
            MyApplication.instance.setForegroundActivity(this);
        } catch (Exception e) {
            MyApplication.reportException(e, "beginner_mode onResume");
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            // The web share is stopped only when the activity is finishing. Going to the background
            // keeps a running session alive.
            if (isFinishing()) {
                if (sessionActive && WebShareServer.running) {
                    ServiceTorteTix.webShareServer.stop();
                }
            }
            // The idle timer starts on every pause, whether or not the activity is finishing.
            MyApplication.instance.startIdleTimer();
        } catch (Exception e) {
            // Errors here are shown as a message instead of being reported.
            MainActivity.showMessage("beginner_mode onPause: " + e.toString());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // Acts only when a finger lifts while the bar is mid-move, expandState being 1 or 2.
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                if (expandState == 1) {
                    // Snaps the bar shut with an animated call, then repeats non-animated calls
                    // after 50, 250 and 650 ms in total. The last call runs only if the bar is
                    // still marked collapsing, so a drag in the other direction is not undone.
                    appBarLayout.setExpanded(false, true);
                    AppUtils.runOnMainThreadDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                appBarLayout.setExpanded(false);
                            } catch (Exception e) {
                            }
                            AppUtils.runOnMainThreadDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    try {
                                        appBarLayout.setExpanded(false);
                                    } catch (Exception e) {
                                    }
                                    appBarLayout.setExpanded(false);

                                    AppUtils.runOnMainThreadDelayed(new Runnable() {
                                        @Override
                                        public final void run() {
                                            try {
                                                if (expandState == 1) {
                                                    appBarLayout.setExpanded(false);
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    }, 400);
                                }
                            }, 200);
                        }
                    }, 50);
                } else if (expandState == 2) {
                    // Mirror of the collapse case: it snaps the bar open, and the final delayed
                    // call checks that the bar is still expanding.
                    appBarLayout.setExpanded(true, true);
                    AppUtils.runOnMainThreadDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                appBarLayout.setExpanded(true);
                            } catch (Exception e) {
                            }
                            AppUtils.runOnMainThreadDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    try {
                                        appBarLayout.setExpanded(true);
                                    } catch (Exception e) {
                                    }

                                    AppUtils.runOnMainThreadDelayed(new Runnable() {
                                        @Override
                                        public final void run() {
                                            try {
                                                if (expandState == 2) {
                                                    appBarLayout.setExpanded(true);
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    }, 400);
                                }
                            }, 200);
                        }
                    }, 50);
                }
            }
        } catch (Exception e) {
            MyApplication.reportException(e, "ABM dispatchTouchEvent");
        }

        // The event is always passed on, so normal scrolling and clicks still happen after the
        // snap is scheduled.
        return super.dispatchTouchEvent(ev);
    }

    // Opens the file picker to send, or the animation screen to receive
    final void startTransfer(boolean send) {
        // Send opens A_FilePicker with index -2 and type 0. Receive opens A_beginner_animation
        // with send set to false.
        try {

            if (send) {
                final Intent intent = new Intent(this, A_FilePicker.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("index", -2);
                intent.putExtra("type", 0);
                startActivity(intent);
            } else {
                final Intent intent = new Intent(this, A_beginner_animation.class);
                intent.putExtra("send", false);
                startActivity(intent);
            }

        } catch (Exception e) {
            MyApplication.reportException(e, "ABM F_prepare_transfer");
        }
    }

    // Ad

    private void loadAds(final int mode) {
        try {
            // Mode 0 is the first load, 1 forces Facebook and 2 forces Google. Off the main
            // thread, the call is re-posted there with the same mode, because it touches views.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public final void run() {
                        loadAds(mode);
                    }
                });
            } else {
                boolean showFB;

                // Order of precedence: the remote config value, if any; otherwise false if
                // Play Services is available; otherwise the resource default.
                if (ServiceTorteTix.remoteConfig != null) {
                    showFB = ServiceTorteTix.remoteConfig.getBoolean("ads_ABM_fb", "configns:firebase");
                } else {
                    if (ServiceTorteTix.playServicesAvailable) {
                        showFB = false;
                    } else {
                        showFB = getResources().getBoolean(R.bool.ads_ABM_fb);
                    }
                }
                // A forced mode from a fallback call overrides the config choice.
                if (mode == 1) {
                    showFB = true;
                } else if (mode == 2) {
                    showFB = false;
                }

                // Prepare container
                adContainer = (LinearLayout) findViewById(R.id.ll_container);

                // FACEBOOK ads
                if (Build.VERSION.SDK_INT >= 15 && showFB) {
                    // Add ads
                    if (AppUtils.isAdsFacebookEnabled()) {
                        final com.facebook.ads.NativeAd nativeAd = new com.facebook.ads.NativeAd(this, "YOUR_FACEBOOK_PLACEMENT_ID");
                        nativeAd.setAdListener(new com.facebook.ads.AdListener() {
                            @Override
                            public final void onError(com.facebook.ads.Ad failedAd, com.facebook.ads.AdError error) {
                                if (nativeAdView != null && nativeAdView.getVisibility() == View.VISIBLE) {
                                    nativeAdView.setVisibility(View.GONE);
                                }
                                // Fall back to Google ads once, unless the error code is 1000
                                if (error.getErrorCode() != 1000 && mode == 0) {
                                    loadAds(2);
                                }
                            }

                            @Override
                            public final void onAdLoaded(com.facebook.ads.Ad loadedAd) {
                                try {
                                    LayoutInflater inflater = LayoutInflater.from(A_beginner_mode.this);
                                    nativeAdView = (LinearLayout) inflater.inflate(R.layout.native_ad_layout, adContainer, false);
                                    // Inserted at index 1, so the container's first child stays
                                    // above the ad.
                                    adContainer.addView(nativeAdView, 1);

                                    // Create native UI using the ad metadata.
                                    ImageView nativeAdIcon = (ImageView) nativeAdView.findViewById(R.id.native_ad_icon);
                                    TextView nativeAdTitle = (TextView) nativeAdView.findViewById(R.id.native_ad_title);
                                    final MediaView nativeAdMedia = (MediaView) nativeAdView.findViewById(R.id.native_ad_media);
                                    // Cap the media height at 60% of its width
                                    nativeAdMedia.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public final void onGlobalLayout() {
                                            try {
                                                // Waits for a layout with nonzero height, then
                                                // removes itself. Example: width 500 and height 400
                                                // caps the height at 300.
                                                if (nativeAdMedia.getHeight() > 0) {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                        nativeAdMedia.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                    } else {
                                                        nativeAdMedia.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                    }

                                                    if (nativeAdMedia.getHeight() > nativeAdMedia.getWidth() * 0.6) {
                                                        nativeAdMedia.getLayoutParams().height = (int) (nativeAdMedia.getWidth() * 0.6);
                                                    }
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                    TextView nativeAdSocialContext = (TextView) nativeAdView.findViewById(R.id.native_ad_social_context);
                                    TextView nativeAdBody = (TextView) nativeAdView.findViewById(R.id.native_ad_body);
                                    Button nativeAdCallToAction = (Button) nativeAdView.findViewById(R.id.native_ad_call_to_action);

                                    // Setting the Text
                                    nativeAdTitle.setText(nativeAd.getAdTitle());
                                    nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
                                    nativeAdBody.setText(nativeAd.getAdBody());
                                    // The call-to-action text is shown in upper case.
                                    nativeAdCallToAction.setText(nativeAd.getAdCallToAction().toUpperCase());

                                    // Set the ad icon.
                                    com.facebook.ads.NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeAdIcon);

                                    // Set the cover image.
                                    nativeAdMedia.setNativeAd(nativeAd);

                                    // Add the AdChoices icon
                                    final LinearLayout adChoicesContainer = (LinearLayout) findViewById(R.id.ad_choices_container);
                                    final com.facebook.ads.AdChoicesView adChoicesView = new com.facebook.ads.AdChoicesView(A_beginner_mode.this, nativeAd);
                                    adChoicesContainer.addView(adChoicesView);

                                    // Register the Title and CTA button to listen for clicks.
                                    List<View> clickableViews = new ArrayList<View>();
                                    clickableViews.add(nativeAdTitle);
                                    clickableViews.add(nativeAdCallToAction);
                                    // Only the title and the call-to-action button are registered
                                    // as click targets within adContainer.
                                    nativeAd.registerViewForInteraction(adContainer, clickableViews);

                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public final void onAdClicked(com.facebook.ads.Ad ad) {
                                MyApplication.trackEvent("Facebook", "ABM", ad.getPlacementId(), -1l);
                            }
                        });
                        // Loads asynchronously, and results arrive through the listener above.
                        nativeAd.loadAd();
                    }
                }
                // GOOGLE Ads
                else {
                    final com.google.android.gms.ads.NativeExpressAdView adView = new com.google.android.gms.ads.NativeExpressAdView(this);
                    // The Google ad stays hidden and out of the container until onAdLoaded adds
                    // it.
                    adView.setVisibility(View.GONE);
                    adView.setId(R.id.adView);
                    adView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");

                    int contentHeight;
                    // Square ad whose side is the shorter of the two screenSize dimensions.
                    // Example: 720 by 1280 gives 720 by 720.
                    if (MyApplication.screenSize.x <= MyApplication.screenSize.y) {
                        contentHeight = MyApplication.screenSize.x;
                    } else {
                        contentHeight = MyApplication.screenSize.y;
                    }
                    adView.setAdSize(new com.google.android.gms.ads.AdSize(contentHeight, contentHeight));

                    LinearLayout.LayoutParams adViewParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    adViewParam.gravity = Gravity.CENTER;
                    adViewParam.setMargins(0, MainActivity.dpToPixel(10), 0, 0);
                    adView.setLayoutParams(adViewParam);

                    final AdRequest adRequest = new AdRequest.Builder().build();
                    adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                        @Override
                        public final void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                            if (adView != null && adView.getVisibility() == View.VISIBLE) {
                                adView.setVisibility(View.GONE);
                            }
                            // Falls back to Facebook only from mode 0 and for any error code other
                            // than 2.
                            if (mode == 0 && errorCode != 2) {
                                loadAds(1);
                            }
                        }

                        @Override
                        public final void onAdOpened() {
                            super.onAdOpened();
                        }

                        @Override
                        public final void onAdLeftApplication() {
                            super.onAdLeftApplication();
                            // A click that leaves the app is logged with the ad unit id.
                            MyApplication.trackEvent("Google", "ABM", adView.getAdUnitId(), -1l);
                        }

                        @Override
                        public final void onAdLoaded() {
                            super.onAdLoaded();
                            // Added at index 1 and made visible only once an ad has loaded.
                            adContainer.addView(adView, 1);
                            adView.setVisibility(View.VISIBLE);
                        }
                    });
                    adView.loadAd(adRequest);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the folder chooser, request 0, is handled. Its path extra goes to
        // prepareBeginnerStorage.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            AppUtils.prepareBeginnerStorage(data.getStringExtra("path"));
            Toast.makeText(this, R.string.success, Toast.LENGTH_SHORT).show();
        }
    }

    static boolean hasInstance() {
        // True while the reference exists and this activity has not been garbage collected. It
        // does not check whether the activity is finishing.
        return currentInstance != null && currentInstance.get() != null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshed on every start so the reference points at this instance whenever it returns to
        // the screen.
        currentInstance = new WeakReference<>(this);
    }
}
