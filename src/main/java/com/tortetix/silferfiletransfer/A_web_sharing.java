/*
 * Shows how to reach the running web share: a link, a network name and password line, and a QR
 * code built from the current Wi-Fi or hotspot address and WebShareServer.port. onResume calls
 * updateInfo, which reads the static ServiceTorteTix.hotspotManager and webShareServer and
 * requests the hotspot when neither Wi-Fi nor hotspot is up. Add More reopens A_FilePicker with
 * the server's current selection, and Finish stops the server and closes the screen. A native ad
 * view is sized from the screen height in dp, placed in one of two layouts, and loaded once after
 * three seconds depending on connectivity and configuration flags; the ad listener and the pause
 * and resume hooks then drive its visibility.
 */
package com.tortetix.silferfiletransfer;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

import java.util.ArrayList;

public class A_web_sharing extends android.support.v7.app.AppCompatActivity
{
    /**
     * Created in onCreate and dereferenced without checks in onResume, onPause and onDestroy, so
     * if onCreate throws before creating it, those hooks throw inside their own try blocks and
     * report the exception.
     */
    com.google.android.gms.ads.NativeExpressAdView adView;
    /**
     * Built once in onCreate and reused by both loadAd calls in the delayed runnable.
     */
    AdRequest adRequest;
    /**
     * Incremented in the listener's onAdOpened callback. Once it is above 2, the ad view is hidden
     * and the delayed code makes no further request.
     */
    int adLoadCount = 0;

    /**
     * Both are set only by updateInfo; the two click handlers read linkView's text back as the
     * address to open.
     */
    TextView webNameView;
    TextView linkView;

   /**
    * All setup runs in one try block, so an exception in any step skips every later step (buttons,
    * link handlers, ad view) and is reported with the onCreate tag.
    */
   @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            MyApplication.trackScreen("Web Sharing");
            AppUtils.applyLanguage(this);
            this.setContentView(R.layout.a_web_sharing);
            Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
            setSupportActionBar(toolbar);
            // The up arrow enabled here arrives in onOptionsItemSelected, which treats it as back.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            Button addMore = (Button) findViewById(R.id.btt_add_more);
            addMore.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        Intent it = new Intent(A_web_sharing.this, A_FilePicker.class);
                        // These extras tell A_FilePicker that it is adding to an existing web
                        // share; the running total size and a new list holding selectedFiles'
                        // values let the picker start from the current selection. If
                        // webShareServer is null, this throws and the catch reports it.
                        it.putExtra("web_share", true);
                        it.putExtra("add_more", true);
                        it.putExtra("l_total_size", ServiceTorteTix.webShareServer.totalSize);
                        it.putExtra("selected_file", new ArrayList(ServiceTorteTix.webShareServer.selectedFiles.values()));
                        startActivity(it);
                        MyApplication.trackEvent("Web Sharing", "Add More", "", -1);
                    }
                    catch (Exception e)
                    {
                        MyApplication.reportException(e, "AWS btt_add_more");
                    }
                }
            });

            webNameView = (TextView) findViewById(R.id.tv_web_rede);

            findViewById(R.id.btt_finish).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // The tap does nothing unless the share is running, exists and its server
                        // socket is bound. The null check comes before webShareServer is
                        // dereferenced.
                        if(WebShareServer.running && ServiceTorteTix.webShareServer != null && ServiceTorteTix.webShareServer.serverSocket.isBound())
                        {    
                            // The server is stopped before the screen closes, so finishing never
                            // leaves the share running from this button.
                            ServiceTorteTix.webShareServer.stop();

                            A_web_sharing.this.finish();
                        }
                    }
                    catch (Exception e)
                    {
                        MyApplication.reportException(e, "AWS btt_finish");
                    }
                }

            });

            linkView = (TextView) findViewById(R.id.tv_link);
            linkView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Opens whatever link updateInfo last set, through the same handleStoragePath
                    // call as the tv_view handler below.
                    String address = linkView.getText().toString();
                    AppUtils.getUserName();
                    AppUtils.handleStoragePath(address);
                }
            });

            TextView viewFiles = (TextView) findViewById(R.id.tv_view);
            // The OR keeps the view's existing paint flags and only adds underlining.
            viewFiles.setPaintFlags(viewFiles.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            viewFiles.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Same action as tapping the link itself, plus an analytics event.
                    String address = linkView.getText().toString();
                    AppUtils.getUserName();
                    AppUtils.handleStoragePath(address);
                    MyApplication.trackEvent("View", "WS as other", "", -1);
                }
            });

            adView = new com.google.android.gms.ads.NativeExpressAdView(this);
            adView.setId(R.id.adView);
            // The view stays hidden until the listener's onAdLoaded callback. Below 550 dp of
            // screen height it is never added to any layout.
            adView.setVisibility(View.GONE);
            // Pixels are converted to dp to choose the placement: at least 700 dp high gets a
            // large ad inside the scroll content, 550 to 699 dp gets a banner pinned to the bottom
            // of the root, and anything lower gets no placement.
            android.graphics.Point size = AppUtils.getScreenSize(this);
            int widthDp = MainActivity.pixelToDp(size.x);
            int heightDp = MainActivity.pixelToDp(size.y);
            if (heightDp >= 700)
            {
                adView.setAdUnitId("AD_UNIT_ID_WEBSHARE_LARGE");

                // Clamps the width to 280..400 dp: a width of 360 dp stays 360, 420 dp becomes 400
                // and 250 dp becomes 280.
                int adWith = widthDp >= 400 ? 400 : (widthDp >= 280 ? widthDp : 280);

                // Height is 400 dp from 1000 dp of screen height up, and 350 dp between 700 and
                // 999.
                adView.setAdSize(new com.google.android.gms.ads.AdSize(adWith, heightDp >= 1000 ? 400 : 350));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

                // The negative top margin pulls the ad 30 dp up into the child above it, and the
                // bottom margin leaves 80 dp below it.
                params.setMargins(0, -MainActivity.dpToPixel(30), 0,  MainActivity.dpToPixel(80));
                // The following addView inserts the ad as the fourth child of ll_scv_content,
                // between existing children of the layout.
                adView.setLayoutParams(params);
                ((LinearLayout) findViewById(R.id.ll_scv_content)).addView(adView, 3);
            }
            else if (heightDp >= 550)
            {
                adView.setAdUnitId("AD_UNIT_ID_WEBSHARE_BANNER");

                // The width comes from the adSize_webshare integer resource; the height follows
                // the screen height, so 650 dp gives 90 and 580 dp gives 80.
                if (heightDp > 700)
                {
                    adView.setAdSize(new com.google.android.gms.ads.AdSize(getResources().getInteger(R.integer.adSize_webshare), 100));
                }
                else if (heightDp > 600)
                {
                    adView.setAdSize(new com.google.android.gms.ads.AdSize(getResources().getInteger(R.integer.adSize_webshare), 90));
                }
                else
                {
                    adView.setAdSize(new com.google.android.gms.ads.AdSize(getResources().getInteger(R.integer.adSize_webshare), 80));
                }

                // Centred horizontally and aligned to the bottom of rl_root, the ad sits over the
                // lower edge of the other content.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                adView.setLayoutParams(params);

                ((RelativeLayout) findViewById(R.id.rl_root)).addView(adView);
            }

            // Visibility follows the callbacks: onAdLoaded shows the view and onAdFailedToLoad hides
            // it. onAdOpened counts its calls and hides the view from the third call on.
            adView.setAdListener(new com.google.android.gms.ads.AdListener()
            {
                @Override
                public void onAdOpened()
                {
                    super.onAdOpened();
                    adLoadCount++;
                    if(adLoadCount > 2)
                    {
                        adView.pause();
                        adView.setVisibility(View.GONE);
                    }

                    // The event label is the ad unit id chosen above, so the two placements are
                    // counted apart.
                    MyApplication.trackEvent("Google", "AWS", adView.getAdUnitId(), -1);
                }

                @Override
                public void onAdClosed()
                {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode)
                {
                    super.onAdFailedToLoad(errorCode);
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded()
                {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });

            adRequest = new AdRequest.Builder().build();

            // This check only decides whether to schedule the load; the runnable checks isLoading
            // again, because the state can change during the delay.
            if (!adView.isLoading())
            {

                // Runs once, 3000 ms later, on the main thread. Its body is wrapped in a try with
                // an empty catch, so any failure silently skips the load.
                AppUtils.runOnMainThreadDelayed(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        try
                        {
                            // When offline, the view is paused and hidden even if an ad had been
                            // shown earlier.
                            if (ServiceTorteTix.hotspotManager.isOnline())
                            {
                                if(adLoadCount <= 2 && !adView.isLoading())
                                {
                                    // When remoteConfig exists, its getBoolean result for
                                    // "ads_activity_webshare" decides. Otherwise the resource flag
                                    // decides, and only when Play Services are unavailable.
                                    if(ServiceTorteTix.remoteConfig != null)
                                    {
                                        if(ServiceTorteTix.remoteConfig.getBoolean("ads_activity_webshare", "configns:firebase"))
                                        {
                                            adView.loadAd(adRequest);
                                        }
                                    }
                                    else
                                    {
                                        if(!ServiceTorteTix.playServicesAvailable && getResources().getBoolean(R.bool.ads_activity_webshare))
                                        {
                                            adView.loadAd(adRequest);
                                        }
                                    }
                                }

                            }
                            else
                            {
                                adView.pause();
                                adView.setVisibility(View.GONE);
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }, 3000);
            }
        }
        catch (Exception e)
        {
            // Only the first failing step is reported; later setup steps do not run.
            MyApplication.reportException(e, "atv_web_share onCreate");
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        try
        {
            // The listener is cleared first so that callbacks arriving after destruction no longer
            // touch the view. super.onDestroy runs outside the try, so it is not affected by a
            // failure here.
            adView.setAdListener(null);
            adView.pause();
        }
        catch (Exception e)
        {
            MyApplication.reportException(e, "atv_web_share onDestroy");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        // Every menu item, including the up arrow, is handled as a back press and reported as
        // consumed.
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume()
    {
        try
        {
            super.onResume();
            // Records this activity and cancels the idle timer; onPause restarts it through
            // startIdleTimer, so the timer only runs while no screen is in the foreground.
            MyApplication.instance.setForegroundActivity(this);

            // Called on every resume, so returning from the picker or the system settings
            // refreshes the link, the password line and the QR code.
            updateInfo();

            // Only a visible view gets resume(), matching onPause, which calls pause() only on a
            // visible view.
            if(adView.getVisibility() == View.VISIBLE)
            {
                adView.resume();
            }
        }
        catch (Exception e)
        {
            MyApplication.reportException(e, "A_web_sharing onResume");
        }
    }

    @Override
    protected void onPause()
    {
        try
        {
            super.onPause();

            // Skipped while finishing, because onDestroy calls pause() anyway.
            if(!isFinishing() && adView.getVisibility() == View.VISIBLE)
            {
                adView.pause();
            }

            // Starts a new five-minute idle timer, which may turn the hotspot off through
            // MyApplication's IdleTimerTask.
            MyApplication.instance.startIdleTimer();
        }
        catch (Exception e)
        {
            MyApplication.reportException(e, "A_web_sharing onPause");
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }

    /**
     * Safe to call from any thread: off the main looper, it posts itself to MyApplication.handler
     * and returns. On the main thread it picks one of three displays: Wi-Fi connected, hotspot
     * enabled, or neither. A null hotspotManager leaves the views unchanged and only creates a new
     * helper for the next call.
     */
    public final void updateInfo()
    {
        try
        {
            if (Looper.myLooper() != Looper.getMainLooper())
            {
                final Runnable r = new Runnable()
                {
                    public void run()
                    {
                        updateInfo();
                    }
                };

                // handler is bound to the main looper in MyApplication.onCreate, so the posted
                // call takes the else branch.
                MyApplication.handler.post(r);

            }
            else
            {
                if (ServiceTorteTix.hotspotManager != null)
                {
                    if (ServiceTorteTix.hotspotManager.isWifiConnected())
                    {
                        findViewById(R.id.tv_info).setVisibility(View.GONE);
                        findViewById(R.id.tv_info1).setVisibility(View.GONE);
                        findViewById(R.id.ll_container).setVisibility(View.VISIBLE);
                        findViewById(R.id.tv_view).setVisibility(View.VISIBLE);

                        String name =   ServiceTorteTix.hotspotManager.getSsid();

                        String link = "http://" + ServiceTorteTix.hotspotManager.getIpAddress() + ":" + WebShareServer.port;

                        String linkName = link + " " + name;

                        linkView.setText(link);

                        // On plain Wi-Fi the password is always the mask, and the QR text never
                        // includes one.
                        webNameView.setText(String.format(AppUtils.getResourceString(R.string.lbl_web_name_link1), name, "********"));

                        AppUtils.generateQrCode(linkName, ((ImageView) findViewById(R.id.iv_qr)));
                    }
                    else if (ServiceTorteTix.hotspotManager.isHotspotEnabled())
                    {
                        findViewById(R.id.tv_info).setVisibility(View.GONE);
                        findViewById(R.id.tv_info1).setVisibility(View.GONE);
                        findViewById(R.id.ll_container).setVisibility(View.VISIBLE);
                        findViewById(R.id.tv_view).setVisibility(View.VISIBLE);

                        String name = ServiceTorteTix.hotspotManager.getHotspotSsid();

                        // The hotspot branch takes its address from getLocalIpAddress instead of
                        // getIpAddress.
                        String link = "http://" + ServiceTorteTix.hotspotManager.getLocalIpAddress() + ":" + WebShareServer.port;

                        String linkName = link + " " + name;
                        String pin = "********";

                        // The real password is shown, and appended to the QR text in angle
                        // brackets, only when FileTransferServer.state is 1. Other states show the mask.
                        if(ServiceTorteTix.hotspotManager.isAdvancedSecurityEnabled())
                        {
                            pin = FileTransferServer.state == 1 ?  ServiceTorteTix.hotspotManager.password : "********";

                            if (FileTransferServer.state == 1)
                                linkName += "<" + ServiceTorteTix.hotspotManager.password + ">";
                        }
                        else
                        {
                            // Without advanced security, state 1 shows this fixed literal and
                            // other states show the mask; in both cases the QR text gets no
                            // password suffix.
                            pin = FileTransferServer.state == 1 ? "00000000" : "********";
                        }

                        linkView.setText(link);

                        webNameView.setText(String.format(AppUtils.getResourceString(R.string.lbl_web_name_link1), name, pin));

                        AppUtils.generateQrCode(linkName, ((ImageView) findViewById(R.id.iv_qr)));
                    }
                    else
                    {
                        // With neither Wi-Fi nor hotspot, this shows the info texts, sets state 3
                        // and marks a pending start on the web share. Only then does it request the
                        // hotspot.
                        findViewById(R.id.ll_container).setVisibility(View.GONE);
                        findViewById(R.id.tv_view).setVisibility(View.GONE);
                        findViewById(R.id.tv_info).setVisibility(View.VISIBLE);
                        findViewById(R.id.tv_info1).setVisibility(View.VISIBLE);
                        FileTransferServer.state = 3;
                        ServiceTorteTix.webShareServer.startPending = true;
                        ServiceTorteTix.hotspotManager.startHotspot();
                    }
                }
                else
                {
                    MyApplication.trackEvent("Warning", "A_web_sharing F_set_infos", "", -1);
                    // The new helper only replaces the null reference; the views keep their
                    // previous contents until updateInfo runs again, for example on the next
                    // resume.
                    ServiceTorteTix.hotspotManager = new WifiHelper(getApplicationContext());
                    Toast.makeText(this, R.string.m12, Toast.LENGTH_LONG).show();
                }
            }
        }
        catch (Exception e)
        {

            MyApplication.reportException(e, "A_web_sharing F_set_infos");
        }

    }
}
