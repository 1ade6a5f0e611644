/*
 * Hosts the folder chooser with a native ad at the bottom and keeps MainActivity.ready false while
 * it is open, setting it back in onStop once finishing. The ad loads 3 seconds after creation, and
 * only if its open count, loading state, screen height and config flags allow it. A result for
 * request 60000 persists the granted folder URI under the next free "uriN" preference key, then
 * refreshes the chooser at its "-1" level. Back walks up the chooser's folders and leaves only
 * from that top level.
 */
package com.tortetix.silferfiletransfer;

import android.annotation.TargetApi;
import android.app.Activity;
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

/**
 * Hosts FolderChooserFragment with a bottom banner. While this is open, MainActivity.ready is false.
 */
public class A_choose_folder extends android.support.v7.app.AppCompatActivity {
    com.google.android.gms.ads.NativeExpressAdView adView = null;
    /**
     * Reset to false each time the activity is created.
     */
    static boolean sdCardDialogShown = false;
    /**
     * Counts ad opens; after the third the ad is paused and hidden, and the delayed load skips it.
     */
    int adShowCount = 0;
    AdRequest adRequest = null;


    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	try {
	    super.onCreate(savedInstanceState);
	    sdCardDialogShown = false;
	    MyApplication.trackScreen("Choose Folder");
	    AppUtils.applyLanguage(this);
	    this.setContentView(R.layout.a_choose_folder);

	    android.support.v7.app.ActionBar actionBar = getSupportActionBar();
	    if (actionBar != null) {
		actionBar.hide();
	    }

	    // Only a fresh start adds the fragment; after recreation the fragment manager restores it,
	    // and adding again would stack a second chooser.
	    if (savedInstanceState == null) {
		FolderChooserFragment folderFragment = new FolderChooserFragment();

		this.getSupportFragmentManager().beginTransaction().add(R.id.container, folderFragment).commit();
	    }

	    // Cleared here and set back in onStop when this activity finishes.
	    MainActivity.mainActivityRef.get().ready = false;

	    adView = new com.google.android.gms.ads.NativeExpressAdView(this);
	    adView.setId(R.id.adView);
	    adView.setVisibility(View.GONE);
	    adView.setAdUnitId("ca-app-pub-0000000000000000/1111111111");

	    Point size = AppUtils.getScreenSize(this);

	    // Ad height depends on screen height in dp: above 580 gives 100, above 500 gives 90,
	    // otherwise 80. Example: 1920 px at density 3.0 is 640 dp, giving 100.
	    if (MainActivity.pixelToDp(size.y) > 580) {
		adView.setAdSize(new AdSize(getResources().getInteger(R.integer.adSize_webshare), 100));
	    }
	    else {
		if (MainActivity.pixelToDp(size.y) > 500) {
		    adView.setAdSize(new AdSize(getResources().getInteger(R.integer.adSize_webshare), 90));
		}
		else {
		    adView.setAdSize(new AdSize(getResources().getInteger(R.integer.adSize_webshare), 80));
		}
	    }

	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    adView.setLayoutParams(params);
	    ((RelativeLayout) findViewById(R.id.rl_root)).addView(adView);

	    adView.setAdListener(new AdListener() {
		@Override
		public void onAdOpened() {
		    super.onAdOpened();
		    ++adShowCount;

		    if (adShowCount > 2) {
			adView.pause();
			adView.setVisibility(View.GONE);
		    }
		}

		@Override
		public void onAdClosed() {
		    super.onAdClosed();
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
		public void onAdLeftApplication() {
		    super.onAdLeftApplication();
		}
	    });

	    // Create an ad request.
	    adRequest = new AdRequest.Builder().build();

	    // The checks are repeated when the delayed task runs. It compares the raw size.y, not
	    // converted to dp, with ads_folder_size. Without remote config, it loads only when Play
	    // services are unavailable.
	    if (!adView.isLoading()) {
		AppUtils.runOnMainThreadDelayed(new Runnable() {
		    @Override
		    public void run() {
			A_choose_folder me = A_choose_folder.this;

			try {
			    Point size = AppUtils.getScreenSize(me);
			    if (me.adShowCount <= 2  &&  !me.adView.isLoading()) {
				if (ServiceTorteTix.remoteConfig != null) {
				    if ((size.y >= ServiceTorteTix.remoteConfig.getLong("ads_folder_size", "configns:firebase"))
					&&  ServiceTorteTix.remoteConfig.getBoolean("ads_choose_folder_enable", "configns:firebase")) {
					me.adView.loadAd(me.adRequest);
				    }
				}
				else {
				    if (!ServiceTorteTix.playServicesAvailable) {
					if ((size.y >= me.getResources().getInteger(R.integer.ads_folder_size))
					    &&  me.getResources().getBoolean(R.bool.ads_choose_folder_enable)) {
					    me.adView.loadAd(me.adRequest);
					}
				    }
				}
			    }
			}
			catch (Exception e) {
			    MyApplication.reportException(e, "CF F_showAds");
			}
		    }
		}, 3000);
	    }
	}
	catch (Exception e) {
	    MyApplication.reportException(e, "A_choose_folder onCreate");
	}
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
	int idx = 0;
	super.onActivityResult(requestCode, resultCode, resultData);

	if (requestCode == 60000  && resultCode == Activity.RESULT_OK) {
	    // The result data contains a URI for the document or directory that
	    // the user selected.
	    Uri uri = resultData.getData();
	    // A persistable grant keeps read and write access to the folder after the app restarts.
	    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	    SharedPreferences preferences = getSharedPreferences("user_preference", MODE_PRIVATE);
	    // Finds the first missing key in uri0, uri1, ...; example: with uri0 and uri1 set, the new
	    // URI goes to uri2. Picking the same folder twice gives it two keys.
	    for(;;) {
		String strUri = preferences.getString("uri" + idx, null);
		if (strUri == null) {
		    break;
		}
		else {
		    ++idx;
		}
	    }
	    preferences.edit().putString("uri" + idx, uri.toString()).commit();

	    if (FolderChooserFragment.instance != null) {
		try {
		    // After 2 seconds the chooser reloads its "-1" level, so the newly granted folder
		    // shows up.
		    AppUtils.runOnMainThreadDelayed(new Runnable() {
			@Override
			public void run() {
			    try {
				FolderChooserFragment.instance.get().navigateTo("-1", -1);
			    }
			    catch (Exception ignore) {
			    }
			}
		    }, 2000);
		}
		catch (Exception ignore) {
		}
	    }
	}
    }

    @Override
    public void onBackPressed() {
	String cc = "0";
	try {
	    cc += "1";
	    // A null or "-1" path is the chooser's top level, so back leaves; deeper paths go up one
	    // level through the fragment's back row.
	    if (FolderChooserFragment.instance.get().currentPath == null  ||  FolderChooserFragment.instance.get().currentPath.equals("-1")) {
		if (!MainActivity.suppressFlag) {
		    MainActivity.suppressFlag = true;
		    MainActivity.clearSuppressFlag();
		}
		super.onBackPressed();
		finish();
	    }
	    else {
		FolderChooserFragment.instance.get().backLayout.performClick();
	    }
	}
	catch (Exception e) {
	    // Any failure, such as a missing fragment instance, falls back to the default back action
	    // and is reported.
	    super.onBackPressed();
	    cc += "A_choose_folder onBackPressed";
	    MyApplication.reportException(e, cc);
	}
    }

    @Override
    protected void onStop() {
	try {
	    super.onStop();
	    // Only when finishing: MainActivity becomes ready again, and the ad listener is detached
	    // so no callback touches the closing screen.
	    if (this.isFinishing()) {
		if (MainActivity.isActivityAlive()) {
		    MainActivity.mainActivityRef.get().ready = true;
		}
		adView.setAdListener(null);
		adView.pause();
	    }
	}
	catch (Exception e) {
	    MyApplication.reportException(e, "A_choose_folder onStop");
	}
    }

    @Override
    protected void onPause() {
	try {
	    super.onPause();
	    // Pauses only a visible ad when not finishing; the finishing case is handled in onStop.
	    if (!this.isFinishing()) {
		if (adView != null  &&  adView.getVisibility() == View.VISIBLE) {
		    adView.pause();
		}
	    }
	    MyApplication.instance.startIdleTimer();
	}
	catch (Exception e) {
	    MyApplication.reportException(e, "A_choose_folder onPause");
	}
    }

    @Override
    protected void onResume() {
	try {
	    super.onResume();
	    MyApplication.instance.setForegroundActivity(this);

	    // Resumes only a visible ad, matching what onPause paused.
	    if (adView != null  &&  adView.getVisibility() == View.VISIBLE) {
		adView.resume();
	    }
	}
	catch (Exception e) {
	    MyApplication.reportException(e, "A_choose_folder onResume");
	}
    }
}
