/*
 * Runs a camera scanner limited to QR codes, hands the first decoded text and its format back to
 * the calling activity, and may show one banner ad at the bottom of the screen while scanning.
 * onCreate builds the scanner view with the ScannerOverlay viewfinder. When hotspotManager reports
 * online, onCreate also schedules showAds(0) on the scanner view 700 ms later. showAds picks its
 * settings, then builds either an AdMob view or a Facebook banner; the Facebook error listener can
 * call showAds(2) to build an AdMob banner instead. onResume and onPause start and stop the camera
 * and resume or pause whichever AdMob view exists, and handleResult delivers the result and
 * finishes the activity.
 */
package me.dm7.barcodescanner.zxing.sample;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;




import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.tortetix.silferfiletransfer.AppUtils;
import com.tortetix.silferfiletransfer.MyApplication;
import com.tortetix.silferfiletransfer.R;
import com.tortetix.silferfiletransfer.ServiceTorteTix;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Receives scan results through handleResult once onResume registers it as result handler; scans are
 * limited to QR codes in onCreate.
 */
public class SimpleScannerActivity extends BaseScannerActivity
        implements ZXingScannerView.ResultHandler {
    /**
     * Set only on the Facebook branch of showAds; its listener destroys it after an error or a
     * click, and onDestroy destroys it when non-null.
     */
    com.facebook.ads.AdView facebookBannerAd;
    /**
     * Native-express AdMob view, built when the chosen settings turn ads_qr_banner off; it stays
     * null until showAds creates it, and onResume and onPause check it first.
     */
    NativeExpressAdView adMobBannerView = null;
    /**
     * SMART_BANNER AdMob view, built whenever ads_qr_banner is true, which includes every
     * showAds(2) fallback; lifecycle calls reach it only while adMobBannerView is null.
     */
    AdView adMobLargeBannerView = null;

    /**
     * Viewfinder returned by the scanner view's createViewFinderView override; it keeps the base
     * drawing and adds one drawText call placed relative to the framing rectangle.
     */
    private static final class ScannerOverlay extends ViewFinderView {
        /**
         * A default Paint, so the text size used in both position calculations is whatever new
         * Paint() starts with.
         */
        public final Paint paint;

        public ScannerOverlay(Context context) {
            super(context);
            this.paint = new Paint();
        }

        public final void onDraw(Canvas canvas) {
            // The base viewfinder draws first, so the text is painted on top of it.
            super.onDraw(canvas);
            float y = 10.0f;
            Rect framingRect = getFramingRect();
            float x;
            // With a framing rect, the baseline sits one text size plus 10 px below the rect's
            // bottom, aligned to its left edge: bottom 800 and text size 20 give y = 830. Without
            // one, y stays 10 and x is the canvas height minus the text size minus 10.
            if (framingRect != null) {
                y = 10.0f + (((float) framingRect.bottom) + this.paint.getTextSize());
                x = (float) framingRect.left;
            } else {
                x = ((float) canvas.getHeight()) - this.paint.getTextSize() - 10.0f;
            }
            canvas.drawText("", x, y, this.paint);
        }
    }

    /**
     * Assigned in onCreate and used by onResume and onPause, which both expect it to be non-null.
     */
    private ZXingScannerView mScannerView;

    public void onCreate(Bundle bundle) {
        // All setup sits in one try; an exception is reported and not rethrown, so the activity
        // can be left partly built.
        try {
            super.onCreate(bundle);
            MyApplication.trackScreen("QR Code reader");
            setContentView(R.layout.a_simple_scanner);
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            ViewGroup viewGroup = (ViewGroup) findViewById(R.id.content_frame);
            // Overriding createViewFinderView swaps in ScannerOverlay while the base view keeps
            // handling the camera and decoding.
            this.mScannerView = new ZXingScannerView(this) {
                protected final IViewFinder createViewFinderView(Context context) {
                    return new ScannerOverlay(context);
                }
            };
            // A one-entry format list limits decoding to QR codes.
            List<BarcodeFormat> formats = new ArrayList<>();
            formats.add(BarcodeFormat.QR_CODE);
            this.mScannerView.setFormats(formats);
            // The scanner goes into content_frame, while every ad view is added to rl_root
            // instead.
            viewGroup.addView(this.mScannerView);
            // Ads are requested only when hotspotManager exists and its isOnline() check passes,
            // 700 ms after layout, posted through the scanner view.
            if (ServiceTorteTix.hotspotManager != null && ServiceTorteTix.hotspotManager.isOnline()) {
                // Posting through the scanner view runs showAds on the UI thread, which it needs
                // because it adds views to the layout.
                this.mScannerView.postDelayed(new Runnable() {
                    public final void run() {
                        SimpleScannerActivity.this.showAds(0);
                    }
                }, 700);
            }
        } catch (Exception e) {
            MyApplication.reportException(e, "Scan Qr on create");
        }
    }

    // adSource 0 reads the ad settings from the configuration, any other value uses the defaults;
    // 2 skips the Facebook banner.
    final void showAds(int adSource) {
        try {
            String adUnitId;
            boolean ads_qr_banner;
            boolean ads_qrcode_fb;
            // Precedence: remote config when it exists (no ads if ads_qrcode is
            // false), then built-in defaults when Play Services is available, then resource values
            // (no ads if R.bool.ads_qrcode is false).
            if (adSource == 0) {
                if (ServiceTorteTix.remoteConfig != null) {
                    if (ServiceTorteTix.remoteConfig.getBoolean("ads_qrcode", "configns:firebase")) {
                        adUnitId = ServiceTorteTix.remoteConfig.getString("ads_id_qr", "configns:firebase");
                        ads_qr_banner = ServiceTorteTix.remoteConfig.getBoolean("ads_qr_banner", "configns:firebase");
                        ads_qrcode_fb = ServiceTorteTix.remoteConfig.getBoolean("ads_qrcode_fb", "configns:firebase");
                    } else {
                        return;
                    }
                } else if (ServiceTorteTix.playServicesAvailable) {
                    ads_qrcode_fb = true;
                    adUnitId = "ca-app-pub-0000000000000000/0000000000";
                    ads_qr_banner = true;
                } else if (getResources().getBoolean(R.bool.ads_qrcode)) {
                    adUnitId = getResources().getString(R.string.ads_id_qr);
                    ads_qr_banner = getResources().getBoolean(R.bool.ads_qr_banner);
                    ads_qrcode_fb = getResources().getBoolean(R.bool.ads_qrcode_fb);
                } else {
                    return;
                }
            } else {
                ads_qrcode_fb = true;
                adUnitId = "ca-app-pub-0000000000000000/0000000000";
                ads_qr_banner = true;
            }
            // Source 2 forces AdMob; otherwise the ads_qrcode_fb setting decides. Below API level
            // 15, AdMob is used even when Facebook was chosen.
            boolean useFacebook = adSource == 2 ? false : ads_qrcode_fb;
            if (Build.VERSION.SDK_INT < 15 || !useFacebook) {
                // One request is built here and shared by whichever AdMob branch runs.
                AdRequest adRequest = new AdRequest.Builder().build();
                if (ads_qr_banner) {
                    this.adMobLargeBannerView = new AdView(this);
                    // Starts GONE; the listener shows it on load and hides it again on failure, so
                    // a failed request takes no space.
                    this.adMobLargeBannerView.setVisibility(View.GONE);
                    this.adMobLargeBannerView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
                    this.adMobLargeBannerView.setAdUnitId(adUnitId);
                    // -2 is WRAP_CONTENT, and rules 14 and 12 are CENTER_HORIZONTAL and
                    // ALIGN_PARENT_BOTTOM, so the banner sits centred at the bottom of rl_root.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-2, -2);
                    layoutParams.addRule(14);
                    layoutParams.addRule(12);
                    this.adMobLargeBannerView.setLayoutParams(layoutParams);
                    ((RelativeLayout) findViewById(R.id.rl_root)).addView(this.adMobLargeBannerView);
                    this.adMobLargeBannerView.setAdListener(new com.google.android.gms.ads.AdListener() {
                        public final void onAdFailedToLoad(int i) {
                            super.onAdFailedToLoad(i);
                            SimpleScannerActivity.this.adMobLargeBannerView.setVisibility(View.GONE);
                        }

                        public final void onAdLoaded() {
                            super.onAdLoaded();
                            SimpleScannerActivity.this.adMobLargeBannerView.setVisibility(View.VISIBLE);
                        }

                        public final void onAdOpened() {
                            super.onAdOpened();
                            // Opening the ad is logged with its unit id and no value (-1).
                            MyApplication.trackEvent("Google", "Scan", SimpleScannerActivity.this.adMobLargeBannerView.getAdUnitId(), -1L);
                        }
                    });
                    this.adMobLargeBannerView.loadAd(adRequest);
                } else {
                    this.adMobBannerView = new NativeExpressAdView(this);
                    this.adMobBannerView.setVisibility(View.GONE);
                    this.adMobBannerView.setAdUnitId(adUnitId);
                    // The height follows the screen height: a screenSize.y of 480 gives an 80-high
                    // ad and 1280 gives 100, while the width always comes from
                    // R.integer.adSize_webshare.
                    if (MyApplication.screenSize.y > 500) {
                        this.adMobBannerView.setAdSize(new com.google.android.gms.ads.AdSize(getResources().getInteger(R.integer.adSize_webshare), 100));
                    } else {
                        this.adMobBannerView.setAdSize(new com.google.android.gms.ads.AdSize(getResources().getInteger(R.integer.adSize_webshare), 80));
                    }
                    RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(-2, -2);
                    layoutParams2.addRule(14);
                    layoutParams2.addRule(12);
                    this.adMobBannerView.setLayoutParams(layoutParams2);
                    ((RelativeLayout) findViewById(R.id.rl_root)).addView(this.adMobBannerView);
                    this.adMobBannerView.setAdListener(new com.google.android.gms.ads.AdListener() {
                        public final void onAdOpened() {
                            super.onAdOpened();
                            MyApplication.trackEvent("Google", "Scan", SimpleScannerActivity.this.adMobBannerView.getAdUnitId(), -1L);
                        }

                        public final void onAdLoaded() {
                            super.onAdLoaded();
                            SimpleScannerActivity.this.adMobBannerView.setVisibility(View.VISIBLE);
                        }

                        public final void onAdFailedToLoad(int i) {
                            super.onAdFailedToLoad(i);
                            SimpleScannerActivity.this.adMobBannerView.setVisibility(View.GONE);
                        }
                    });
                    this.adMobBannerView.loadAd(adRequest);
                }
            } else if (AppUtils.isAdsFacebookEnabled()) {
                this.facebookBannerAd = new com.facebook.ads.AdView(this, "YOUR_FACEBOOK_PLACEMENT_ID", com.facebook.ads.AdSize.BANNER_HEIGHT_50);
                RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(-2, -2);
                layoutParams3.addRule(14);
                layoutParams3.addRule(12);
                this.facebookBannerAd.setLayoutParams(layoutParams3);
                ((RelativeLayout) findViewById(R.id.rl_root)).addView(this.facebookBannerAd);
                // Hidden until its listener's onAdLoaded makes it VISIBLE.
                this.facebookBannerAd.setVisibility(View.GONE);
                this.facebookBannerAd.setAdListener(new com.facebook.ads.AdListener() {
                    public final void onError(com.facebook.ads.Ad failedAd, com.facebook.ads.AdError error) {
                        SimpleScannerActivity.this.facebookBannerAd.setVisibility(View.GONE);
                        // on error code 1001 fall back to AdMob
                        if (error.getErrorCode() == 1001) {
                            // showAds(2) skips the configuration, takes the defaults with
                            // ads_qr_banner true, and forces useFacebook false, so it builds the
                            // SMART_BANNER view in adMobLargeBannerView. Any other error code
                            // leaves no ad.
                            SimpleScannerActivity.this.showAds(2);
                        }
                        // The view is hidden and destroyed on every error, whether or not a
                        // fallback was started.
                        SimpleScannerActivity.this.facebookBannerAd.destroy();
                    }

                    public final void onAdLoaded(com.facebook.ads.Ad loadedAd) {
                        SimpleScannerActivity.this.facebookBannerAd.setVisibility(View.VISIBLE);
                    }

                    public final void onAdClicked(com.facebook.ads.Ad ad) {
                        // A click is logged with the placement id, then the banner is hidden and
                        // destroyed, so it shows at most until its first click.
                        MyApplication.trackEvent("Facebook", "Scan", ad.getPlacementId(), -1L);
                        SimpleScannerActivity.this.facebookBannerAd.setVisibility(View.GONE);
                        SimpleScannerActivity.this.facebookBannerAd.destroy();
                    }
                });
                this.facebookBannerAd.loadAd();
            }
        } catch (Exception e) {
            // Any failure while building ads is reported under this tag and leaves the scanner
            // running without an ad.
            MyApplication.reportException(e, "QR code F_show_ads");
        }
    }

    public void onResume() {
        super.onResume();
        // Setting the handler before startCamera means any result from the new camera session
        // reaches handleResult.
        this.mScannerView.setResultHandler(this);
        // The camera opens on the scanner's own handler thread.
        this.mScannerView.startCamera();
        // Marks this activity as in the foreground; onPause calls startIdleTimer in its place.
        MyApplication.instance.setForegroundActivity(this);
        // At most one AdMob view is resumed, the native-express one taking precedence; the
        // Facebook banner gets no resume call.
        if (this.adMobBannerView != null) {
            this.adMobBannerView.resume();
        } else if (this.adMobLargeBannerView != null) {
            this.adMobLargeBannerView.resume();
        }
    }

    public void onPause() {
        super.onPause();
        // Releases the camera and its handler thread, so the next resume starts clean.
        this.mScannerView.stopCamera();
        // Paired with setForegroundActivity in onResume, so leaving the screen hands control to
        // the idle timer.
        MyApplication.instance.startIdleTimer();
        if (this.adMobBannerView != null) {
            this.adMobBannerView.pause();
        } else if (this.adMobLargeBannerView != null) {
            this.adMobLargeBannerView.pause();
        }
    }

    /**
     * Plays a sound, puts the text under qr_text and the format name under qr_format, returns them
     * with -1 (Activity.RESULT_OK) and finishes, which leads to onPause stopping the camera. Any
     * exception is swallowed before finish is reached, so on failure the activity stays open.
     */
    public final void handleResult(Result result) {
        try {
            AppUtils.playSound("Qr_Recognized.wav");
            Intent intent = new Intent();
            intent.putExtra("qr_text", result.getText());
            intent.putExtra("qr_format", result.getBarcodeFormat().toString());
            setResult(-1, intent);
            finish();
        } catch (Exception e) {
        }
    }

    protected void onDestroy() {
        // Only the Facebook banner is destroyed here, and its own listener may already have
        // destroyed it.
        super.onDestroy();
        if (this.facebookBannerAd != null) {
            this.facebookBannerAd.destroy();

        }
    }
}
