/*
 * Shows the receiving side of a beginner-mode file transfer: a progress header, a list of received
 * files, a cancel button and a bottom ad banner. startReceive stores the socket channel and peer,
 * fills in zeroed progress text, and starts a ReceiveFileThread that writes into a prepared
 * storage root. addFile appends one list row for each received path, and endTransfer swaps the
 * progress UI for a result message and closes the channel. Each public entry point can be called
 * from any thread, because it reposts itself to the main thread first. A_beginner_mode.launchCount
 * is shared with other screens: cancel, back, onDestroy and endTransfer all set it to 0, and it
 * decides whether cancel aborts or simply finishes.
 */
package com.tortetix.silferfiletransfer;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

public class A_beginner_transfer extends android.support.v7.app.AppCompatActivity {
    /**
     * Set in onCreate and again in onRestoreInstanceState; isActivityAlive reads it, and being
     * weak it does not keep a destroyed activity reachable.
     */
    public static WeakReference<A_beginner_transfer> activityRef = null;
    public static long transferredBytes = 0;
    TextView infoText = null;
    TextView detailText = null;
    TextView nameText = null;
    ProgressBar progressBar = null;
    ImageButton cancelButton = null;
    /**
     * Set by startReceive and closed by closeChannel, both on cancel and at the end of
     * endTransfer.
     */
    SocketChannel socketChannel = null;
    /**
     * Peer from startReceive; endTransfer shows its name in infoText.
     */
    public DeviceDiscover.Peer transferInfo = null;

    public FileAdapter fileListAdapter = null;
    public RecyclerView recyclerView = null;
    private LinearLayoutManager layoutManager = null;
    /**
     * Created lazily by initImageCache from startReceive; until then cacheBitmap and
     * getCachedBitmap swallow the null access, so nothing is stored and lookups return null.
     */
    android.support.v4.util.LruCache<String, Bitmap> imageCache = null;

    com.google.android.gms.ads.AdView googleAdView = null;
    com.facebook.ads.AdView facebookAdView = null;
    AdRequest adRequest = null;
    /**
     * Counts ad clicks or opens; once it passes 2 the banner is hidden and showAds(true) stops
     * loading new ads.
     */
    int adShowCount = 0;
    // 0: not yet known, 1: plain file paths, 2: document URIs resolved to paths
    int pathMode = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	MyApplication.trackScreen("A_B_Transfer");
	AppUtils.applyLanguage(this);
	this.setContentView(R.layout.a_beginner_transfer);

	infoText = (TextView) findViewById(R.id.tv_info);
	detailText = (TextView) findViewById(R.id.tv_info1);
	nameText = (TextView) findViewById(R.id.tv_name);
	progressBar = (ProgressBar) findViewById(R.id.pgb_transfer);

	recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
	recyclerView.setHasFixedSize(false);
	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);

	ArrayList<FileEntry> myDataset = new ArrayList<>();
	fileListAdapter = new FileAdapter(myDataset);
	fileListAdapter.setSelectable(false);
	recyclerView.setAdapter(fileListAdapter);

	Drawable drawable = android.support.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.ic_close_mycolor_24dp, getTheme());
	// Wrapping and mutating gives this button its own drawable state, so the white tint does not
	// change other users of the same vector.
	drawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(drawable).mutate();
	android.support.v4.graphics.drawable.DrawableCompat.setTint(drawable, Color.WHITE);
	cancelButton = (ImageButton) findViewById(R.id.ib_cancel);
	cancelButton.setImageDrawable(drawable);
	cancelButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View view) {
		// A non-zero launchCount means the transfer is still running: reset the count, drop the
		// connection and reset Wi-Fi without leaving. After endTransfer sets the count to 0 and
		// shows a back arrow, the same button finishes the activity.
		if (A_beginner_mode.launchCount != 0) {
		    A_beginner_mode.launchCount = 0;
		    closeChannel();
		    ServiceTorteTix.hotspotManager.resetWifiState(false);
		}
		else {
		    A_beginner_transfer.this.finish();
		}
	    }
	});

	// Mode 0 lets prepareAds pick the ad network and fall back to the other one on failure.
	prepareAds(0);

	activityRef = new WeakReference<>(this);
    }

    @Override
    public void onBackPressed() {
	try {
	    // The confirmation applies only when no fragment is on the back stack; otherwise back pops
	    // the fragment as usual.
	    if (this.getSupportFragmentManager().getBackStackEntryCount() == 0) {
		// A launchCount of 3 asks for confirmation before leaving; any other value leaves
		// directly.
		if (A_beginner_mode.launchCount == 3) {
		    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		    LayoutInflater inflater = getLayoutInflater();
		    final View dialogLayout = inflater.inflate(R.layout.alert_dialog_confirm, null);

		    ((TextView) dialogLayout.findViewById(R.id.tv_msg)).setText(R.string.m73);
		    final Button buttonOK = (Button) dialogLayout.findViewById(R.id.btt_ok);
		    final Button buttonNO = (Button) dialogLayout.findViewById(R.id.btt_no);
		    buttonOK.setText(R.string.Continue);

		    builder.setView(dialogLayout);
		    final android.support.v7.app.AlertDialog dialog = builder.create();
		    buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    dialog.dismiss();
			    // The count must be cleared before re-calling onBackPressed, so the second call
			    // takes the super path instead of showing the dialog again.
			    A_beginner_mode.launchCount = 0;
			    A_beginner_transfer.this.onBackPressed();
			    ServiceTorteTix.hotspotManager.resetWifiState(false);
			}
		    });
		    buttonNO.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    dialog.dismiss();
			}
		    });
		    dialog.show();
		}
		else {
		    super.onBackPressed();
		}
	    }
	    else {
		super.onBackPressed();
	    }
	}
	catch (Exception e) {
	    MyApplication.reportException(e, "ABT onBackPressed");
	}
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	try {
	    super.onRestoreInstanceState(savedInstanceState);
	    activityRef = new WeakReference<>(this);
	}
	catch (Exception ignore) {
	}
    }

    @Override
    protected void onDestroy() {
	try {
	    super.onDestroy();
	    // Leaves launchCount at 0 whenever the screen is destroyed, the same value that cancel and
	    // endTransfer leave.
	    A_beginner_mode.launchCount = 0;
	}
	catch (Exception e) {
	    MyApplication.reportException(e, "ABM onDestroy");
	}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	// Any menu item, including Up, goes through the same confirmation as the back key.
	this.onBackPressed();
	return true;
    }

    @Override
    protected void onResume() {
	try {
	    super.onResume();
	    MyApplication.instance.setForegroundActivity(this);
	}
	catch (Exception e) {
	    MyApplication.reportException(e, "beginner_mode onResume");
	}
    }

    @Override
    protected void onPause() {
	try {
	    super.onPause();
	    MyApplication.instance.startIdleTimer();
	}
	catch (Exception ignore) {
	}
    }

    /**
     * True only while activityRef is set and its activity has not been collected.
     */
    static boolean isActivityAlive() {
	boolean returnValue = false;
	try {
	    if (activityRef != null  &&  activityRef.get() != null) {
		returnValue = true;
	    }
	}
	catch (Exception e) {
	    e.printStackTrace();
	    MyApplication.reportException(e, "ABT F_weak_not_null");
	}
	return returnValue;
    }

    public final void cacheBitmap(String path, Bitmap bitmap) {
	try {
	    // Keeps the first bitmap stored for a path; later puts for the same key are ignored.
	    if (getCachedBitmap(path) == null) {
		imageCache.put(path, bitmap);
	    }
	}
	catch (Exception ignore) {
	}
    }

    public final Bitmap getCachedBitmap(String path) {
	Bitmap returnValue = null;

	try {
	    returnValue = imageCache.get(path);
	}
	catch (Exception ignore) {
	}

	return returnValue;
    }

    final void initImageCache() {
	try {
	    if (imageCache == null) {
		// Heap limit in KB, with one eighth used for the cache. sizeOf also reports KB, so the
		// units match. Example: a 256 MB heap is 262144 KB, giving a 32768 KB cache.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 8;

		imageCache = new android.support.v4.util.LruCache<String, Bitmap>(cacheSize) {
		    @Override
		    protected int sizeOf(String key, Bitmap value) {
			return bitmapSize(value);
		    }

		    @SuppressLint("NewApi")
		    private int bitmapSize(Bitmap bitmap) {
			int returnValue = 0;

			try {
			    // Measures the bitmap by the best API available: allocation size from KitKat, byte
			    // count from Honeycomb MR1, otherwise rowBytes times height. Example: a 1000x1000
			    // ARGB_8888 bitmap is 4,000,000 bytes, or 3906 KB. An exception counts as 0.
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				returnValue = bitmap.getAllocationByteCount() / 1024;
			    }
			    else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				    returnValue = bitmap.getByteCount() / 1024;
				}
				else {
				    // Pre HC-MR1
				    returnValue = (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
				}
			    }
			}
			catch (Exception e) {
			    MyApplication.reportException(e, "ABM LruCache");
			}

			return returnValue;
		    }
		};
	    }
	}
	catch (Exception e) {
	    MyApplication.reportException(e, "ABM F_initialize_cache_image");
	}
    }

    public final void startReceive(final SocketChannel channel, final DeviceDiscover.Peer peer, final int numFiles, final long fileSize, final String fid) {
	try {
	    // Off the main thread, the same call is reposted and this one returns, so the UI setup
	    // runs once and only on the main thread.
	    if (Looper.myLooper() != Looper.getMainLooper()) {
		AppUtils.runOnMainThread(new Runnable() {
		    @Override
		    public void run() {
			A_beginner_transfer.this.startReceive(channel, peer, numFiles, fileSize, fid);
		    }
		});
		return;
	    }

	    initImageCache();
	    this.socketChannel = channel;
	    this.transferInfo = peer;

	    // Initial header: percent, bytes done over total size, files done over file count, all
	    // starting at zero.
	    infoText.setText("0%"
		    + "     " + AppUtils.formatFileSize(0)
		    + "/"
		    + AppUtils.formatFileSize(fileSize)
		    + "     " + 0
		    + "/"
		    + numFiles);

	    // Elapsed time and transfer speed both start at zero.
	    detailText.setText("00:00:00     " + AppUtils.formatFileSize(0) + "/s");

	    // Returns the root folder for received files, or null when it cannot be prepared.
	    String rootPath = AppUtils.prepareBeginnerStorage(null);

	    if (rootPath != null) {
		// start the thread to receive the files
		SocketTransfer.ReceiveFileThread rft = new SocketTransfer.ReceiveFileThread("t" + fid + "<s-1><" + rootPath + ">");
		rft.start();
	    }
	    else {
		// Without storage the transfer ends at once as failed, which also resets the UI and closes
		// the channel.
		Toast.makeText(this, R.string.m12, Toast.LENGTH_LONG).show();
		endTransfer(false);
	    }
	}
	catch (Exception e) {
	    MyApplication.reportException(e, "ABM F_start_receive_transfer");
	}
    }

    public final void endTransfer(final boolean ok) {
	try {
	    if (Looper.myLooper() != Looper.getMainLooper()) {
		AppUtils.runOnMainThread(new Runnable() {
		    @Override
		    public void run() {
			A_beginner_transfer.this.endTransfer(ok);
		    }
		});
	    }
	    else {
		// Clearing the count makes cancel finish the activity and stops back from asking for
		// confirmation.
		A_beginner_mode.launchCount = 0;
		infoText.setText(transferInfo.name);

		// Hides the progress bar and re-centres infoText with an 8 dp top margin, with detailText
		// placed under it.
		progressBar.setVisibility(View.GONE);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
		params.setMargins(0, MainActivity.dpToPixel(8), 0, 0);
		infoText.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
		params.addRule(RelativeLayout.BELOW, R.id.tv_info);
		detailText.setLayoutParams(params);

		// The back-arrow icon matches the button's new behaviour of finishing the activity.
		Drawable arrowDrawable = android.support.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.ic_arrow_back_white_24dp, getTheme());
		cancelButton.setImageDrawable(arrowDrawable);

		// Called with true here but with false on cancel; the channel is closed only after the
		// result message is set.
		ServiceTorteTix.hotspotManager.resetWifiState(true);
		if (ok) {
		    detailText.setText(R.string.mm26);
		}
		else {
		    detailText.setText(R.string.mm27);
		}

		closeChannel();
	    }
	}
	catch (Exception e) {
	    MyApplication.reportException(e, "ABM F_end_transfer");
	}
    }

    public final void addFile(final String path, final boolean p_ok, final boolean recursive) {
	try {
	    if (Looper.myLooper() != Looper.getMainLooper()) {
		AppUtils.runOnMainThread(new Runnable() {
		    @Override
		    public void run() {
			A_beginner_transfer.this.addFile(path, p_ok, recursive);
		    }
		});
	    }
	    else {
		FileEntry item = new FileEntry();
		item.receivedPath = path;
		String realPath = path;

		// The first path fixes the mode. An existing file gives mode 1. A document URI that
		// resolves to a volume path gives mode 2. Anything else skips the file and leaves the mode
		// at 0, so the next call tries again.
		if (pathMode == 0) {
		    if (new File(path).exists()) {
			pathMode = 1;
		    }
		    else {
			android.support.v4.provider.DocumentFile root = SafUtils.fromUriString(path);
			if (root != null  &&  root.exists()) {
			    String volName = SafUtils.resolveVolumePath(root.getUri().getLastPathSegment());
			    if (volName == null) {
				return;
			    }
			    else {
				realPath = volName;
				pathMode = 2;
			    }
			}
			else {
			    return;
			}
		    }
		}
		else if (pathMode == 2) {
		    android.support.v4.provider.DocumentFile root = SafUtils.fromUriString(realPath);
		    if (root != null) {
			String volName = SafUtils.resolveVolumePath(root.getUri().getLastPathSegment());
			if (volName == null) {
			    return;
			}
			else {
			    realPath = volName;
			}
		    }
		    else {
			return;
		    }
		}

		if (realPath == null) {
		    return;
		}

		File file = new File(realPath);
		// The icon chosen for the path also decides how the row's name is filled in.
		int resource = FileBrowserFragment.iconForPath(realPath);
		item.iconRes = resource;
		item.info = AppUtils.formatFileSize(file.length());
		item.path = realPath;

		if (resource == R.drawable.file_audio) {
		    TransferItem audioItem = AudioFragment.findAudioByPath(realPath);
		    // An audio file missing from the audio list is handed to the media scanner instead of
		    // being added now. The scan callback calls addFile again with recursive false, so each
		    // file is scanned at most once and falls back to its file name.
		    if (audioItem == null  &&  recursive) {
			try {
			    MediaScannerConnection.scanFile(MyApplication.instance, new String[]{realPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
				@Override
				public void onScanCompleted(String path2, Uri uri) {
				    A_beginner_transfer.this.addFile(path2, false, false);
				}
			    });
			    return;
			}
			catch (Exception ignore) {
			    return;
			}
		    }

		    if (audioItem != null) {
			item.name = audioItem.title;
			item.info = audioItem.type;
		    }
		    else {
			item.name = file.getName();
		    }
		}
		else if (resource == R.drawable.file_apk) {
		    // APK rows show the app label, and p_ok sets their checked flag.
		    item.name = ApkFragment.getAppLabel(realPath);
		    item.checked = p_ok;
		}
		else {
		    item.name = file.getName();
		}

		fileListAdapter.items.add(item);
		// Only the new last position is notified, so existing rows are not rebound.
		fileListAdapter.notifyItemInserted(fileListAdapter.items.size() - 1);

		// The scroll runs 500 ms later and reads the list size at that moment, so it reaches
		// whatever row is last by then.
		AppUtils.runOnMainThreadDelayed(new Runnable() {
		    @Override
		    public void run() {
			try {
			    recyclerView.smoothScrollToPosition(fileListAdapter.items.size() - 1);
			}
			catch (Exception ignore) {
			}
		    }
		}, 500);
	    }
	}
	catch (Exception e) {
	    MyApplication.reportException(e, "ABM F_add_file");
	}
    }

    final void closeChannel() {
	try {
	    if (socketChannel != null) {
		// Closing an already closed SocketChannel has no effect, so cancel followed by endTransfer
		// is fine; other errors are ignored.
		socketChannel.close();
	    }
	}
	catch (Exception e) {
	}
    }

    public final void prepareAds(final int mode) {
	try {
	    if (Looper.myLooper() != Looper.getMainLooper()) {
		AppUtils.runOnMainThread(new Runnable() {
		    @Override
		    public void run() {
			A_beginner_transfer.this.prepareAds(mode);
		    }
		});
	    }
	    else {
		// Removes any earlier banner with the shared adView id, so a fallback call never stacks
		// two banners.
		if (findViewById(R.id.rl_root).findViewById(R.id.adView) != null) {
		    ((RelativeLayout) findViewById(R.id.rl_root)).removeView(findViewById(R.id.rl_root).findViewById(R.id.adView));
		}

		// The remote config flag picks Facebook. Without remote config, the resource flag is used
		// only when Play services are unavailable. Otherwise Google is used.
		boolean useFacebook = false;
		if (ServiceTorteTix.remoteConfig != null) {
		    useFacebook = ServiceTorteTix.remoteConfig.getBoolean("ads_ABTransfer_fb", "configns:firebase");
		}
		else {
		    if (!ServiceTorteTix.playServicesAvailable) {
			useFacebook  =  getResources().getBoolean(R.bool.ads_ABTransfer_fb);
		    }
		}

		// Mode 1 forces Facebook and mode 2 forces Google; the fallback calls use these modes.
		if (mode == 1) {
		    useFacebook = true;
		}
		else if (mode == 2) {
		    useFacebook = false;
		}

		// Clearing both references lets showAds load only the banner built in this call.
		facebookAdView = null;
		googleAdView = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1  &&  useFacebook) {
		    // With Facebook ads disabled, this returns with no banner and without scheduling
		    // showAds.
		    if (!AppUtils.isAdsFacebookEnabled()) {
			return;
		    }

		    facebookAdView = new com.facebook.ads.AdView(this, "YOUR_FACEBOOK_PLACEMENT_ID", com.facebook.ads.AdSize.BANNER_HEIGHT_50);

		    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		    params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
		    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		    facebookAdView.setLayoutParams(params);

		    facebookAdView.setId(R.id.adView);

		    ((RelativeLayout) findViewById(R.id.rl_root)).addView(facebookAdView);

		    // Stays hidden until onAdLoaded shows it.
		    facebookAdView.setVisibility(View.GONE);

		    facebookAdView.setAdListener(new com.facebook.ads.AdListener() {
			@Override
			public void onAdLoaded(com.facebook.ads.Ad loadedAd) {
			    try {
				facebookAdView.setVisibility(View.VISIBLE);
			    }
			    catch (Exception ignore) {
			    }
			}

			@Override
			public void onError(com.facebook.ads.Ad failedAd, com.facebook.ads.AdError ad) {
			    try {
				if (facebookAdView != null) {
				    facebookAdView.setVisibility(View.GONE);
				}
				facebookAdView.destroy();
				// In automatic mode, any error code other than 1000 falls back to Google through
				// prepareAds(2). Forced modes never fall back, so the two networks cannot bounce
				// back and forth.
				if (ad.getErrorCode() != 1000  &&  mode == 0) {
				    prepareAds(2);
				}
			    }
			    catch (Exception ignore) {
			    }
			}

			@Override
			public void onAdClicked(com.facebook.ads.Ad ad) {
			    MyApplication.trackEvent("Facebook", "AB Transfer", ad.getPlacementId(), -1);
			    // The third click hides and destroys the banner.
			    ++adShowCount;

			    if (adShowCount > 2) {
				facebookAdView.setVisibility(View.GONE);
				facebookAdView.destroy();
			    }
			}
		    });
		}
		else {
		    // Create an ad request.
		    adRequest = new AdRequest.Builder().build();
		    googleAdView = new com.google.android.gms.ads.AdView(this);
		    googleAdView.setId(R.id.adView);
		    googleAdView.setVisibility(View.GONE);
		    // A smart banner sizes itself to the screen width.
		    googleAdView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
		    googleAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		    params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
		    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		    googleAdView.setLayoutParams(params);

		    ((RelativeLayout) findViewById(R.id.rl_root)).addView(googleAdView);
		    googleAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
			    @Override
			    public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				try {
				    googleAdView.setVisibility(View.GONE);
				    if (mode == 0) {
					// Example: in mode 0, Google fails with a non-network error, so prepareAds(1)
					// tries Facebook. If that fails too, its mode is 1 and the chain stops.
					if (errorCode != AdRequest.ERROR_CODE_NETWORK_ERROR) {
					    prepareAds(1);
					}
				    }
				}
				catch (Exception e) {
				}
			    }

			    @Override
			    public void onAdLoaded() {
				super.onAdLoaded();
				try {
				    googleAdView.setVisibility(View.VISIBLE);
				}
				catch (Exception e) {
				}
			    }

			    @Override
			    public void onAdOpened() {
				super.onAdOpened();
				try {
				    MyApplication.trackEvent("Google", "Browser", googleAdView.getAdUnitId(), -1);
				    ++adShowCount;
				    // The third open pauses and hides the banner.
				    if (adShowCount > 2) {
					googleAdView.pause();
					googleAdView.setVisibility(View.GONE);
				    }
				}
				catch (Exception e) {
				}
			    }
			});
		}

		// The chosen banner loads 400 ms later through showAds(true).
		AppUtils.runOnMainThreadDelayed(new Runnable() {
		    @Override
		    public void run() {
			showAds(true);
		    }
		}, 400);
	    }
	}
	catch (Exception e) {
	    MyApplication.reportException(e, "AB Transfer F_prepare_ads");
	}
    }

    public final void showAds(final boolean ok) {
	try {
	    if (Looper.myLooper() != Looper.getMainLooper()) {
		AppUtils.runOnMainThread(new Runnable() {
		    @Override
		    public void run() {
			A_beginner_transfer.this.showAds(ok);
		    }
		});
	    }
	    else {
		if (ok) {
		    // No ad is loaded when screenSize.y is under 500 or after more than two clicks.
		    if (MyApplication.screenSize.y < 500  ||  adShowCount > 2) {
			return;
		    }

		    // The remote flag ads_abt gates loading; without remote config, the resource flag of
		    // the same name does.
		    if (ServiceTorteTix.remoteConfig != null) {
			if ((MyApplication.screenSize.y < 500) ||  !ServiceTorteTix.remoteConfig.getBoolean("ads_abt", "configns:firebase")) {
			    return;
			}
		    }
		    else {
			if (!getResources().getBoolean(R.bool.ads_abt)) {
			    return;
			}
		    }

		    // After prepareAds at most one of the two views is non-null, so only that one loads.
		    if (facebookAdView != null) {
			facebookAdView.loadAd();
		    }
		    else {
			if (googleAdView != null) {
			    googleAdView.loadAd(adRequest);
			}
		    }
		}
		else {
		    // With ok false the current banner is hidden, and a Google banner is also paused.
		    if (facebookAdView != null) {
			facebookAdView.setVisibility(View.GONE);
		    }
		    else {
			if (googleAdView != null) {
			    googleAdView.pause();
			    googleAdView.setVisibility(View.GONE);
			}
		    }
		}
	    }
	}
	catch (Exception e) {
	    MyApplication.reportException(e, "AB Transfer F_showAds");
	}
    }
}
