/*
 * Connect screen with two controls, a search image that starts a network scan through
 * hotspotManager and a QR button that prepares Wi-Fi and then opens the scanner activity. On API
 * 12 and later, the search image first plays a short scale animation and starts the scan when that
 * animation ends. Both views are kept in static fields, which are overwritten each time the view
 * is created. startQrScanner may be called from any thread; it moves itself onto the main thread
 * before it launches the scanner through MainActivity's weak reference.
 */
package com.tortetix.silferfiletransfer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import me.dm7.barcodescanner.zxing.sample.SimpleScannerActivity;

public final class QrScanFragment extends Fragment {

    /**
     * Static, set on every onCreateView, so each field refers to the views from the latest
     * inflation.
     */
    static View qrButton;
    static ImageView searchView;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // With a null parent, the root's layout_* attributes from the XML are not applied.
        final View rootView = inflater.inflate(
                R.layout.l_connect, null);

        searchView = (ImageView) rootView.findViewById(R.id.iv_search_rede);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                // animate() needs API 12. Older devices start the search at once, with no press
                // animation and without setting gpsWarningPending.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    // Only the height is shrunk, to 0.75, so the 300 ms animation back to full
                    // size is mostly a vertical bounce.
                    searchView.setScaleY(0.75f);
                    searchView.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(300)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public final void onAnimationEnd(final Animator animation) {
                                    super.onAnimationEnd(animation);
                                    // The flag is set just before scanNetworks, and only in this
                                    // animated branch.
                                    ServiceTorteTix.hotspotManager.gpsWarningPending = true;
                                    ServiceTorteTix.hotspotManager.scanNetworks();
                                }
                            });
                } else {
                    ServiceTorteTix.hotspotManager.scanNetworks();
                }
            }
        });

        qrButton = rootView.findViewById(R.id.fab_qr_reafer);
        qrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                try {
                    // With no hotspot running, Wi-Fi must be on. If it is off,
                    // TorteTix_services.enabled is cleared before switching it on. If it is already
                    // on, the notification helper is started unless it is running.
                    if (!ServiceTorteTix.hotspotManager.isHotspotEnabled()) {
                        // setWifiEnabled(true) only asks for Wi-Fi to be switched on; it does not
                        // wait for it.
                        if (!ServiceTorteTix.hotspotManager.wifiManager.isWifiEnabled()) {
                            TorteTix_services.enabled = false;
                            ServiceTorteTix.hotspotManager.wifiManager.setWifiEnabled(true);
                        } else if (ServiceTorteTix.wifiDirectManager != null
                                && !ServiceTorteTix.wifiDirectManager.discoveryActive) {
                            ServiceTorteTix.wifiDirectManager.startDiscovery();
                        }
                    }

                    // The scanner opens right away, whatever the branch above did, so Wi-Fi may
                    // still be starting while the user scans.
                    startQrScanner();
                    MyApplication.trackEvent("Features", "Qr Code", "", 0);
                } catch (final Exception ex) {
                    MyApplication.reportException(ex, "F_Connect qr reader");
                    MainActivity.showMessage("F_Connect qr reader: " + ex.toString());
                }
            }
        });

        return rootView;
    }

    public static void startQrScanner() {
        // Off the main thread, the method posts a call to itself and returns; on the main thread,
        // the re-entry passes this check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            AppUtils.runOnMainThread(new Runnable() {

                @Override
                public final void run() {
                    startQrScanner();
                }
            });
            return;
        }

        // MainActivity is used both as the intent's context and as the activity that receives the
        // result.
        final Intent intent = new Intent(MainActivity.mainActivityRef.get(), SimpleScannerActivity.class);
        // 50000 is the request code under which the scan result comes back
        MainActivity.mainActivityRef.get().startActivityForResult(intent, 50000);
    }
}
