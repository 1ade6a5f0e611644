/*
 * Hosts the folder-chooser fragment and a native ad anchored to the bottom of the screen. A system
 * folder-picker result with request code 60000 is granted lasting read and write access. It is
 * then saved in the "user_preference" preferences, and the fragment is refreshed two seconds
 * later. Back either confirms the folder selected in the fragment or leaves the screen.
 * MainActivity's ready flag is cleared in onCreate and set again in onStop once the activity is
 * finishing. The ad is requested once, three seconds after creation, if remote config or local
 * resources allow it. It is hidden after its third open.
 */
package com.tortetix.silferfiletransfer;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

public class Activity_choose_folder extends android.support.v7.app.AppCompatActivity {
    /**
     * This field is static, so all instances share it. onCreate sets it back to false each time.
     */
    static boolean adsPaused = false;
    com.google.android.gms.ads.NativeExpressAdView adView;
    /**
     * Despite the name, this counts onAdOpened callbacks. Once it passes 2, the ad is paused and
     * hidden, and the delayed load is skipped.
     */
    int adLoadCount = 0;
    AdRequest adRequest;

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request or result only reaches super.
        if (requestCode == 60000 && resultCode == RESULT_OK) {
            Uri treeUri = data.getData();
            // Taking the permission as persistable keeps access to the chosen folder across
            // restarts.
            getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            SharedPreferences mPrefs = getSharedPreferences("user_preference", MODE_PRIVATE);
            // store the granted folder under the first free "uriN" key
            int i = 0;
            // With uri0 and uri1 already stored, the loop stops at i = 2 and the grant is saved as
            // uri2. Picking the same folder again adds a second key, because nothing checks for
            // duplicates.
            while (mPrefs.getString("uri" + i, null) != null) {
                i++;
            }
            // commit writes synchronously, so the new key is stored before the fragment is
            // refreshed.
            mPrefs.edit().putString("uri" + i, treeUri.toString()).commit();
            if (FolderChooserFragment.instance != null) {
                try {
                    // adView only supplies the view's message queue for the two-second delay.
                    // Navigating to "-1" uses the same value that onBackPressed treats as "no
                    // folder selected". Any failure, including a cleared weak reference, is
                    // ignored.
                    adView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                FolderChooserFragment.instance.get().navigateTo("-1", -1);
                            } catch (Exception ignore) {
                            }
                        }
                    }, 2000);
                } catch (Exception ignore) {
                }
            }
        }
    }


    @Override
    public void onBackPressed() {

        // The "01" prefix built here goes into the exception report, so it shows whether the try
        // block was entered.
        String errorMessage = "0";
        try {
            errorMessage += "1";
            // When a real folder is selected, back acts as a press of the fragment's accept button
            // and the screen stays open.
            if (FolderListAdapter.selectedPath != null && !FolderListAdapter.selectedPath.equals("-1")) {
                FolderChooserFragment.instance.get().acceptButton.performClick();
            } else {
                if (!MainActivity.suppressFlag) {
                    MainActivity.suppressFlag = true;
                    MainActivity.clearSuppressFlag();
                }
                super.onBackPressed();
                finish();
            }
        } catch (Exception e) {
            // Even after an error, back still goes through, so the user is not stuck on this
            // screen.
            super.onBackPressed();
            errorMessage += "Activity_choose_folder onBackPressed";
            MyApplication.reportException(e, errorMessage);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            adsPaused = false;
            MyApplication.trackScreen("Choose Folder");
            AppUtils.applyLanguage(this);
            setContentView(R.layout.activity_choose_folder);
            android.support.v7.app.ActionBar action_bar = getSupportActionBar();
            if (action_bar != null)
                action_bar.hide();
            // The fragment is added only on first creation. After recreation the fragment manager
            // restores it, and adding it again would stack a second copy.
            if (savedInstanceState == null) {
                FolderChooserFragment fragment = new FolderChooserFragment();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, fragment)
                        .commit();
            }
            // This flag stays false while the chooser is open, and onStop restores it. If the
            // reference is empty, the exception skips all ad setup below.
            MainActivity.mainActivityRef.get().ready = false;
            adView = new com.google.android.gms.ads.NativeExpressAdView(this);
            adView.setId(R.id.adView);
            adView.setVisibility(View.GONE);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            Point screeSize = AppUtils.getScreenSize(this);
            // Ad height follows the screen height in dp: above 580 it is 100, above 500 it is 90,
            // and otherwise 80. For example, a screen 640 dp tall gets 100. The width always comes
            // from adSize_webshare.
            if (MainActivity.pixelToDp(screeSize.y) > 580) {
                adView.setAdSize(new com.google.android.gms.ads.AdSize(getResources().getInteger(R.integer.adSize_webshare), 100));
            } else if (MainActivity.pixelToDp(screeSize.y) > 500) {
                adView.setAdSize(new com.google.android.gms.ads.AdSize(getResources().getInteger(R.integer.adSize_webshare), 90));
            } else {
                adView.setAdSize(new com.google.android.gms.ads.AdSize(getResources().getInteger(R.integer.adSize_webshare), 80));
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            adView.setLayoutParams(params);


            ((RelativeLayout) findViewById(R.id.rl_root)).addView(adView);
            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    adLoadCount += 1;
                    // The third open pauses and hides the ad for the rest of this activity's life.
                    if (adLoadCount > 2) {
                        adView.pause();
                        adView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }
            });
            adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                    .build();
            // The request is made three seconds later. Note that screenSize.y is compared in raw
            // pixels here, unlike the dp thresholds above. With remote config present, both its
            // size threshold and its enable flag must pass. Without remote config, the local
            // resource values are used only when Play services are unavailable. If config is
            // missing but Play services are available, no ad is loaded.
            if (!adView.isLoading())
                adView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Point screenSize = AppUtils.getScreenSize(Activity_choose_folder.this);
                            if (adLoadCount <= 2) {
                                if (!adView.isLoading()) {
                                    if (ServiceTorteTix.remoteConfig != null) {
                                        if (screenSize.y >= ServiceTorteTix.remoteConfig.getLong("ads_folder_size", "configns:firebase")) {
                                            if (ServiceTorteTix.remoteConfig.getBoolean("ads_choose_folder_enable", "configns:firebase"))
                                                adView.loadAd(adRequest);
                                        }
                                    } else {
                                        if (!ServiceTorteTix.playServicesAvailable) {
                                            if (screenSize.y >= getResources().getInteger(R.integer.ads_folder_size)) {
                                                if (getResources().getBoolean(R.bool.ads_choose_folder_enable))
                                                    adView.loadAd(adRequest);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            MyApplication.reportException(e, "CF F_showAds");
                        }
                    }
                }, 3000);
        } catch (Exception e) {
            MyApplication.reportException(e, "Activity_choose_folder onCreate");
        }
    }


    @Override
    protected void onPause() {
        try {

            super.onPause();
            // A finishing activity only gets the exit animation. Otherwise a visible ad is paused
            // while the screen is in the background.
            if (isFinishing())
                overridePendingTransition(R.anim.slide_up, R.anim.slide_right);
            else {
                // Only a visible view is touched here. onResume does the same check before calling
                // resume().
                if (adView != null)
                    if (adView.getVisibility() == View.VISIBLE)
                        adView.pause();
            }
            MyApplication.instance.startIdleTimer();
        } catch (Exception e) {
            MyApplication.reportException(e, "Activity_choose_folder onPause");
        }
    }

    @Override
    protected void onResume() {
        try {

            super.onResume();

            // This registration pairs with the idle timer that onPause starts on every pause.
            MyApplication.instance.setForegroundActivity(this);
            if (adView != null)
                if (adView.getVisibility() == View.VISIBLE)
                    adView.resume();
        } catch (Exception e) {
            MyApplication.reportException(e, "Activity_choose_folder onResume");
        }
    }


    @Override
    protected void onStop() {
        try {
            super.onStop();
            // Only a final stop hands readiness back to MainActivity. It also detaches the ad
            // listener so later callbacks no longer touch the view, then pauses the ad.
            if (isFinishing()) {
                MainActivity.mainActivityRef.get().ready = true;
                adView.setAdListener(null);
                adView.pause();
            }
        } catch (Exception e) {
            MyApplication.reportException(e, "Activity_choose_folder onStop");
        }
    }
}
