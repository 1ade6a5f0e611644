/*
 * Lets the user choose files and folders across the pages of a ViewPager, then hands the choice to
 * a web-share server, to a transfer with one peer, or to the pending implicit send. The selection
 * lives in the static selectedFiles list (absolute paths) and the static totalSize byte count.
 * updateSelectedItems keeps the two in step, and updateSelectionView shows the count and formatted
 * size in a bar that fades in and out. Static helpers reach the live activity through the weak
 * instance reference and catch their own errors, so calls made after the activity is gone do
 * nothing. When the activity is finishing, onStop clears the static lists that the page fragments
 * share.
 */
package com.tortetix.silferfiletransfer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class Activity_FileFolderPicker extends android.support.v7.app.AppCompatActivity {
    /**
     * Boxed flag for the window's fullscreen state, so setFullScreen only changes window flags
     * when the state really changes; it is nulled in onStop when finishing.
     */
    Boolean fullScreen;
    ViewPager pager;
    RelativeLayout numFileLayout;
    public WeakReference<TextView> numFileText;
    public WeakReference<TextView> totalSizeText;
    Handler handler;
    public WeakReference<Context> appContextRef;
    public WeakReference<Handler> handlerRef;
    public WeakReference<RelativeLayout> selectedFileLayout;
    /**
     * Set in onCreate and read by every static helper here; after onStop on finishing it is null,
     * so those helpers throw and fall into their catch blocks.
     */
    public static WeakReference<Activity_FileFolderPicker> instance;
    /**
     * Bytes in the current selection, counting each selected folder's whole contents once; boxed,
     * so it is null after a finishing onStop.
     */
    public static Long totalSize;
    /**
     * Count shown at the last update, compared with the new count to pick the spin direction of
     * the counter badge.
     */
    Integer lastSelectedCount;
    /**
     * Absolute paths of the chosen items; a selected folder stands for all of its contents, which
     * are not listed separately.
     */
    public static ArrayList<String> selectedFiles;
    boolean webShare = false;
    WeakReference<ImageButton> sendButton;
    /**
     * Becomes true once any directory is selected; while true, new items inside a selected folder
     * are refused and deselection checks for selected ancestors.
     */
    Boolean folderSelected;

    /**
     * Thumbnail cache shared through the static getCachedBitmap and cacheBitmap, sized in
     * kilobytes (see onCreate).
     */
    private android.support.v4.util.LruCache<String, Bitmap> bitmapCache;

    AdRequest adRequest;
    com.google.android.gms.ads.NativeExpressAdView adView;
    com.google.android.gms.ads.AdView largeAdView;
    /**
     * Counts onAdOpened events on the native ad; showAds stops loading after the third one.
     */
    int adLoadCount = 0;

    /**
     * Wraps sumFileSizes with a fresh visited set; any IOException or other failure is reported
     * and counted as 0 bytes.
     */
    private static long getFileSize(File file) {
        long res = 0;
        try {
            res = sumFileSizes(file, new HashSet<String>());
        } catch (Exception e) {
            MyApplication.reportException(e, "AFP getFileSize 1");
        }
        return res;
    }

    /**
     * Sums file lengths under root, recursing into subfolders. A file root has no children, so
     * listFiles returns null and the result is 0. The set of canonical paths makes an entry
     * reached twice, for example through a link, count only once. Entries already in selectedFiles
     * are taken out of the list and their size is skipped, because it is already in totalSize.
     * Example: folder D holds a (100 bytes) and b (50 bytes) and only a is selected, so totalSize
     * is 100. Selecting D removes a from the list and adds 50, giving 150 with D alone in the
     * list.
     */
    private static long sumFileSizes(File root, Set<String> files) throws IOException {
        long total = 0;
        File[] children = root.listFiles();

        if (children != null) {
            File[] entries = children;
            int count = children.length;

            for (int index = 0; index < count; ++index) {
                File f = entries[index];
                // The canonical path is recorded before the test result is used, so a second route
                // to the same entry sees it as seen.
                boolean seen = files.contains(f.getCanonicalPath());
                files.add(f.getCanonicalPath());
                if (!seen) {
                    if (f.isDirectory()) {
                        if (!selectedFiles.contains(f.getAbsolutePath())) {
                            total += sumFileSizes(f, files);
                        } else {
                            selectedFiles.remove(f.getAbsolutePath());
                        }
                    } else if (!selectedFiles.contains(f.getAbsolutePath())) {
                        total += f.length();
                    } else {
                        selectedFiles.remove(f.getAbsolutePath());
                    }
                }
            }
        }

        return total;
    }

    /**
     * Returns null when the key is absent, the cache has been dropped, or the activity is gone.
     */
    public static Bitmap getCachedBitmap(String key) {
        Bitmap res = null;
        try {
            res = instance.get().bitmapCache.get(key);
        } catch (Exception ignored) {

        }
        return res;
    }

    /**
     * Uses the application context held by the activity, so it does nothing once the activity or
     * its references are gone.
     */
    public static void showKeyboard(EditText editText) {
        try {
            InputMethodManager imm = (InputMethodManager) instance.get().appContextRef.get().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception ignored) {

        }
    }

    public static void showMessageDialog(final String message) {
        try {
            // Off the main looper, the call re-posts itself through MyApplication.handler, so the
            // dialog is only built on the main looper. All errors are swallowed, so nothing is
            // shown once instance is gone.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Runnable showMessage = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            showMessageDialog(message);
                        } catch (Exception ignored) {

                        }
                    }
                };
                MyApplication.handler.post(showMessage);
            } else {
                // Builds the dialog from the alert_dialog_message layout; its OK button only
                // dismisses the dialog.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(instance.get());
                LayoutInflater inflater = instance.get().getLayoutInflater();
                View myview = inflater.inflate(R.layout.alert_dialog_message, null);
                final Button btt_ok = (Button) myview.findViewById(R.id.btt_ok);
                TextView tv_msg = (TextView) myview.findViewById(R.id.tv_msg);

                tv_msg.setText(message);

                builder.setView(myview);
                final android.support.v7.app.AlertDialog dialog = builder.create();

                btt_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Adds only when the key has no entry, so an existing bitmap is never replaced.
     */
    public static void cacheBitmap(String key, Bitmap res) {
        try {
            if (getCachedBitmap(key) == null) {
                instance.get().bitmapCache.put(key, res);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Updates the list of selected items and the total selected size
     *
     * @param item       The absolute file path to add or remove from the list
     * @param isSelected The new selection state
     */
    public static boolean updateSelectedItems(String item, boolean isSelected) {
        // Paths that no longer exist are refused before any change to the list or total.
        try {
            File f = new File(item);
            if (!f.exists()) return false;

            if (isSelected) {
                if (instance.get().folderSelected) {
                    try {
                        for (String selectedFile : selectedFiles) {
                            // Comparing with a trailing separator on both sides matches whole path
                            // segments: "/a/b/c/" starts with "/a/b/", but "/a/bc/" does not. An
                            // exact duplicate of a selected path also matches, so it is refused,
                            // but only while folderSelected is set.
                            if ((item + File.separator).startsWith(selectedFile + File.separator)) {
                                return false;
                            }
                        }
                    } catch (Exception ignored) {

                    }
                }
                // The path is added before the folder is sized, so sumFileSizes never meets the
                // root itself in selectedFiles and never removes it.
                selectedFiles.add(item);

                if (f.isFile()) {
                    totalSize += f.length();
                } else {
                    // Once set, folderSelected stays true for the rest of the activity; nothing in
                    // this method clears it.
                    instance.get().folderSelected = true;
                    try {
                        totalSize += getFileSize(f);
                    } catch (Exception ignored) {

                    }
                }
                return true;

            } else {
                // Removes one occurrence; the total is adjusted only by the steps below.
                selectedFiles.remove(item);

                if (instance.get().folderSelected) {
                    try {
                        // When the browser is open inside the folder being deselected and is not
                        // in selection mode, selection mode is switched on with a count of 0 and
                        // the select-all icon is refreshed.
                        if (FileBrowserFragment.currentPath.startsWith(item) && !FileListAdapter.selectionMode) {
                            FileListAdapter.selectionMode = true;
                            FileBrowserFragment.selectedCount = 0;
                            FileBrowserFragment.updateSelectAllIcon();
                        }
                        // If an ancestor of the item is still selected, that ancestor's size
                        // already includes the item, so totalSize is left unchanged and false is
                        // returned. The test is on whole path segments.
                        for (String selectedFile : selectedFiles) {
                            if (item.startsWith(selectedFile + File.separator)) {
                                return false;
                            }
                        }
                    } catch (Exception ignored) {

                    }
                }
                // A deselected file subtracts its own length and returns here; only a deselected
                // directory reaches the subtraction below, because the select branch always
                // returns.
                if (f.isFile()) {
                    totalSize -= f.length();
                    return true;
                }
            }

            try {
                // A folder's contents are summed again on removal, so its size is taken from what
                // is on disk now.
                totalSize -= getFileSize(f);
            } catch (Exception ignored) {

            }
            return true;

        } catch (Exception e) {
            MyApplication.reportException(e, "AFP F_update_items_selected");
            return false;
        }

    }

    /**
     * Clearing one window flag and adding the opposite one switches between fullscreen and forced
     * non-fullscreen.
     */
    public static void setFullScreen(boolean value) {
        try {
            if (value) {
                if (!instance.get().fullScreen) {
                    instance.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    instance.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    instance.get().fullScreen = true;
                }
            } else {
                if (instance.get().fullScreen) {
                    instance.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    instance.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    instance.get().fullScreen = false;
                }
            }
        } catch (Exception ignored) {

        }
    }

    public static void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) MyApplication.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = instance.get().getCurrentFocus();
            if (view != null) {
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } else {
                // Without a focused view, the send button's window token is used to close the
                // keyboard.
                inputManager.hideSoftInputFromWindow(instance.get().sendButton.get().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception ignored) {

        }
    }

    public static void updateSelectionView() {
        try {

            // A non-empty selection shows the bar, updates both texts and spins the badge; an
            // empty one hides the bar.
            if (selectedFiles.size() > 0) {
                if (instance.get().selectedFileLayout.get().getVisibility() == View.GONE) {
                    instance.get().selectedFileLayout.get().setVisibility(View.VISIBLE);

                    // On API 12 and above the bar fades in over 600 ms from alpha 0; on older
                    // versions it just becomes visible.
                    if (android.os.Build.VERSION.SDK_INT >= 12) {
                        instance.get().selectedFileLayout.get().setAlpha(0f);

                        instance.get().selectedFileLayout.get().animate()
                                .alpha(1f)
                                .setDuration(600)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                    }
                                });
                    }
                }

                instance.get().numFileText.get().setText(Integer.toString(selectedFiles.size()));

                instance.get().totalSizeText.get().setText(AppUtils.formatFileSize(totalSize));

                if (android.os.Build.VERSION.SDK_INT >= 12) {
                    // A larger count spins the badge by +360 degrees and a smaller one by -360; an
                    // unchanged count does not spin. Rotation is reset to 0 when the spin ends, so
                    // the next rotationBy starts from an upright badge.
                    if (instance.get().lastSelectedCount < selectedFiles.size()) {

                        instance.get().numFileLayout.animate()
                                .setDuration(300)
                                .rotationBy(360)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        instance.get().numFileLayout.setRotation(0);
                                    }
                                });
                    } else if (instance.get().lastSelectedCount != selectedFiles.size()) {

                        instance.get().numFileLayout.animate()
                                .setDuration(300)
                                .rotationBy(-360)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        instance.get().numFileLayout.setRotation(0);
                                    }
                                });
                    }
                    // The count is stored only on API 12 and above, the only place it is read.
                    instance.get().lastSelectedCount = selectedFiles.size();
                }
            } else {
                if (android.os.Build.VERSION.SDK_INT >= 12) {

                    // Fades the bar to alpha 0 over 500 ms and sets it to GONE only at the end, so
                    // the fade stays visible.
                    instance.get().selectedFileLayout.get().animate()
                            .alpha(0f)
                            .setDuration(500)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    instance.get().selectedFileLayout.get().setVisibility(View.GONE);
                                }
                            });
                } else {
                    instance.get().selectedFileLayout.get().setVisibility(View.GONE);
                }

            }

        } catch (Exception e) {
            // A failure caused by a null selection list is logged as a warning event rather than
            // reported as an exception.
            if (selectedFiles != null) {
                MyApplication.reportException(e, "AFP F_itemselected");
            } else {
                MyApplication.trackEvent("Warning", "AFP F_itemselected", "", -1);
            }
        }
    }

    /**
     * Also runs on every configuration change, so any ad view already attached is paused and taken
     * out of rl_root first. This keeps a second view with the same id from being added.
     */
    private void setupAds() {
        if (adView != null) {
            adView.pause();
            ((RelativeLayout) findViewById(R.id.rl_root)).removeView(adView);
        } else if (largeAdView != null) {
            largeAdView.pause();
            ((RelativeLayout) findViewById(R.id.rl_root)).removeView(largeAdView);
        }

        adRequest = new AdRequest.Builder().build();

        boolean enabled;
        String adId;
        // The flag and ad unit id come from remote config when it exists. Without it, they come
        // from resources when Play services are unavailable, and from fixed values otherwise.
        if (ServiceTorteTix.remoteConfig != null) {
            enabled = ServiceTorteTix.remoteConfig.getBoolean("ads_ffp_banner", "configns:firebase");

            adId = ServiceTorteTix.remoteConfig.getString("ads_id_file", "configns:firebase");
        } else {
            if (!ServiceTorteTix.playServicesAvailable) {
                enabled = getResources().getBoolean(R.bool.ads_ffp_banner);
                adId = getResources().getString(R.string.ads_id_file);
            } else {
                enabled = true;
                adId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
            }
        }

        // When the flag is false a NativeExpressAdView is built; when it is true a smart banner
        // AdView is built. Both start hidden, are anchored bottom-centre, and become visible only
        // after a successful load.
        if (!enabled) {
            adView = new com.google.android.gms.ads.NativeExpressAdView(this);
            adView.setId(R.id.adView);
            adView.setVisibility(View.GONE);
            adView.setAdUnitId(adId);
            Point screenSize = AppUtils.getScreenSize(this);
            // The screen height is converted to dp; above 800 dp the ad is 100 dp tall, otherwise
            // 80 dp.
            if (MainActivity.pixelToDp(screenSize.y) > 800) {
                adView.setAdSize(new com.google.android.gms.ads.AdSize(this.getResources().getInteger(R.integer.adSize_webshare), 100));
            } else {
                adView.setAdSize(new com.google.android.gms.ads.AdSize(this.getResources().getInteger(R.integer.adSize_webshare), 80));
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            adView.setLayoutParams(params);

            ((RelativeLayout) findViewById(R.id.rl_root)).addView(adView);

            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    // On the third open and after it, the native ad is paused and hidden, and
                    // showAds stops calling loadAd.
                    ++adLoadCount;
                    if (adLoadCount > 2) {
                        adView.pause();
                        adView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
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
            // Loading waits one second after the view is added to the layout.
            adView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showAds();
                }
            }, 1000);
        } else {
            // The banner is created with the main activity's context, not this activity's.
            largeAdView = new com.google.android.gms.ads.AdView(MainActivity.mainActivityRef.get());
            largeAdView.setId(R.id.adView);
            largeAdView.setVisibility(View.GONE);
            largeAdView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
            largeAdView.setAdUnitId(adId);


            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            largeAdView.setLayoutParams(params);

            ((RelativeLayout) findViewById(R.id.rl_root)).addView(largeAdView);

            largeAdView.setAdListener(new com.google.android.gms.ads.AdListener() {

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    largeAdView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    largeAdView.setVisibility(View.VISIBLE);
                }
            });
            largeAdView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showAds();
                }
            }, 1000);
        }
    }

    /**
     * Loads only when fewer than three native ads have opened, the screen height in dp is at least
     * the configured minimum, and ads are enabled. Without remote config, loading happens only
     * when Play services are unavailable and the resource values allow it. The native view is used
     * when present, otherwise the banner.
     */
    public void showAds() {
        try {
            Point screenSize = AppUtils.getScreenSize(this);
            // Both dimensions are converted to dp in place, so the threshold is compared in dp.
            screenSize.set(MainActivity.pixelToDp(screenSize.x), MainActivity.pixelToDp(screenSize.y));

            if (adLoadCount <= 2) {
                if (ServiceTorteTix.remoteConfig != null) {
                    if (screenSize.y >= ServiceTorteTix.remoteConfig.getLong("ads_flp_size", "configns:firebase")) {
                        if (ServiceTorteTix.remoteConfig.getBoolean("ads_flp_enable", "configns:firebase")) {
                            if (adView != null) {
                                adView.loadAd(adRequest);
                            } else {
                                largeAdView.loadAd(adRequest);
                            }
                        }
                    }
                } else {
                    if (!ServiceTorteTix.playServicesAvailable) {
                        if (screenSize.y >= getResources().getInteger(R.integer.ads_flp_size)) {
                            if (getResources().getBoolean(R.bool.ads_flp_enable)) {
                                if (adView != null) {
                                    adView.loadAd(adRequest);
                                } else {
                                    largeAdView.loadAd(adRequest);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            MyApplication.reportException(e, "FFP F_showAds");
        }
    }

    @Override
    public void onBackPressed() {
        try {
            boolean clicked = false;
            // No fragment back-stack entries means no dialog or pushed fragment is open, so the
            // page's own navigation may handle the key.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                clicked = true;
            }

            // The back key goes to a page's own back button only when getSupportFragmentManager().a() returns 0. This
            // applies on page 0 or 2 when not in a multi-folder selection and mode is 0, or on
            // page 4 while the explorer has a real root and a pending action. Otherwise the
            // default back handling runs, followed by BackStackHelper.
            if ((clicked) && (pager.getCurrentItem() == 0) && ((!PictureFragment.isGrid) || (PictureFragment.layoutType == 1)) && (PictureFragment.sortOrder == 0)) {

                PictureFragment.instance.get().backLayout.performClick();

            } else if ((clicked) && (pager.getCurrentItem() == 2) && ((!VideoFragment.isGridMode) || (VideoFragment.layoutType == 1)) && (VideoFragment.sortOrder == 0)) {

                VideoFragment.instance.get().backLayout.performClick();

            } else if ((clicked) && (pager.getCurrentItem() == 4) && (FileBrowserFragment.currentPath != null) && (!FileBrowserFragment.currentPath.equals("-1")) && (FileBrowserFragment.fragmentRef.get().listView != null)) {

                FileBrowserFragment.fragmentRef.get().backLayout.performClick();

            } else {
                super.onBackPressed();
                // The suppress flag in MainActivity is cleared only after the default back
                // handling runs.
                MainActivity.clearSuppressFlag();
            }

        } catch (Exception e) {
            // On any failure the default back handling still runs, so the key is never lost.
            super.onBackPressed();
            MyApplication.reportException(e, "AFP onBackPressed");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Ads are rebuilt so that the size chosen from screen height matches the new
        // configuration.
        this.setupAds();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            MyApplication.trackScreen("Choose Files");
            AppUtils.applyLanguage(this);

            setContentView(R.layout.activity_file_folder_picker);

            getSupportActionBar().hide();

            // The cache gets one eighth of the maximum heap, in kilobytes. Example: a 256 MB heap
            // is 262144 KB, giving a 32768 KB cache.
            final int memKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = memKb / 8;
            bitmapCache = new android.support.v4.util.LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // sizeOf must return kilobytes to match that limit. The measure depends on the
                    // API level: allocation byte count on KitKat and later, byte count from API
                    // 12, and rowBytes times height before that. A 100x100 ARGB_8888 bitmap is
                    // 40000 bytes, which is 39 KB after integer division.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        return value.getAllocationByteCount() / 1024;
                    } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
                        return value.getByteCount() / 1024;
                    } else {
                        return value.getRowBytes() * value.getHeight() / 1024;
                    }
                }
            };

            appContextRef = new WeakReference<>(getApplication());
            instance = new WeakReference<>(this);
            sendButton = new WeakReference<>((ImageButton) findViewById(R.id.chat_ib_send));
            numFileText = new WeakReference<>((TextView) findViewById(R.id.tv_num_file));
            totalSizeText = new WeakReference<>((TextView) findViewById(R.id.tv_total_size));
            selectedFileLayout = new WeakReference<>((RelativeLayout) findViewById(R.id.rl_file_seleced));

            pager = (ViewPager) findViewById(R.id.pager);
            FilePagerAdapter pagerAdapter = new FilePagerAdapter(getSupportFragmentManager());
            // Keeps up to five pages on each side of the current one alive, so their fragments
            // stay in memory while the user switches pages.
            pager.setOffscreenPageLimit(5);
            pager.setAdapter(pagerAdapter);

            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // While page 3 is shown or being scrolled from, the selection bar uses a
                    // darker grey (190) than the usual 230.
                    if (position == 3) {
                        selectedFileLayout.get().setBackgroundColor(Color.argb(255, 190, 190, 190));
                    } else {
                        selectedFileLayout.get().setBackgroundColor(Color.argb(255, 230, 230, 230));
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    // Any open keyboard is hidden on every page change.
                    hideKeyboard();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            numFileLayout = (RelativeLayout) findViewById(R.id.rl_num_file);

            if (android.os.Build.VERSION.SDK_INT < 12) {
                numFileLayout.setBackgroundResource(R.drawable.background_transparent);
            }

            numFileLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (android.os.Build.VERSION.SDK_INT >= 12) {

                        // The badge starts at 125% and shrinks back over 200 ms; the
                        // selected-files dialog opens only when that animation ends.
                        numFileLayout.setScaleX(1.25f);
                        numFileLayout.setScaleY(1.25f);

                        numFileLayout.animate()
                                .scaleX(1.0f)
                                .scaleY(1.0f)
                                .setDuration(200).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                new SelectedFileDialog().show(getSupportFragmentManager().beginTransaction(), "cee");
                            }
                        });
                    } else {
                        new SelectedFileDialog().show(getSupportFragmentManager().beginTransaction(), "cee");
                    }
                }
            });

            sendButton = new WeakReference<>((ImageButton) findViewById(R.id.chat_ib_send));

            if (android.os.Build.VERSION.SDK_INT < 12) {
                sendButton.get().setBackgroundResource(R.drawable.background_transparent);
            }

            sendButton.get().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button stays unclickable after the first tap, so the selection is sent
                    // only once.
                    sendButton.get().setClickable(false);
                    Intent idata = getIntent();
                    webShare = idata.getBooleanExtra("web_share", false);
                    if (webShare) {
                        if (ServiceTorteTix.webShareServer != null) {
                            if (!WebShareServer.running) {
                                ServiceTorteTix.webShareServer.start();
                            }
                            // The server receives a copy of the list, so later changes to
                            // selectedFiles do not change the list the server holds.
                            ServiceTorteTix.webShareServer.setSharedFiles((ArrayList<String>) selectedFiles.clone(), totalSize);
                        } else {
                            try {
                                ServiceTorteTix.webShareServer = new WebShareServer();
                            } catch (Exception ignored) {

                            }
                            ServiceTorteTix.webShareServer.start();
                            ServiceTorteTix.webShareServer.setSharedFiles((ArrayList<String>) selectedFiles.clone(), totalSize);
                        }

                        // The web-sharing screen opens only when the picker was started without a
                        // prior selection; with one, the picker just closes and returns.
                        if (getIntent().getStringArrayListExtra("selected_file") == null) {
                            Intent webShare = new Intent(MainActivity.mainActivityRef.get(), A_web_sharing.class);
                            startActivity(webShare);
                            MainActivity.mainActivityRef.get().overridePendingTransition(R.anim.slide_up, R.anim.slide_right);
                        }
                        finish();
                    } else if (idata.getIntExtra("index", -1) != -1) {
                        int fileCount = selectedFiles.size();

                        if (folderSelected) {
                            // When a folder is selected the file count is unknown, so -1 is passed
                            // along instead.
                            fileCount = -1;
                        }

                        String[] fileList = new String[selectedFiles.size()];

                        fileList = selectedFiles.toArray(fileList);

                        boolean found = false;

                        for (ClientSession connection : SocketTransfer.activeTransfers) {
                            // A matching active session stops the search. As a client, this side
                            // reconnects to the peer's IPv4 address with the file list; as a
                            // server, nothing is sent from here.
                            if ((idata.getIntExtra("index", -1) == connection.peerIndex) && (connection.serverSide == idata.getBooleanExtra("servidor", false))) {

                                if (!connection.serverSide) {
                                    InetSocketAddress socketAddress = (InetSocketAddress) connection.socketRef.get().socket().getRemoteSocketAddress();
                                    final Inet4Address ipAddress = (Inet4Address) socketAddress.getAddress();

                                    ClientConnector.pendingUrl = "";

                                    MainActivity.clientConnector.connectPeerAuto(ipAddress.getHostAddress(), "noinfo", fileList);
                                }
                                found = true;
                                break;
                            }
                        }

                        // Without a matching session, a new send thread is started with the peer
                        // index, side, paths, count and total size.
                        if (!found) {
                            SocketTransfer.SendFileThread thread = new SocketTransfer.SendFileThread(idata.getIntExtra("index", -1), idata.getBooleanExtra("servidor", false), fileList, fileCount, totalSize);

                            thread.start();
                        }

                    } else {
                        if (MainActivity.pendingFiles == null) {
                            MainActivity.pendingFiles = new ArrayList<>();
                        }

                        // Without a target peer, the selection becomes the pending list, and every
                        // user's implicit-send state is reset before sending.
                        MainActivity.pendingFiles = (ArrayList<String>) selectedFiles.clone();

                        SocketTransfer.resetAllUserSendImplicit();
                        SocketTransfer.sendImplicitFiles();
                    }

                    if (android.os.Build.VERSION.SDK_INT >= 12) {
                        // Pops the button and slides it 56 dp to the right, then finishes unless
                        // web share already finished the activity.
                        sendButton.get().setScaleX(1.25f);
                        sendButton.get().setScaleY(1.25f);

                        sendButton.get().animate()
                                .scaleX(1.0f)
                                .scaleY(1.0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animationSender) {
                                super.onAnimationEnd(animationSender);
                                sendButton.get().animate()
                                        .setDuration(200)
                                        .translationX(MainActivity.dpToPixel(56))
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                                if (!webShare) {
                                                    finish();
                                                }

                                                overridePendingTransition(R.anim.slide_up, R.anim.slide_right);
                                            }
                                        });
                            }
                        });
                    } else {
                        if (!webShare) {
                            finish();
                        }

                        overridePendingTransition(R.anim.slide_up, R.anim.slide_right);
                    }
                }
            });


            handler = new Handler();
            handlerRef = new WeakReference<>(handler);

            //initializing and updating the file selection state
            webShare = getIntent().getBooleanExtra("web_share", false);
            // On recreation, the static selectedFiles and totalSize are reused as they stand, or
            // come from the bundle when the process was killed in between. The three flags below
            // come from the bundle, under the same keys written in onSaveInstanceState.
            if (savedInstanceState == null) {
                selectedFiles = getIntent().getStringArrayListExtra("selected_file");
                if (selectedFiles != null) {

                    // With a selection passed in, the starting count equals its size, so the first
                    // update does not spin the badge.
                    lastSelectedCount = selectedFiles.size();

                    totalSize = getIntent().getLongExtra("l_total_size", 0);

                    updateSelectionView();
                } else {
                    lastSelectedCount = 0;
                    selectedFiles = new ArrayList<>();
                    totalSize = 0L;
                }

                folderSelected = false;
                // Marks folderSelected if any passed-in path is a directory, so the
                // nested-selection checks apply from the start.
                for (String path : selectedFiles) {
                    folderSelected |= new File(path).isDirectory();
                }
                fullScreen = false;
            } else {
                if (selectedFiles == null) {
                    selectedFiles = savedInstanceState.getStringArrayList("selected_file");
                    totalSize = savedInstanceState.getLong("l_total_size");
                }
                folderSelected = savedInstanceState.getBoolean("b_folder_selected");
                fullScreen = savedInstanceState.getBoolean("isfullScren");
                lastSelectedCount = savedInstanceState.getInt("num_selected_file");

                updateSelectionView();
            }

            // Ads are built last, after the layout and selection state are ready.
            this.setupAds();
        } catch (Exception e) {
            MyApplication.reportException(e, "AFP onCreate");
            // Start-up failures are reported and also shown to the user as a dialog.
            showMessageDialog("in AFP onCreate: " + e.toString());
        }


    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
        } catch (Exception e) {
            MyApplication.reportException(e, "AFP onDestroy");
            showMessageDialog("AFP in onDestroy: " + e.toString());
        }
    }

    @Override
    protected void onPause() {

        try {
            super.onPause();

            // Leaving the screen starts the application's idle timer.
            MyApplication.instance.startIdleTimer();

            overridePendingTransition(R.anim.slide_up, R.anim.slide_right);

            // Only a visible ad is paused, and onResume resumes it under the same test.
            if ((adView != null) && (adView.getVisibility() == View.VISIBLE)) {
                adView.pause();
            } else if ((largeAdView != null) && (largeAdView.getVisibility() == View.VISIBLE)) {
                largeAdView.pause();
            }

        } catch (Exception e) {
            MyApplication.reportException(e, "AFP onPause");
            showMessageDialog("AFP in onPause: " + e.toString());
        }

    }

    @Override
    protected void onRestart() {
        try {
            super.onRestart();
        } catch (Exception e) {
            MyApplication.reportException(e, "AFP onRestart");
            showMessageDialog("AFP in onRestart: " + e.toString());
        }
    }

    @Override
    protected void onResume() {


        try {
            super.onResume();

            // Registers this activity as the foreground one each time it becomes visible.
            MyApplication.instance.setForegroundActivity(this);

            if ((adView != null) && (adView.getVisibility() == View.VISIBLE)) {
                adView.resume();
            } else if ((largeAdView != null) && (largeAdView.getVisibility() == View.VISIBLE)) {
                largeAdView.resume();
            }

        } catch (Exception e) {
            MyApplication.reportException(e, "AFP onResume");
            showMessageDialog("AFP in onResume: " + e.toString());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        try {
            // Keys must match those read in onCreate. Any of these boxed fields being null makes
            // unboxing throw, and the error is reported.
            savedInstanceState.putBoolean("b_folder_selected", folderSelected);
            savedInstanceState.putBoolean("isfullScren", fullScreen);

            savedInstanceState.putInt("num_selected_file", lastSelectedCount);
            savedInstanceState.putStringArrayList("selected_file", selectedFiles);
            savedInstanceState.putLong("l_total_size", totalSize);

            super.onSaveInstanceState(savedInstanceState);
        } catch (Exception e) {
            MyApplication.reportException(e, "AFP onSaveInstanceState");
            showMessageDialog("in Activity_FileFolderPicker onSaveInstanceState: " + e.toString());
        }
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
        } catch (Exception e) {
            MyApplication.reportException(e, "AFP onStart");
            showMessageDialog("AFP in onStart: " + e.toString());
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            // Cleanup runs only when the activity is finishing, not when another screen only
            // covers it. It empties the static lists shared with the pages and the selection
            // dialog, and resets the browser's path and scroll stack. It also drops this
            // activity's views, cache and static state.
            if (this.isFinishing()) {
                if (ApkFragment.apkList != null) {
                    ApkFragment.apkList.clear();
                }
                if (ApkFragment.searchResults != null) {
                    ApkFragment.searchResults.clear();
                }


                if (AudioFragment.audioList != null) {
                    AudioFragment.audioList.clear();
                }
                if (AudioFragment.searchResults != null) {
                    AudioFragment.searchResults.clear();
                }


                if (SelectedFileDialog.selectedFiles != null) {
                    SelectedFileDialog.selectedFiles.clear();
                }

                if (FileBrowserFragment.fileItems != null) {
                    FileBrowserFragment.fileItems.clear();
                }
                if (FileBrowserFragment.searchResults != null) {
                    FileBrowserFragment.searchResults.clear();
                }
                FileBrowserFragment.scrollPositionStack = null;
                FileBrowserFragment.currentPath = null;


                if (PictureFragment.images != null) {
                    PictureFragment.images.clear();
                }
                if (PictureFragment.folders != null) {
                    PictureFragment.folders.clear();
                }
                if (PictureFragment.searchResults != null) {
                    PictureFragment.searchResults.clear();
                }

                if (VideoFragment.videoItems != null) {
                    VideoFragment.videoItems.clear();
                }

                if (VideoFragment.folderGroups != null) {
                    VideoFragment.folderGroups.clear();
                }

                if (VideoFragment.searchResults != null) {
                    VideoFragment.searchResults.clear();
                }

                numFileLayout = new RelativeLayout(this);


                if (selectedFiles != null) {
                    selectedFiles.clear();
                }
                handler = null;
                pager = new ViewPager(this);
                numFileLayout = null;
                numFileText = null;
                appContextRef = null;
                handlerRef = null;
                handler = null;
                selectedFileLayout = null;
                pager = null;
                if (bitmapCache != null) {
                    // Evicting before dropping the reference releases every cached bitmap.
                    bitmapCache.evictAll();
                    bitmapCache = null;
                }

                // The ad listener is removed so that no callback can reach this activity after it
                // is gone.
                if (adView != null) {
                    adView.pause();
                    adView.setAdListener(null);
                } else {
                    largeAdView.pause();
                    largeAdView.setAdListener(null);
                }

                if (instance != null) {
                    instance.get();
                    new Activity_FileFolderPicker();
                    // Clearing and nulling the static reference makes later static helper calls
                    // fail inside their catch blocks and do nothing.
                    instance.clear();
                    instance = null;
                    fullScreen = null;
                    lastSelectedCount = null;
                    totalSize = null;
                }

            }

        } catch (Exception e) {
            MyApplication.reportException(e, "AFP onStop");
            // Errors at this stage are shown through MainActivity, not through this activity's own
            // dialog.
            MainActivity.showMessage("AFP in onStop: " + e.toString());
        }
    }
}
