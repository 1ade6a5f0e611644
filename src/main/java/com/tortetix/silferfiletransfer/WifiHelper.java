/*
 * Lets the device either host a hotspot or scan for and join a peer's network, and passes the
 * resulting addresses to the transfer client and to a QR code that other devices scan. The
 * constructor records the Wi-Fi and hotspot states it finds in TorteTix_services, then registers
 * WifiEventReceiver instances for Wi-Fi, scan, supplicant, hotspot and connectivity broadcasts.
 * Request methods such as startScan, addAndEnableNetwork and startHotspotWithConfig set shared
 * flags (scanRetryPending, connectPending, hotspotStartPending) before handing off to the system,
 * and the receiver reads those flags to finish each step when the matching broadcast arrives.
 * Hotspot control uses WifiManager methods found by reflection, and resetWifiState later restores
 * the recorded states. Waits and animations run on plain threads and post view changes to the main
 * thread.
 */
package com.tortetix.silferfiletransfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

/**
 * Several threads and callbacks reach the helper through the static ServiceTorteTix.hotspotManager
 * rather than through this, so the class works as intended only while that field refers to the
 * same single instance.
 */
public final class WifiHelper {
    /**
     * These three flags track which receivers are registered, so that setScanNotification and
     * startScan do not register the scan receiver twice.
     */
    public boolean scanReceiverRegistered = false;
    public boolean connectReceiverRegistered = false;
    public boolean connectionChangeReceiverRegistered = false;
    /**
     * Set when the supplicant reports COMPLETED or when connectToNetwork finds the device already
     * on the requested network; on DISCONNECTED it decides whether ClientSession.onDisconnected is
     * called, and it is then cleared.
     */
    public boolean connectedToTortetix = false;
    /**
     * The receiver drops the first supplicant-state broadcast it gets and clears this flag, so
     * only later state changes trigger QR updates and peer connections.
     */
    public boolean skipInitialSupplicantState = true;
    public String targetSsid = "";
    public WifiManager wifiManager;
    public Context context;
    public WifiEventReceiver scanReceiver;
    public WifiEventReceiver supplicantReceiver;
    public WifiEventReceiver connectionReceiver;
    public WifiEventReceiver apStateReceiver;
    /**
     * The lock is reference counted, so every setWifiLock(true) needs a matching
     * setWifiLock(false) before the radio is actually released.
     */
    public WifiManager.WifiLock wifiLock;
    ConnectivityManager connectivityManager;
    /**
     * Set only when a hotspot start with a freshly built configuration has been accepted; the
     * receiver's hotspot-ready branch clears it and moves FileTransferServer.state to 1.
     */
    boolean hotspotStartPending = false;
    /** Set when a failed start has been tried again, so that a second failure ends it. */
    boolean hotspotRetried = false;
    /**
     * When set, the hotspot-stopped broadcast runs the full stop handling even if
     * FileTransferServer.state is no longer 1.
     */
    boolean hotspotStopPending = false;
    /**
     * Set whenever Wi-Fi is being switched on or toggled for a scan; the Wi-Fi-enabled and
     * supplicant-connected broadcasts then start the scan again, and an empty result list triggers
     * one more scan instead of a failure message.
     */
    boolean scanRetryPending = false;
    /**
     * Set after a connection request has been handed to the system; the COMPLETED broadcast uses
     * it to connect to the peer, and an authentication error clears it and reports the failure.
     */
    boolean connectPending = false;
    /**
     * True means no search animation loop is running; runSearchAnimation only starts a loop when
     * it finds this true, and setting it true ends a running loop.
     */
    boolean searchAnimationStopped = true;
    /**
     * False while the hotspot start animation thread runs; setting it true from any success or
     * failure path ends that loop.
     */
    boolean hotspotReady = true;
    /**
     * Id of the network added by addAndEnableNetwork, or -1 when none; it is removed before
     * another is added, before a hotspot start and on reset, so at most one such network stays
     * configured.
     */
    int networkId = -1;
    /**
     * Polled by the watchdog thread in startScan; set by the scan-results and SCANNING broadcasts.
     */
    boolean scanResultsReceived = false;
    /**
     * Lets the location-off warning show once; startScan sets it again when the system refuses a
     * scan.
     */
    boolean gpsWarningPending = true;
    /**
     * Hotspot password last generated by startHotspot in advanced security mode; it stays empty
     * otherwise, so the QR code then carries no password.
     */
    String password = "";
    /**
     * Counts watchdog Wi-Fi toggles for the current scan request; scanNetworks resets it, and the
     * watchdog toggles only while it is still 0.
     */
    int scanRetryCount = 0;
    int animationCounter = 0;
    /**
     * Set when a scan or connection starts and cleared by scan results, ASSOCIATING, SCANNING or
     * the delayed check in addAndEnableNetwork.
     */
    boolean scanInProgress;

    public WifiHelper(Context context) {
        try {
            this.context = context;
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            context.registerReceiver(new WifiEventReceiver(), new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            // The Wi-Fi and hotspot states are captured before anything here changes them, so that
            // resetWifiState can later restore exactly these values.
            TorteTix_services.started = wifiManager.isWifiEnabled();
            TorteTix_services.stopping = isHotspotEnabled();
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            scanReceiver = new WifiEventReceiver();
            supplicantReceiver = new WifiEventReceiver();
            connectionReceiver = new WifiEventReceiver();
            apStateReceiver = new WifiEventReceiver();
            // A high-performance Wi-Fi lock keeps throughput up during transfers; setWifiLock
            // takes and releases it together with the CPU wake lock.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "TorteTix File Transfer HIGH_WIFI");
            wifiLock.setReferenceCounted(true);
            registerConnectNotification();
            registerConnectionStateNotification();
            context.registerReceiver(apStateReceiver, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));
            // The hotspot configuration found at construction is kept so that
            // applyHotspotConfiguration and resetWifiState can write it back after this class has
            // replaced it with its own.
            TorteTix_services.hotspotConfig = getHotspotConfiguration();
            // With both radios off, Wi-Fi is switched on, and enabled = false marks the state as
            // changed so that resetWifiState will undo it.
            if (!isHotspotEnabled() && !wifiManager.isWifiEnabled()) {
                TorteTix_services.enabled = false;
                wifiManager.setWifiEnabled(true);
            }

            // wait until the QR image view exists, then draw the first code
            new Thread(new Runnable() {
                public final void run() {
                    try {
                        Thread.sleep(1000);
                        while (HotspotFragment.qrImage == null) Thread.sleep(1000);
                        // The value -1 matches none of the events that updateQrCode waits on, so
                        // the first code is drawn straight away.
                        updateQrCode(-1);
                    } catch (Exception e) {
                    }
                }
            }).start();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Removing the internet capability makes the request match Wi-Fi networks that
                // have no internet, such as a peer's hotspot.
                NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
                ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public final void onAvailable(Network network) {
                        super.onAvailable(network);
                        try {
                            // When mobile data is also up, the whole process is bound to the Wi-Fi
                            // network, so sockets to the peer go over Wi-Fi instead of the default
                            // route through mobile data.
                            if (ServiceTorteTix.hotspotManager.isMobileDataConnected())
                                connectivityManager.bindProcessToNetwork(network);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public final void onLost(Network network) {
                        super.onLost(network);
                        try {
                            // Passing null clears the binding, so traffic follows the default
                            // network again once the Wi-Fi is gone.
                            connectivityManager.bindProcessToNetwork(null);
                        } catch (Exception e) {
                        }
                    }
                };

                connectivityManager.registerNetworkCallback(request, networkCallback);
            }
            // This receiver handles CONNECTIVITY_ACTION, which only updates ads in the main
            // activity.
            context.registerReceiver(new WifiEventReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception e) {
            // Any exception is reported and swallowed, so fields assigned after the failing step
            // stay null and later calls that use them fail inside their own catch blocks.
            MyApplication.reportException(e, "Wifi");
        }
    }

    /**
     * Returns true when the active network is connected, false when there is none or it is not
     * connected; an exception is reported and also counts as online.
     */
    public final boolean isOnline() {
        try {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            MyApplication.reportException(e, "wifi isOnline");
        }
        return true;
    }

    /**
     * Registers or unregisters scanReceiver for scan results; unregistering also ends any running
     * search animation. Returns false when the call throws, for example when unregistering a
     * receiver that is not registered.
     */
    final boolean setScanNotification(boolean enable) {
        try {
            if (enable) {
                context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                scanReceiverRegistered = true;
            } else {
                context.unregisterReceiver(scanReceiver);
                scanReceiverRegistered = false;
                searchAnimationStopped = true;
            }
        } catch (Exception e) {
            MyApplication.reportException(e, "RegisterNotificationScan");
            return false;
        }
        return true;
    }

    /**
     * Returns the DHCP server of the current Wi-Fi as a dotted string, the address used to reach
     * the peer when joined to its network, or an empty string when there is no DHCP info.
     */
    final String getServerAddress() {
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo != null)
            return formatIpAddress(dhcpInfo.serverAddress);
        else return "";
    }

    /**
     * Called once from the constructor; returns false and reports when registration throws.
     */
    private boolean registerConnectNotification() {
        try {
            context.registerReceiver(supplicantReceiver, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
            connectReceiverRegistered = true;
        } catch (Exception e) {
            MyApplication.reportException(e, "RegisterNotificationConnect");
            return false;
        }
        return true;
    }

    /**
     * The supplicant connection broadcast is what lets a pending scan restart once the supplicant
     * reconnects.
     */
    private boolean registerConnectionStateNotification() {
        try {
            context.registerReceiver(connectionReceiver, new IntentFilter(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION));
            connectionChangeReceiverRegistered = true;
        } catch (Exception e) {
            MyApplication.reportException(e, "RegisterNotification_connection_state_change");
            return false;
        }
        return true;
    }

    /**
     * Takes or releases the Wi-Fi lock and the CPU wake lock together. A null argument fails on
     * unboxing, and that exception, like a release without a matching acquire, is swallowed.
     */
    final void setWifiLock(Boolean lock) {
        try {
            if (lock) {
                wifiLock.acquire();
                ServiceTorteTix.cpuWakeLock.acquire();
            } else {
                wifiLock.release();
                ServiceTorteTix.cpuWakeLock.release();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Entry point for a user-requested search. It re-posts itself to the main thread because it
     * may show dialogs; while the hotspot server is in state 1 it asks for confirmation (a second
     * time if transfers are running) before stopping the server and scanning.
     */
    final void scanNetworks() {
        try {

            if (Looper.myLooper() != Looper.getMainLooper()) {
                AppUtils.runOnMainThread(new Runnable() {
                    public void run() {
                        scanNetworks();
                    }
                });
            } else {
                // Marks the Wi-Fi state as changed so that resetWifiState restores it later.
                TorteTix_services.enabled = false;

                // State 1 is the value the hotspot-ready broadcast sets, so this branch means this
                // device is currently hosting.
                if (FileTransferServer.state == 1 && A_beginner_mode.launchCount != 2) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mainActivityRef.get());
                    View view = MainActivity.mainActivityRef.get().getLayoutInflater().inflate(R.layout.alert_dialog_confirm, null);
                    ((TextView) view.findViewById(R.id.tv_msg)).setText(R.string.mm16);
                    Button btt_ok = (Button) view.findViewById(R.id.btt_ok);
                    Button btt_no = (Button) view.findViewById(R.id.btt_no);
                    btt_ok.setText(R.string.Continue);
                    builder.setView(view);
                    final AlertDialog dialog = builder.create();
                    btt_ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            if (SocketTransfer.activeTransfers != null && SocketTransfer.activeTransfers.size() > 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mainActivityRef.get());
                                View view = MainActivity.mainActivityRef.get().getLayoutInflater().inflate(R.layout.alert_dialog_confirm, null);
                                ((TextView) view.findViewById(R.id.tv_msg)).setText(R.string.m73);
                                Button btt_ok = (Button) view.findViewById(R.id.btt_ok);
                                Button btt_no = (Button) view.findViewById(R.id.btt_no);
                                btt_ok.setText(R.string.Continue);
                                builder.setView(view);
                                final AlertDialog confirmDialog = builder.create();
                                btt_ok.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        confirmDialog.dismiss();
                                        FileTransferServer.stop();
                                        startScan();

                                    }
                                });
                                btt_no.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        confirmDialog.dismiss();
                                    }
                                });
                                confirmDialog.show();
                            } else {
                                FileTransferServer.stop();
                                startScan();
                            }
                        }
                    });
                    btt_no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    // With the saved configuration passed in, setHotspotEnabled uses it as it is
                    // and ignores the name and password arguments.
                    if (isHotspotEnabled())
                        setHotspotEnabled(false, "TorteTix Hotpost", "00000000", TorteTix_services.hotspotConfig);

                    // Resetting the counter allows the watchdog in startScan one Wi-Fi toggle for
                    // this new request.
                    scanRetryCount = 0;
                    startScan();
                }
            }
        } catch (Exception e) {
            MyApplication.reportException(e, "Wifi scan");
            MainActivity.showMessage("scan: " + e.toString());
        }
    }

    /**
     * Starts a scan in one of three ways: switch Wi-Fi on and let the enabled broadcast call back
     * here, toggle Wi-Fi when the system refuses the scan, or scan now and start a watchdog.
     * Results always arrive through scanReceiver, so it is registered in every path.
     */
    public final void startScan() {
        try {
            if (!wifiManager.isWifiEnabled()) {
                // scanRetryPending makes the receiver's Wi-Fi-enabled branch call startScan again
                // once the radio is up.
                scanRetryPending = true;
                wifiManager.setWifiEnabled(true);

                if (!scanReceiverRegistered) setScanNotification(true);
            } else {
                if (!scanReceiverRegistered) setScanNotification(true);
                scanResultsReceived = false;

                if (!wifiManager.startScan()) {
                    // scan refused: toggle WiFi and scan again once it is back on
                    gpsWarningPending = true;
                    scanRetryPending = true;
                    wifiManager.setWifiEnabled(false);

                    wifiManager.setWifiEnabled(true);
                } else {
                    // The search animation is skipped when A_beginner_mode.launchCount is 2.
                    if (A_beginner_mode.launchCount != 2)
                        new Thread(new Runnable() {
                            public void run() {
                                runSearchAnimation();
                            }
                        }).start();

                    scanInProgress = true;
                    // if no results arrive within 7.5 s, toggle WiFi once to force a new scan
                    new Thread(new Runnable() {
                        public void run() {

                            try {
                                for (int i = 0; i < 15; i++) {
                                    Thread.sleep(500);
                                    if (scanResultsReceived) return;
                                }

                                // Toggles only when nothing arrived, no transfer is running and
                                // this request has not toggled yet. For example, a second silent
                                // 7.5 s period after a toggle does not toggle again, because
                                // scanRetryCount is already 1. A null transfer list throws here
                                // and the exception is swallowed.
                                if (!scanResultsReceived && SocketTransfer.activeTransfers.size() == 0 && scanRetryCount <= 0) {
                                    scanRetryCount++;
                                    scanRetryPending = true;
                                    wifiManager.setWifiEnabled(false);
                                    wifiManager.setWifiEnabled(true);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }).start();

                }

            }
        } catch (Exception e) {
            MyApplication.reportException(e, "Wifi start_scan");
        }
    }

    /**
     * Joins a peer network, or connects straight to the peer when already on it. The current SSID
     * is compared with quotes added when getSSID returns a quoted name, so a request for Net A
     * matches the reported value "Net A". A different current network, or running transfers, leads
     * to a confirmation dialog first. It returns true on every path.
     */
    final boolean connectToNetwork(final String SSID, final String password, final String capabilities) {
        try {
            // An SSID shorter than seven characters throws here; the exception is reported and no
            // connection is attempted.
            targetSsid = SSID.substring(7);
            NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // When A_beginner_mode.launchCount is 2, the current network is not checked and the
            // network is always added and enabled.
            if (A_beginner_mode.launchCount != 2 && info.isConnected()) {
                WifiInfo w = wifiManager.getConnectionInfo();
                String testSsid;
                if (w.getSSID().startsWith("\"")) testSsid = "\"" + SSID + "\"";
                else testSsid = SSID;

                if (w.getSSID().equals(testSsid)) {
                    connectedToTortetix = true;
                    // Already on the requested network, so the peer is reached at the DHCP server
                    // address without reconnecting.
                    MainActivity.clientConnector.connectPeer(formatIpAddress(wifiManager.getDhcpInfo().serverAddress));
                    return true;
                } else if (SocketTransfer.activeTransfers != null && SocketTransfer.activeTransfers.size() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mainActivityRef.get());
                    View view = MainActivity.mainActivityRef.get().getLayoutInflater().inflate(R.layout.alert_dialog_confirm, null);
                    ((TextView) view.findViewById(R.id.tv_msg)).setText(R.string.m73);
                    Button btt_ok = (Button) view.findViewById(R.id.btt_ok);
                    Button btt_no = (Button) view.findViewById(R.id.btt_no);
                    btt_ok.setText(R.string.Continue);
                    builder.setView(view);
                    final AlertDialog dialog = builder.create();
                    btt_ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            addAndEnableNetwork(SSID, password, capabilities);
                        }
                    });
                    btt_no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    return true;
                } else {
                    // Message mm15 shows both the current and the requested SSID before leaving
                    // the current network.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mainActivityRef.get());
                    View view = MainActivity.mainActivityRef.get().getLayoutInflater().inflate(R.layout.alert_dialog_confirm, null);
                    ((TextView) view.findViewById(R.id.tv_msg)).setText(String.format(AppUtils.getResourceString(R.string.mm15), w.getSSID(), testSsid));
                    Button btt_ok = (Button) view.findViewById(R.id.btt_ok);
                    Button btt_no = (Button) view.findViewById(R.id.btt_no);
                    btt_ok.setText(R.string.Continue);
                    builder.setView(view);
                    final AlertDialog dialog = builder.create();
                    btt_ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            addAndEnableNetwork(SSID, password, capabilities);
                        }
                    });
                    btt_no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    return true;
                }
            } else addAndEnableNetwork(SSID, password, capabilities);

        } catch (Exception e) {
            MyApplication.reportException(e, "Wifi connect");
        }
        return true;
    }

    /**
     * Adds a WPA network with the given name and password, enables it exclusively and reconnects;
     * the supplicant broadcasts then finish the connection. Returns false and shows message m12
     * when adding or enabling fails.
     */
    final boolean addAndEnableNetwork(String SSID, String password, String capabilities) {
        // Removing the previously added network keeps at most one network added by this helper.
        if (networkId != -1) wifiManager.removeNetwork(networkId);

        WifiConfiguration conf = new WifiConfiguration();

        // WifiConfiguration takes SSID and passphrase as quoted strings; unquoted values are read
        // as hex.
        conf.SSID = "\"" + SSID + "\"";
        conf.preSharedKey = "\"" + password + "\"";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            conf.status = WifiConfiguration.Status.ENABLED;
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

            // take the security capabilities from the last scan when none were given
            if (capabilities.equals("")) {
                List<ScanResult> scanResults = wifiManager.getScanResults();
                for (ScanResult scanResult : scanResults) {
                    if (scanResult.SSID.contains(SSID))
                        capabilities = scanResult.capabilities;
                }
            }

            // Both ciphers are already set above, so this branch can only add bits: a ccmp or aes
            // match sets CCMP again, a none match adds the NONE pairwise cipher, and anything else
            // sets TKIP again.
            if (capabilities.toLowerCase().contains("ccmp") || capabilities.toLowerCase().contains("aes")) {
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            } else if (capabilities.toLowerCase().contains("none")) {
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.NONE);
            } else {
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            }
        }

        // Both scan flags stay set until the supplicant reports progress or the delayed check
        // below clears them.
        scanInProgress = true;
        A_beginner_animation.scanInProgress = true;

        // addNetwork returns -1 on failure; enableNetwork with true disables all other configured
        // networks so the device does not fall back to another one.
        int newId = wifiManager.addNetwork(conf);
        if (newId != -1) {
            networkId = newId;
            if (wifiManager.enableNetwork(networkId, true) && wifiManager.reconnect()) {
                // connectPending makes the COMPLETED broadcast connect to the peer, and makes an
                // authentication error report failure.
                connectPending = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && wifiManager.isWifiEnabled()) {
                    new Thread(new Runnable() {

                        @SuppressWarnings("deprecation")
                        public void run() {
                            try {
                                // After 3 s, on API 23 and later with GPS off, the location
                                // warning is shown once; otherwise scanInProgress is cleared
                                // unless A_beginner_mode.launchCount is 2.
                                Thread.sleep(3000);

                                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                                if (Build.VERSION.SDK_INT >= 23 && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                    if (gpsWarningPending) {
                                        MainActivity.showMessage(AppUtils.getResourceString(R.string.mm51));
                                        A_beginner_animation.showGpsWarning = false;
                                        gpsWarningPending = false;
                                    }

                                } else {
                                    if (scanInProgress && A_beginner_mode.launchCount != 2)
                                        scanInProgress = false;
                                }
                            } catch (Exception e) {
                                MyApplication.reportException(e, "F_go_to_settings");
                            }
                        }
                    }).start();

                }
                if (A_beginner_mode.launchCount != 2)
                    new Thread(new Runnable() {
                        public void run() {
                            runSearchAnimation();
                        }
                    }).start();

                return true;
            }
        }

        MainActivity.showMessage(AppUtils.getResourceString(R.string.m12));
        return false;
    }

    /**
     * Blocks for up to 100 frames of 300 ms (30 s), so it must run on a background thread. The
     * counter is reset before the stopped check, so a second call while a loop runs gives that
     * loop another 100 frames rather than starting a second one.
     */
    final void runSearchAnimation() {
        try {
            animationCounter = 0;
            if (searchAnimationStopped) {
                searchAnimationStopped = false;
                int share = 1;
                // cycle the three search images until stopped or after 100 frames
                while (!searchAnimationStopped) {
                    try {
                        Thread.sleep(300);
                        // Without a search view the method returns at once and skips the final
                        // image as well.
                        if (QrScanFragment.searchView == null) return;
                        animationCounter++;

                        if (share == 1) {
                            AppUtils.runOnMainThread(new Runnable() {
                                public void run() {
                                    QrScanFragment.searchView.setImageResource(R.drawable.search_rede1);
                                }
                            });
                        } else if (share == 2) {
                            AppUtils.runOnMainThread(new Runnable() {
                                public void run() {
                                    QrScanFragment.searchView.setImageResource(R.drawable.search_rede2);
                                }
                            });
                        } else if (share == 3) {
                            AppUtils.runOnMainThread(new Runnable() {
                                public void run() {
                                    QrScanFragment.searchView.setImageResource(R.drawable.search_rede3);
                                }
                            });
                        }
                        share++;
                        // share cycles 1, 2, 3, 1, so each image stays for one 300 ms frame.
                        if (share > 3) share = 1;

                        if (animationCounter == 100) break;

                    } catch (Exception e) {
                    }
                }

                // Whether the loop was stopped or ran out of frames, the last image is left
                // showing.
                AppUtils.runOnMainThread(new Runnable() {
                    public void run() {
                        QrScanFragment.searchView.setImageResource(R.drawable.search_rede3);
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts hosting. In advanced security mode (when A_beginner_mode.launchCount is not 1) the
     * network gets a random name and password; otherwise it is named after the user with a fixed
     * passphrase and the password field is cleared, so the QR code carries none.
     */
    final void startHotspot() {
        try {
            if (A_beginner_mode.launchCount != 1 && isAdvancedSecurityEnabled()) {
                // nextInt(80000001) gives 0 to 80000000, so adding 10000000 yields an eight-digit
                // password from 10000000 to 90000000.
                password = "" + (10000000 + new SecureRandom().nextInt((90000000 - 10000000) + 1));
                setHotspotEnabled(true, "TorteTix-" + new Random().nextInt(9000) + "1000", password, null);
            } else {
                String hotspot_name = "TorteTix " + AppUtils.getUserName();
                password = "";
                setHotspotEnabled(true, hotspot_name, "00000000", null);
            }

        } catch (Exception e) {
            MyApplication.reportException(e, "f_rede F_btt_start_clicke");
            MainActivity.showMessage("in F_btt_start_clicke: " + e.toString());
        }
    }

    /**
     * Switches the hotspot on or off through the reflected setWifiApEnabled, always on the main
     * thread because it may show a dialog. When no configuration is passed, a WPA one is built
     * from name and password. It returns true on every path.
     */
    final boolean setHotspotEnabled(final boolean enable, final String name, final String password, final WifiConfiguration c) {
        try {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                AppUtils.runOnMainThread(new Runnable() {
                    public void run() {
                        setHotspotEnabled(enable, name, password, c);
                    }
                });
            } else {
                // setWifiApEnabled is a hidden WifiManager API, reached through reflection
                Method wifiApConfiguration = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                WifiConfiguration config = c;
                if (c == null) {
                    config = new WifiConfiguration();
                    config.SSID = name;
                    config.preSharedKey = password;
                    config.status = WifiConfiguration.Status.ENABLED;
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                }

                if (enable) {
                    // If this device is on a Wi-Fi network, message mm17 asks before it is
                    // dropped, because startHotspotWithConfig switches Wi-Fi off.
                    if (A_beginner_mode.launchCount != 1 && isWifiConnected() && wifiManager.getConnectionInfo() != null) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.mainActivityRef.get());
                        View view = MainActivity.mainActivityRef.get().getLayoutInflater().inflate(R.layout.alert_dialog_confirm, null);
                        TextView tv_msg = (TextView) view.findViewById(R.id.tv_msg);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                        String currentSSID = "";
                        // The SSID is normalised to its quoted form for the message, whether
                        // getSSID returned it quoted or not.
                        if (wifiInfo.getSSID().startsWith("\""))
                            currentSSID = wifiInfo.getSSID();
                        else currentSSID = "\"" + wifiInfo.getSSID() + "\"";

                        tv_msg.setText(String.format(AppUtils.getResourceString(R.string.mm17), currentSSID));
                        Button btt_ok = (Button) view.findViewById(R.id.btt_ok);
                        Button btt_no = (Button) view.findViewById(R.id.btt_no);
                        btt_ok.setText(R.string.desconnect);
                        builder.setView(view);

                        final AlertDialog dialog = builder.create();
                        final WifiConfiguration configToUse = config;

                        btt_ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                startHotspotWithConfig(configToUse, c, wifiApConfiguration);
                            }
                        });
                        btt_no.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();

                                // Declining puts the start button and server state back as they
                                // were before the request.
                                HotspotFragment.startButton.get().setEnabled(true);
                                FileTransferServer.state = 0;

                            }
                        });

                        // Not cancelable, so only the two buttons close it, and one of them always
                        // either starts the hotspot or restores the button.
                        dialog.setCancelable(false);
                        dialog.show();
                    } else
                        startHotspotWithConfig(config, c, wifiApConfiguration);
                } else {
                    // Turning off uses the same reflected method with false.
                    wifiApConfiguration.invoke(wifiManager, config, false);
                }
            }
        } catch (InvocationTargetException e) {

        } catch (NoSuchMethodException e) {
            // This device can't turn a hotspot on: receive mode listens on the Wi-Fi it is on,
            // whose address the QR code gives, or tells the user to join the other's network.
            // The state changes a moment later, as the hotspot's state broadcast would change it.
            AppUtils.runOnMainThread(new Runnable() {
                public void run() {
                    // State 1 is set only when enabling while connected to Wi-Fi; the boolean
                    // passed to updateUiState is true exactly when the state became 0.
                    FileTransferServer.state = enable && isWifiConnected() ? 1 : 0;
                    FileTransferServer.updateUiState(FileTransferServer.state == 0);
                    hotspotReady = true;
                    updateQrCode(0);
                    if (enable && FileTransferServer.state == 0)
                        MainActivity.showDialog(AppUtils.getResourceString(R.string.mm45), MainActivity.mainActivityRef.get());
                }
            });
        } catch (Exception e) {

            // Any other failure puts the server back to state 0 and ends the start animation
            // through hotspotReady.
            FileTransferServer.state = 0;
            FileTransferServer.updateUiState(true);
            hotspotReady = true;
            MyApplication.reportException(e, "hotpost_start");
        }
        return true;
    }


    /**
     * Performs the actual hotspot start: drops the helper's client network, switches Wi-Fi off,
     * puts the server into state 3 with an animation, stops a hotspot that is already running and
     * starts it with the given configuration. A null value for the second argument means the
     * configuration was built here, so the ready broadcast must complete the start.
     */
    final boolean startHotspotWithConfig(WifiConfiguration config, WifiConfiguration c, Method wifiApConfiguration) {
        try {

            // The client network is removed and saved first so the device does not reconnect to it
            // while hosting.
            if (networkId != -1) {
                wifiManager.removeNetwork(networkId);
                wifiManager.saveConfiguration();
                networkId = -1;
            }

            wifiManager.setWifiEnabled(false);
            TorteTix_services.enabled = false;

            // State 3 marks a start in progress; the receiver's failure branch only reacts while
            // this state holds.
            FileTransferServer.state = 3;
            if (HotspotFragment.startButton != null && HotspotFragment.startButton.get() != null) {
                HotspotFragment.startButton.get().setEnabled(false);
                HotspotFragment.stateText.get().setText(R.string.Iniciando);
            }
            hotspotReady = false;
            // animate the circles until the hotspot reports ready or 50 frames have passed
            new Thread(new Runnable() {
                // Runs until hotspotReady is set or 50 frames of 300 ms (15 s) pass. Step 0 clears
                // all three circles and steps 1 to 3 fill them from the inner one outwards. If the
                // circle views disappear the thread returns and skips the final layout step.
                public void run() {
                    WifiHelper wifiHelper = ServiceTorteTix.hotspotManager;
                    int counter = 0;
                    int step = 0;
                    while (true) {
                        try {
                            if (wifiHelper.hotspotReady) {
                                break;
                            } else if (HotspotFragment.circle120 != null && HotspotFragment.circle120.get() != null) {

                                Thread.sleep(300);
                                counter++;

                                if (step == 0) {
                                    AppUtils.runOnMainThread(new Runnable() {
                                        public void run() {
                                            try {
                                                HotspotFragment.circle120.get().setBackgroundColor(Color.TRANSPARENT);
                                                HotspotFragment.circle160.get().setBackgroundColor(Color.TRANSPARENT);
                                                HotspotFragment.circle200.get().setBackgroundColor(Color.TRANSPARENT);
                                            } catch (Exception e) {

                                            }
                                        }
                                    });
                                } else if (step == 1) {
                                    AppUtils.runOnMainThread(new Runnable() {
                                        public void run() {
                                            try {
                                                HotspotFragment.circle120.get().setBackgroundColor(MyApplication.instance.getResources().getColor(R.color.mycolor));
                                                HotspotFragment.circle160.get().setBackgroundColor(Color.TRANSPARENT);
                                                HotspotFragment.circle200.get().setBackgroundColor(Color.TRANSPARENT);
                                            } catch (Exception e) {

                                            }
                                        }
                                    });
                                } else if (step == 2) {
                                    AppUtils.runOnMainThread(new Runnable() {
                                        public void run() {
                                            try {
                                                HotspotFragment.circle160.get().setBackgroundColor(MyApplication.instance.getResources().getColor(R.color.mycolor));
                                                HotspotFragment.circle200.get().setBackgroundColor(Color.TRANSPARENT);
                                            } catch (Exception e) {

                                            }
                                        }
                                    });
                                } else if (step == 3) {
                                    AppUtils.runOnMainThread(new Runnable() {
                                        public void run() {
                                            try {
                                                HotspotFragment.circle200.get().setBackgroundColor(MyApplication.instance.getResources().getColor(R.color.mycolor));
                                            } catch (Exception e) {

                                            }
                                        }
                                    });
                                }

                                step++;
                                if (step > 3) step = 0;

                                // After 15 s with no ready signal the start is given up: the
                                // button returns and the state ends at 0 once the posted runnable
                                // runs.
                                if (counter == 50) {
                                    FileTransferServer.state = 1;
                                    AppUtils.runOnMainThread(new Runnable() {
                                        public void run() {
                                            try {
                                                HotspotFragment.startButton.get().setEnabled(true);
                                                HotspotFragment.stateText.get().setText(R.string.btt_start);
                                                FileTransferServer.state = 0;
                                            } catch (Exception e) {

                                            }
                                        }
                                    });
                                    break;
                                }
                            } else return;
                        } catch (Exception e) {
                        }
                    }

                    try {
                        // Once the loop ends, the circles, button, label and QR layout are brought
                        // to the front and the outer circle is left filled.
                        AppUtils.runOnMainThread(new Runnable() {
                            public void run() {
                                HotspotFragment.circle120.get().bringToFront();
                                HotspotFragment.circle160.get().bringToFront();
                                HotspotFragment.circle200.get().bringToFront();
                                HotspotFragment.startButton.get().bringToFront();
                                HotspotFragment.circle200.get().setBackgroundColor(MyApplication.instance.getResources().getColor(R.color.mycolor));
                                HotspotFragment.stateText.get().bringToFront();
                                ((ViewGroup) HotspotFragment.qrImage.get().getParent()).bringToFront();
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }).start();

            // A running hotspot is first switched off using the saved configuration, so the new
            // configuration starts from a stopped hotspot.
            if (isHotspotEnabled()) {
                hotspotStopPending = false;
                wifiApConfiguration.invoke(wifiManager, TorteTix_services.hotspotConfig, false);
            }

            // The reflected method returns a boxed boolean; false means the system refused, so the
            // UI is reset at once instead of waiting for a broadcast.
            if ((boolean) wifiApConfiguration.invoke(wifiManager, config, true)) {
                if (c == null)
                    hotspotStartPending = true;
            } else {
                FileTransferServer.updateUiState(true);
                hotspotReady = true;

            }
        } catch (InvocationTargetException e) {
            // The reflected method itself threw, which is treated as this device being unable to
            // host: the UI is reset, beginner screens close, bm_default is switched off, message
            // mm45 is shown and the pager moves to page 1.
            FileTransferServer.state = 0;
            FileTransferServer.updateUiState(true);
            hotspotReady = true;
            MyApplication.trackEvent("Warning", "Hotspot", "", -1L);
            if (A_beginner_animation.isInstanceAlive())
                A_beginner_animation.instance.get().onBackPressed();

            if (A_beginner_mode.hasInstance())
                A_beginner_mode.currentInstance.get().onBackPressed();

            SharedPreferences pref = MyApplication.instance.getSharedPreferences("user_preference", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("bm_default", false);
            editor.apply();

            MainActivity.showDialog(AppUtils.getResourceString(R.string.mm45), MainActivity.mainActivityRef.get());
            MainActivity.mainActivityRef.get().pagerRef.get().setCurrentItem(1);
        } catch (Exception e) {

            FileTransferServer.state = 0;

            FileTransferServer.updateUiState(true);
            hotspotReady = true;
            MyApplication.reportException(e, "hotpost_start");
            MainActivity.showMessage("in hotpost_start: " + e.toString());
        }
        return true;
    }

    /**
     * Returns null, after reporting, when there is no Wi-Fi NetworkInfo.
     */
    final NetworkInfo.DetailedState getDetailedState() {
        try {
            NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return info.getDetailedState();
        } catch (Exception e) {
            MyApplication.reportException(e, "Wifi getDetailedState");
            MainActivity.showMessage("getDetailedState: " + e.toString());
        }
        return null;
    }

    /**
     * Calls isWifiApEnabled by reflection; when the method is missing or throws, it reports and
     * returns false.
     */
    public final boolean isHotspotEnabled() {
        try {
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            return (boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            MyApplication.reportException(e, "hotspot_isEnabled");
            MainActivity.showMessage("hotspot_isEnabled" + e.toString());
            return false;
        }
    }

    /**
     * Reads the current hotspot configuration by reflection; returns null after reporting on any
     * failure.
     */
    private WifiConfiguration getHotspotConfiguration() {
        try {
            Method wifiApConfiguration = wifiManager.getClass().getMethod("getWifiApConfiguration");
            return (WifiConfiguration) wifiApConfiguration.invoke(wifiManager);
        } catch (Exception e) {
            MyApplication.reportException(e, "hotspot_get_configuration");
            MainActivity.showMessage("in hotspot_get_configuration: " + e.toString());
        }
        return null;
    }

    /**
     * Writes the configuration saved at construction back; it does nothing when none was read.
     */
    final void applyHotspotConfiguration() {
        try {
            if (TorteTix_services.hotspotConfig != null) {
                Method wifiApConfiguration = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
                wifiApConfiguration.invoke(wifiManager, TorteTix_services.hotspotConfig);
            }
        } catch (Exception e) {
            MyApplication.reportException(e, "hotspot_setWifiApConfiguration");
        }
    }

    // first IPv4 address starting with "192" on an active physical interface
    public static String getLocalIpAddress() {
        // Interfaces without a hardware address are skipped, and the first match in enumeration
        // order wins; an empty string means no such address exists or enumeration failed.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();

                if (!intf.isLoopback() && !intf.isVirtual() && intf.isUp() && !intf.isPointToPoint()
                        && intf.getHardwareAddress() != null) {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (inetAddress.getAddress().length == 4) {

                            if (inetAddress.getHostAddress().startsWith("192"))
                                return inetAddress.getHostAddress();
                        }
                    }
                }
            }
            return "";
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Undoes this helper's changes, but only while TorteTix_services.enabled is false, and sets it
     * back to true at the end, so a second call does nothing until state is changed again. The
     * hotspot is restored before Wi-Fi, and the Wi-Fi Direct group is removed only when resetWifi
     * is true and Wi-Fi ends up on.
     */
    final void resetWifiState(boolean resetWifi) {
        try {
            if (!TorteTix_services.enabled) {
                if (networkId != -1) {
                    wifiManager.removeNetwork(networkId);
                    wifiManager.saveConfiguration();
                    networkId = -1;
                }

                applyHotspotConfiguration();
                if (TorteTix_services.hotspotConfig != null) {
                    // With the saved configuration passed in, the empty name and password are
                    // ignored; TorteTix_services.stopping holds the hotspot state found at
                    // construction.
                    setHotspotEnabled(TorteTix_services.stopping, "", "", TorteTix_services.hotspotConfig);

                }

                if (TorteTix_services.started != wifiManager.isWifiEnabled())
                    wifiManager.setWifiEnabled(TorteTix_services.started);

                if (ServiceTorteTix.wifiDirectManager != null && wifiManager.isWifiEnabled() && resetWifi) {
                    ServiceTorteTix.wifiDirectManager.p2pManager.removeGroup(ServiceTorteTix.wifiDirectManager.channel,
                            new WifiP2pManager.ActionListener() {
                                public final void onSuccess() {
                                }

                                public final void onFailure(int i) {
                                }
                            });
                    ServiceTorteTix.wifiDirectManager.reset();
                }
                TorteTix_services.enabled = true;
            }
        } catch (Exception e) {
            MyApplication.reportException(e, "Wifi Reset_all_state");
        }
    }

    /**
     * Returns an empty string, after reporting, if the conversion throws.
     */
    public static String formatIpAddress(int ipv4Address) {
        try {
            return intToInetAddress(ipv4Address).getHostAddress();
        } catch (Exception e) {
            MyApplication.reportException(e, "Wifi FormatIP");
            MainActivity.showMessage("FormatIP: " + e.toString());
        }
        return "";
    }

    // the int holds the address in little-endian byte order
    private static InetAddress intToInetAddress(int hostAddress) {
        // For example 0x0101A8C0 gives the bytes 0xC0, 0xA8, 0x01, 0x01, which print as
        // 192.168.1.1.
        byte[] addressBytes =
                {(byte) (0xff & hostAddress),
                        (byte) (0xff & (hostAddress >> 8)),
                        (byte) (0xff & (hostAddress >> 16)),
                        (byte) (0xff & (hostAddress >> 24))};

        try {
            // A four-byte array is always a valid length, so the UnknownHostException branch is
            // not reached.
            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {
            throw new AssertionError();
        }
    }

    /**
     * Returns false when there is no mobile NetworkInfo or the lookup throws.
     */
    public final boolean isMobileDataConnected() {
        try {

            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null) return networkInfo.isConnected();
            else return false;
        } catch (Exception e) {
            MyApplication.reportException(e, "Wifi getMobileDataEnabled");
        }
        return false;
    }

    /**
     * A quoted SSID has all quote characters removed; an unquoted one is returned as reported, and
     * an exception returns whatever was read so far.
     */
    public final String getSsid() {
        String SSID = "";
        try {
            WifiInfo w = wifiManager.getConnectionInfo();
            SSID = w.getSSID();
            if (SSID.startsWith("\"")) SSID = SSID.replace("\"", "");
        } catch (Exception e) {
        }
        return SSID;
    }

    public final String getIpAddress() {
        try {
            WifiInfo w = wifiManager.getConnectionInfo();
            // WifiInfo gives the address as a little-endian int, which formatIpAddress turns into
            // dotted form.
            return formatIpAddress(w.getIpAddress());
        } catch (Exception e) {
        }
        return "";
    }

    public final String getHotspotSsid() {
        try {
            // A missing hotspot configuration throws a NullPointerException here, which turns into
            // an empty string.
            return getHotspotConfiguration().SSID;
        } catch (Exception e) {
        }
        return "";
    }

    public final boolean isWifiConnected() {
        try {
            // Returns false when there is no Wi-Fi NetworkInfo or the lookup throws.
            NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return info.isConnected();
        } catch (Exception e) {
        }
        return false;
    }

    final boolean isAdvancedSecurityEnabled() {
        try {
            SharedPreferences pref = context.getSharedPreferences("user_preference", Context.MODE_PRIVATE);
            // The key is read as spelled; an absent key means advanced security is off.
            return pref.getBoolean("adv_segurity", false);
        } catch (Exception e) {
            MyApplication.reportException(e, "WiFi F_adv_segurity");
        }
        return false;

    }

    // QR text lines have the form ":ssid>address<" (hotspot: ":ssid><password>")
    public final void updateQrCode(int event) {
        // Builds the QR text on its own thread because it may wait up to 4 s. While hosting in
        // state 1 it encodes the hotspot; otherwise, with Wi-Fi on, it adds lines for the app's
        // own network, the Wi-Fi Direct address or the connected network. The text starts as a
        // single colon, so a length above 1 means some entry was added and a code is drawn;
        // otherwise the QR layout is hidden.
        new Thread(new Runnable() {
            public void run() {
                try {

                    if (HotspotFragment.qrImage == null || HotspotFragment.qrImage.get() == null) return;

                    String SSID = "";
                    String qrString = ":";

                    if (isHotspotEnabled() && FileTransferServer.state == 1) {
                        // Without advanced security the password part stays empty, so a hotspot
                        // named Net A encodes as :Net A><.
                        if (!isAdvancedSecurityEnabled())
                            qrString = ":" + getHotspotSsid() + "><";
                        else
                            qrString = ":" + getHotspotSsid() + "><" + password + ">";
                        SSID = getHotspotSsid();
                    } else if (wifiManager.isWifiEnabled()) {

                        // Event 1 comes from Wi-Fi being enabled or the supplicant completing; the
                        // loop waits up to 8 times 500 ms for the connection to come up.
                        if (!isWifiConnected() && event == 1) {

                            int counter = 8;
                            while (counter != 0 && !isWifiConnected()) {
                                try {
                                    Thread.sleep(500);
                                    counter--;
                                } catch (Exception e) {
                                }
                            }
                        }

                        if (isWifiConnected() && getSsid().startsWith("TorteTix ")) {
                            // A newline goes in only when an entry already follows the leading
                            // colon, so the first entry sits directly after it.
                            if (qrString.length() > 1) qrString += "\n";
                            qrString += "" + getSsid() + ">" + getIpAddress() + "<";
                        }

                        // A known Wi-Fi Direct address takes priority over the connected network,
                        // and the label under the code then reads WiFi-Direct.
                        if (ServiceTorteTix.wifiDirectManager != null && ServiceTorteTix.wifiDirectManager.thisDeviceAddress.length() > 0) {
                            if (qrString.length() > 1) qrString += "\n";
                            qrString += "TorteTix>" + ServiceTorteTix.wifiDirectManager.thisDeviceAddress + "<";
                            SSID = "WiFi-Direct";

                        } else if (isWifiConnected()) {
                            if (qrString.length() > 1) qrString += "\n";
                            qrString += "" + getSsid() + ">" + getIpAddress() + "<";
                            SSID = getSsid();

                        }
                    }

                    if (qrString.length() > 1) {
                        AppUtils.generateQrCode(qrString, HotspotFragment.qrImage.get());

                        final String finalSSID = SSID;
                        AppUtils.runOnMainThread(new Runnable() {
                            public void run() {
                                try {

                                    ViewGroup qrLayout = (ViewGroup) HotspotFragment.qrImage.get().getParent();
                                    qrLayout.setVisibility(View.VISIBLE);
                                    ((TextView) qrLayout.findViewById(R.id.tv_qr_rede)).setText(finalSSID);
                                    ((TextView) qrLayout.findViewById(R.id.tv_qr_rede)).setTextColor(context.getResources().getColor(R.color.black54));
                                } catch (Exception e) {
                                    MyApplication.reportException(e, "WIFI 0");
                                }
                            }
                        });

                    } else {
                        if (HotspotFragment.qrImage != null)
                            AppUtils.runOnMainThread(new Runnable() {
                                public void run() {
                                    ViewGroup qrLayout = (ViewGroup) HotspotFragment.qrImage.get().getParent();
                                    qrLayout.setVisibility(View.INVISIBLE);
                                }
                            });

                    }
                    // When the web share server runs and its activity is in front, that activity's
                    // info is refreshed too.
                    if (WebShareServer.running) {
                        if (MyApplication.foregroundActivity.get() instanceof A_web_sharing) {
                            ((A_web_sharing) MyApplication.foregroundActivity.get()).updateInfo();
                        }
                    }
                } catch (Exception e) {
                    MyApplication.reportException(e, "F_update_qr_code");
                }
            }
        }).start();

    }

    /**
     * Acts on a scanned code: the lowercase ssid carries a peer address, an http URL or nothing,
     * and the uppercase SSID names the network. It connects directly when already on that network
     * or hosting it, joins the network when it has the app's own prefix, and otherwise shows
     * message mm37. There is no try block, so exceptions reach the caller.
     */
    public final void onQrCodeScanned(String ssid, String SSID, String password) {
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info.isConnected()) {
            WifiInfo w = wifiManager.getConnectionInfo();
            String testSsid;
            if (w.getSSID().startsWith("\"")) testSsid = "\"" + SSID + "\"";
            else testSsid = SSID;

            if (w.getSSID().equals(testSsid)) {
                String serverIP = "";
                if (ssid.startsWith("http://")) {
                    MainActivity.mainActivityRef.get();
                    AppUtils.handleStoragePath(ssid);
                } else {
                    // An empty address means the peer is the DHCP server of the network just
                    // matched.
                    if (ssid.equals("")) serverIP = getServerAddress();
                    else serverIP = ssid;
                    ClientConnector.pendingUrl = "";
                    MainActivity.clientConnector.connectPeer(serverIP);
                }
            } else if (SSID.startsWith("TorteTix ") || SSID.startsWith("TorteTix-")) {
                // The scanned address is kept in pendingUrl for use once the join completes.
                ClientConnector.pendingUrl = ssid;
                connectToNetwork(SSID, password, "");
            } else
                MainActivity.showMessage(String.format(AppUtils.getResourceString(R.string.mm37), SSID));

        } else if (isHotspotEnabled()) {
            // While hosting, the code must name this device's own hotspot; an absent hotspot
            // configuration throws here.
            if (!SSID.equals(getHotspotConfiguration().SSID))
                MainActivity.showMessage(String.format(AppUtils.getResourceString(R.string.mm37), SSID));
            else {
                if (!ssid.startsWith("http://")) {
                    ClientConnector.pendingUrl = "";
                    MainActivity.clientConnector.connectPeer(ssid);
                } else {
                    MainActivity.mainActivityRef.get();
                    AppUtils.handleStoragePath(ssid);
                }
            }
        } else if (SSID.startsWith("TorteTix ") || SSID.startsWith("TorteTix-")) {
            ClientConnector.pendingUrl = ssid;
            connectToNetwork(SSID, password, "");
        } else
            MainActivity.showMessage(String.format(AppUtils.getResourceString(R.string.mm37), SSID));

    }


    /**
     * Creates an object by class name through its public constructor with the given parameter
     * types.
     */
    private static Object createInstance(String className,
                                         Class<?>[] parametersTypes, Object[] parameters)
            throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException,
            InvocationTargetException {
        return Class.forName(className).getConstructor(parametersTypes)
                .newInstance(parameters);
    }

    /**
     * getDeclaredField only looks at the runtime class itself, not its superclasses, and without
     * setAccessible the field must be accessible from here.
     */
    private static void setField(Object instance, String fieldName,
                                 Object fieldValue) throws IllegalAccessException,
            NoSuchFieldException {
        Class<?> clazz = instance.getClass();
        Field field = clazz.getDeclaredField(fieldName);
        field.set(instance, fieldValue);
    }


    /**
     * The value is cast to requiredClass, so a field of another type throws ClassCastException.
     */
    private static <T> T getFieldAs(Object instance, String fieldName,
                                    Class<T> requiredClass) throws IllegalAccessException,
            NoSuchFieldException {
        Class<?> clazz = instance.getClass();
        Field field = clazz.getDeclaredField(fieldName);
        return requiredClass.cast(field.get(instance));
    }


    /**
     * Parameter types are loaded by name, and the method must be declared on the instance's
     * runtime class itself.
     */
    private static void invokeMethod(Object instance, String methodName,
                                     String[] parametersClasses, Object[] parameters)
            throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        Class<?>[] parametersTypes = new Class<?>[parametersClasses.length];
        for (int i = 0; i < parametersClasses.length; i++)
            parametersTypes[i] = Class.forName(parametersClasses[i]);

        Class<?> clazz = instance.getClass();
        Method method = clazz.getDeclaredMethod(methodName, parametersTypes);
        method.invoke(instance, parameters);
    }


    // configuration of the network added by this helper, if it is the current one
    private WifiConfiguration getCurrentConfiguration() {
        // A matching configuration is returned only when the current connection has the same id or
        // no connection info exists; a configuration with networkId -1 matches nothing here.
        try {
            List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration configuration : wifiConfigurations) {
                if (configuration.networkId == networkId) {
                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    if (connectionInfo != null &&
                            connectionInfo.getNetworkId() != networkId) {
                        return null;
                    }

                    return configuration;
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    public static int getSignalIcon(ScanResult s) {
        WifiHelper wifiHelper = ServiceTorteTix.hotspotManager;
        int icon = 0;

        // calculateSignalLevel with 100 levels gives 0 to 99, which is split into four bands: up
        // to 25, 26 to 50, 51 to 75, and above 75.
        int signalLevel = WifiManager.calculateSignalLevel(s.level, 100);
        if (signalLevel >= 0 && signalLevel <= 25)
            icon = R.drawable.ic_signal_wifi_1;
        else if (signalLevel > 25 && signalLevel <= 50)
            icon = R.drawable.ic_signal_wifi_2;
        else if (signalLevel > 50 && signalLevel <= 75)
            icon = R.drawable.ic_signal_wifi_3;
        else
            icon = R.drawable.ic_signal_wifi_4;

        return icon;
    }


    /**
     * Unlike setField and getFieldAs, this makes the field accessible first, so private fields can
     * be read.
     */
    private static Object getPrivateField(Object instance, String fieldName) throws IllegalAccessException, NoSuchFieldException {
        Class<?> clazz = instance.getClass();
        Field field = clazz.getDeclaredField(fieldName);

        field.setAccessible(true);
        Object object = field.get(instance);
        return object;
    }


    // gives the current network a random static 169.254.x.y address through hidden APIs
    final void applyStaticIp() {
        // Only acts when the helper's own network is the current one.
        try {
            WifiConfiguration currentConfig = ServiceTorteTix.hotspotManager.getCurrentConfiguration();
            if (currentConfig != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    WifiHelper wifiHelper = ServiceTorteTix.hotspotManager;
                    try {
                        // On Lollipop and later the assignment is switched to STATIC through
                        // setIpAssignment, then a new StaticIpConfiguration is filled by
                        // reflection.
                        Enum assignmentEnum = Enum.valueOf((Class<Enum>)
                                Class.forName("android.net.IpConfiguration$IpAssignment"), "STATIC");
                        String maypart = "android.net.IpConfiguration$IpAssignment";
                        wifiHelper.invokeMethod(currentConfig, "setIpAssignment", new String[]{maypart}, new Object[]{assignmentEnum});

                        Object staticIpConfig = wifiHelper.createInstance(
                                "android.net.StaticIpConfiguration", new Class<?>[0]
                                , new Object[0]);

                        Random random = new Random();
                        int byte3 = random.nextInt(252) + 1;
                        int byte4 = random.nextInt(252) + 1;

                        String inetaddress = "169.254." + byte3 + "." + byte4;


                        wifiHelper.setField(staticIpConfig, "ipAddress",
                                wifiHelper.createInstance(
                                        "android.net.LinkAddress",
                                        new Class<?>[]{InetAddress.class, int.class},
                                        new Object[]{InetAddress.getByName(inetaddress),

                                                16}));

                        wifiHelper.setField(staticIpConfig, "gateway", InetAddress.getByName("169.254.1.1"));

                        // The DNS list is cleared and refilled with two fixed entries; each call
                        // fetches the same list object.
                        wifiHelper.getFieldAs(staticIpConfig, "dnsServers", ArrayList.class).clear();
                        wifiHelper.getFieldAs(staticIpConfig, "dnsServers", ArrayList.class).add(InetAddress.getByName("8.8.8.8"));
                        wifiHelper.getFieldAs(staticIpConfig, "dnsServers", ArrayList.class).add(InetAddress.getByName("4.4.4.4"));

                        maypart = "android.net.StaticIpConfiguration";
                        wifiHelper.invokeMethod(currentConfig, "setStaticIpConfiguration", new String[]{maypart}, new Object[]{staticIpConfig});

                        // networkId takes whatever updateNetwork returns, which is -1 if the
                        // update was rejected.
                        wifiHelper.networkId = wifiHelper.wifiManager.updateNetwork(currentConfig);
                        wifiHelper.wifiManager.saveConfiguration();

                    } catch (Exception e) {
                        MyApplication.reportException(e, "wifi setStaticIpConfiguration");
                        MainActivity.showMessage("setStaticIpConfiguration:" + e.toString());
                    }
                } else {

                    WifiHelper wifiHelper = ServiceTorteTix.hotspotManager;
                    try {
                        // Before Lollipop the configuration exposes ipAssignment and
                        // linkProperties as fields; the private lists of addresses, routes or
                        // gateways and DNS servers are replaced in place.
                        Field field = currentConfig.getClass().getField("ipAssignment");
                        field.set(currentConfig, Enum.valueOf((Class<Enum>) field.getType(), "STATIC"));

                        Object serLinkProperties = currentConfig.getClass().getField("linkProperties").get(currentConfig);
                        if (serLinkProperties != null) {
                            Constructor constructor = Class.forName("android.net.LinkAddress").getConstructor(InetAddress.class, int.class);

                            Random random = new Random();
                            int byte3 = random.nextInt(252) + 1;
                            int byte4 = random.nextInt(252) + 1;
                            String inetaddress = "169.254." + byte3 + "." + byte4;
                            Object linkAddress = constructor.newInstance(InetAddress.getByName(inetaddress), 16);

                            ArrayList mLinkAddresses = (ArrayList) wifiHelper.getPrivateField(serLinkProperties, "mLinkAddresses");
                            mLinkAddresses.clear();
                            mLinkAddresses.add(linkAddress);


                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                Object routeInfo = Class.forName("android.net.RouteInfo")
                                        .getConstructor(InetAddress.class).newInstance(InetAddress.getByName("169.254.1.1"));

                                ArrayList mRoutes = (ArrayList) wifiHelper.getPrivateField(serLinkProperties, "mRoutes");
                                mRoutes.clear();
                                mRoutes.add(routeInfo);
                                ArrayList mDnses = (ArrayList) wifiHelper.getPrivateField(serLinkProperties, "mDnses");
                                mDnses.clear();
                                mDnses.add(InetAddress.getByName("4.4.4.4"));

                            } else if (serLinkProperties != null) {
                                ArrayList mGateways = (ArrayList) wifiHelper.getPrivateField(serLinkProperties, "mGateways");
                                mGateways.clear();
                                mGateways.add(InetAddress.getByName("169.254.1.1"));
                                ArrayList mDnses = (ArrayList) wifiHelper.getPrivateField(serLinkProperties, "mDnses");
                                mDnses.clear();
                                mDnses.add(InetAddress.getByName("4.4.4.4"));
                            }
                        }
                    } catch (Exception e) {
                        MyApplication.reportException(e, "Wifi setIpAddress");
                        MainActivity.showMessage("in setIpAddress" + e.toString());
                    }
                }

                // These run whichever branch was taken, even after a reflection failure inside it,
                // so the configuration is saved and reassociated with whatever was changed.
                ServiceTorteTix.hotspotManager.wifiManager.updateNetwork(currentConfig);
                ServiceTorteTix.hotspotManager.wifiManager.saveConfiguration();
                ServiceTorteTix.hotspotManager.wifiManager.reassociate();
                // connectPending makes the COMPLETED broadcast after reassociation connect to the
                // peer.
                connectPending = true;

                AppUtils.runOnMainThread(new Runnable() {
                    public void run() {
                        new Thread(new Runnable() {
                            public void run() {
                                runSearchAnimation();
                            }
                        }).start();
                    }
                });

            }
        } catch (Exception e) {
            MainActivity.showMessage("in F_try_connect_ip_static:" + e.toString());
        }

    }

    /**
     * One receiver type handles every action this helper listens for; separate instances are
     * registered per filter so that scanReceiver can be unregistered on its own.
     */
    final class WifiEventReceiver extends BroadcastReceiver {
        public final void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                    // The enabled branch only acts once the Wi-Fi Direct manager exists; it
                    // redraws the QR code and resumes a scan that was waiting for the radio.
                    if (wifiState == WifiManager.WIFI_STATE_ENABLED && ServiceTorteTix.wifiDirectManager != null) {
                        updateQrCode(1);
                        if (scanRetryPending) {
                            scanRetryPending = false;
                            startScan();
                        }
                    } else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                        updateQrCode(0);
                    }
                } else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    // Marking results as received stops the watchdog thread in startScan.
                    scanResultsReceived = true;
                    scanInProgress = false;
                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    List<TransferModels.ScanEntry> networkList = new ArrayList<TransferModels.ScanEntry>();
                    NetworkListAdapter.networkList = networkList;

                    // known peers first, then TorteTix networks not already reached through a peer
                    List<String> pearIps = new ArrayList<String>();
                    for (DeviceDiscover.Peer peer : ServiceTorteTix.deviceDiscover.peers) {
                        TransferModels.ScanEntry entry = new TransferModels.ScanEntry();
                        entry.peer = peer;
                        networkList.add(entry);
                        pearIps.add(peer.ip);
                    }
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                    for (ScanResult scanResult : scanResults) {

                        // Names with a dash after the app's prefix are listed only when
                        // A_beginner_mode.launchCount is 0.
                        if (scanResult.SSID.startsWith("\"TorteTix ") ||
                                scanResult.SSID.startsWith("TorteTix ") ||
                                (A_beginner_mode.launchCount == 0 && (scanResult.SSID.startsWith("\"TorteTix-") ||
                                        scanResult.SSID.startsWith("TorteTix-")))) {

                            String connectedSSID = null;
                            if (wifiInfo != null) connectedSSID = wifiInfo.getSSID();
                            // Because && binds tighter than ||, a network is left out only when
                            // the device is connected to that same SSID and the current DHCP
                            // server is already a known peer; in every other case it is listed.
                            if (wifiInfo == null || connectedSSID == null || (!connectedSSID.equals(scanResult.SSID)
                                    && !connectedSSID.equals("\"" + scanResult.SSID + "\"")
                                    || !pearIps.contains(wifiInfo != null ? formatIpAddress(wifiManager.getDhcpInfo().serverAddress) : ""))) {
                                TransferModels.ScanEntry entry = new TransferModels.ScanEntry();
                                entry.scanResult = scanResult;
                                networkList.add(entry);
                            }
                        }
                    }

                    // With something to show, the scan receiver is dropped and the list goes
                    // either to a dialog, when the main activity is resumed, or to the beginner
                    // screen when A_beginner_mode.launchCount is 2.
                    if (networkList.size() > 0) {
                        if (scanRetryPending) scanRetryPending = false;
                        setScanNotification(false);
                        if (A_beginner_mode.launchCount != 2) {
                            if (MainActivity.mainActivityRef.get().resumed) {
                                NetworkListAdapter.networkList = networkList;
                                NetworkListDialog dialogFragment = new NetworkListDialog();
                                dialogFragment.show(MainActivity.mainActivityRef.get().getSupportFragmentManager().beginTransaction(), "NetworkListDialog");
                            }
                        } else {
                            if (A_beginner_animation.instance != null && A_beginner_animation.instance.get() != null)
                                A_beginner_animation.instance.get().showPeers(networkList);
                        }
                    } else {
                        // An empty list after a Wi-Fi toggle gets one more scan with the receiver
                        // still registered, instead of a failure message.
                        if (scanRetryPending) {
                            wifiManager.startScan();
                            scanRetryPending = false;
                        } else {
                            setScanNotification(false);

                            // empty results on Android 6+ usually mean location is off
                            if (Build.VERSION.SDK_INT >= 23 && scanResults.size() == 0) {
                                LocationManager manager = (LocationManager) WifiHelper.this.context.getSystemService(Context.LOCATION_SERVICE);
                                // With GPS off the warning mm51 shows once per gpsWarningPending;
                                // with GPS on an empty list is reported with mm14, or passed as
                                // null to the beginner screen.
                                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                    if (gpsWarningPending) {
                                        gpsWarningPending = false;
                                        if (A_beginner_mode.launchCount == 2) {
                                            if (A_beginner_animation.showGpsWarning) {
                                                MainActivity.showMessage(AppUtils.getResourceString(R.string.mm51));
                                                A_beginner_animation.showGpsWarning = false;
                                            }
                                        } else
                                            MainActivity.showMessage(AppUtils.getResourceString(R.string.mm51));
                                    }
                                } else {
                                    if (A_beginner_mode.launchCount != 2)
                                        MainActivity.showMessage(AppUtils.getResourceString(R.string.mm14));
                                    else {
                                        if (A_beginner_animation.instance != null && A_beginner_animation.instance.get() != null)
                                            A_beginner_animation.instance.get().showPeers(null);
                                    }
                                }
                            } else {
                                if (A_beginner_mode.launchCount != 2)
                                    MainActivity.showMessage(AppUtils.getResourceString(R.string.mm14));
                                else {
                                    if (A_beginner_animation.instance != null && A_beginner_animation.instance.get() != null)
                                        A_beginner_animation.instance.get().showPeers(null);
                                }
                            }
                        }
                    }

                } else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                    if (skipInitialSupplicantState)  // ignore the first supplicant state received
                    {
                        skipInitialSupplicantState = false;
                    } else {
                        SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                        switch (state) {
                            // On COMPLETED the own IP and QR code are refreshed; if a connection
                            // was requested and the network has the app's prefix, the peer
                            // connection starts, automatically with the beginner screen's files
                            // when launchCount is 2.
                            case COMPLETED:
                                ServiceTorteTix.deviceDiscover.updateMyIp(1);
                                updateQrCode(1);
                                connectedToTortetix = true;
                                if (connectPending && (wifiManager.getConnectionInfo().getSSID().startsWith("\"TorteTix") || wifiManager.getConnectionInfo().getSSID().startsWith("TorteTix"))) {
                                    connectPending = false;
                                    if (A_beginner_mode.launchCount != 2) {
                                        MainActivity.clientConnector.connectPeer("");
                                        new Thread(new Runnable() {
                                            public void run() {
                                                runSearchAnimation();
                                            }
                                        }).start();

                                    } else if (A_beginner_animation.isInstanceAlive())
                                        MainActivity.clientConnector.connectPeerAuto("", "auto", A_beginner_animation.instance.get().sendFiles);
                                }
                                break;

                            case ASSOCIATING:
                                scanInProgress = false;
                                break;

                            // Peers found over the lost network are cleared, and the client
                            // session is closed only if it was connected to a peer network.
                            case DISCONNECTED:
                                ServiceTorteTix.deviceDiscover.updateMyIp(0);

                                if (connectedToTortetix) ClientSession.onDisconnected();

                                connectedToTortetix = false;
                                updateQrCode(2);
                                ServiceTorteTix.deviceDiscover.clearPeers();
                                break;

                            case SCANNING:
                                // SCANNING also counts as received results, so the watchdog in
                                // startScan does not toggle Wi-Fi.
                                scanResultsReceived = true;
                                scanInProgress = false;
                                A_beginner_animation.scanInProgress = false;
                                break;

                        }

                        int supl_error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                        // An authentication error only matters for a connection this helper
                        // requested: the animation stops and message m8 reports the failure.
                        if (supl_error == WifiManager.ERROR_AUTHENTICATING && connectPending) {
                            searchAnimationStopped = true;
                            connectPending = false;

                            MainActivity.showMessage(AppUtils.getResourceString(R.string.m8));
                            if (A_beginner_mode.launchCount == 2) {
                                if (A_beginner_animation.isInstanceAlive())
                                    A_beginner_animation.instance.get().onConnectionCompleted(null, null, null);
                            }
                        }
                    }
                } else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
                    boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                    // scanRetryPending is left set here, so an empty result list still gets its
                    // one extra scan.
                    if (connected && scanRetryPending) {
                        if (!scanReceiverRegistered) setScanNotification(true);
                        wifiManager.startScan();
                    }

                } else if (action.endsWith("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
                    int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                    // The value is reduced modulo 10 before comparison, so for example 13 and 3
                    // take the same branch.
                    int WIFI_AP_STATE = state % 10;

                    // Completes a start begun with a built configuration: state 1, end of the
                    // start animation and UI update; the QR code is redrawn either way.
                    if (WIFI_AP_STATE == 3) {
                        hotspotRetried = false;
                        ServiceTorteTix.deviceDiscover.updateMyIp(1);
                        if (hotspotStartPending) {
                            hotspotStartPending = false;
                            FileTransferServer.state = 1;
                            hotspotReady = true;

                            FileTransferServer.updateUiState(false);
                        }
                        updateQrCode(3);
                    } else if (WIFI_AP_STATE == 1) {
                        ServiceTorteTix.deviceDiscover.updateMyIp(0);
                        // The stop handling runs when a stop was expected or the server was in
                        // state 1: the UI and start button are reset, the server stops and the
                        // saved hotspot configuration is written back.
                        if (hotspotStopPending || FileTransferServer.state == 1) {
                            hotspotStopPending = false;
                            FileTransferServer.updateUiState(true);
                            FileTransferServer.state = 0;
                            if (HotspotFragment.startButton != null && HotspotFragment.startButton.get() != null) {
                                HotspotFragment.startButton.get().setEnabled(true);
                                HotspotFragment.stateText.get().setText(R.string.btt_start);

                            }
                            FileTransferServer.stop();
                            applyHotspotConfiguration();
                        }
                        updateQrCode(4);
                    } else if (WIFI_AP_STATE == 4) {
                        // the hotspot failed while starting: try again once, then end the start
                        // as a failed one ends
                        if (FileTransferServer.state == 3 && !hotspotRetried) {
                            hotspotRetried = true;
                            startHotspot();
                        } else if (FileTransferServer.state == 3) {
                            hotspotRetried = false;
                            FileTransferServer.state = 0;
                            FileTransferServer.updateUiState(true);
                            hotspotReady = true;
                        }
                    }
                } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                    if (MainActivity.isActivityAlive()) {
                        // Ads are told whether a network is connected each time connectivity
                        // changes, while the main activity is alive.
                        MainActivity.mainActivityRef.get().showAds(isOnline());
                    }
                }
            } catch (Exception e) {
                MyApplication.reportException(e, "WifiNotification");
            }
        }
    }
}
