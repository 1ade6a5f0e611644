/*
 * Firebase messaging service that, on creation, reconciles the hotspot SSID and password in
 * TorteTix_services.hotspotConfig with the "user_preference" store on a background thread. It then
 * starts a remote config fetch and ad preparation when Google Play Services is present, or
 * prepares ads at once when it is not. Incoming data messages are routed by their "a0" value. The
 * static initialize() builds the shared helpers kept in static fields and starts discovery and the
 * transfer server a second later. The preference thread calls hotspotManager, which only
 * initialize() creates; a null hotspotConfig or hotspotManager makes that thread throw, and the
 * exception is reported.
 */
package com.tortetix.silferfiletransfer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;

public class ServiceTorteTix extends FirebaseMessagingService {
    /**
     * Set only when Play Services is available, so it stays null otherwise.
     */
    public static FirebaseRemoteConfig remoteConfig;
    public static boolean playServicesAvailable=false;

    /**
     * Created reference counted in initialize(), so every acquire needs its own release before the
     * CPU may sleep.
     */
    public static PowerManager.WakeLock cpuWakeLock;
    public static WifiHelper hotspotManager;
    static PeerListManager peerListManager;
    static DeviceDiscover deviceDiscover;
    static ChatBubbleManager chatBubbleManager;
    static WifiDirectManager wifiDirectManager;
    static WebShareServer webShareServer;
    static ServiceTorteTix instance;
    /**
     * Read from "b_never_connect" on the background thread, so it reads false until that thread
     * has run.
     */
    static boolean neverConnect;

    @Override
    public void onCreate() {
        try {
            super.onCreate();
            // Assigned before either thread starts, so code running on those threads already sees
            // this instance.
            instance = this;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Preferences are read and written on this thread, off the main thread; an
                    // exception here is reported.
                    try {
                        SafUtils.init();
                        AppUtils.prepareBeginnerStorage(null);

                        SharedPreferences preference = getSharedPreferences(
                                "user_preference", MODE_PRIVATE);
                        SharedPreferences.Editor editor = preference.edit();
                        String localSSID = preference.getString("SSID", null);
                        neverConnect = preference.getBoolean("b_never_connect", false);
                        // On first run, the current hotspot SSID is saved, or "TorteTix" if it has
                        // none.
                        if(localSSID==null){
                            editor.putString("SSID", (TorteTix_services.hotspotConfig.SSID!=null)? TorteTix_services.hotspotConfig.SSID: "TorteTix");
                            // A password is saved only when bit 0 of allowedAuthAlgorithms is set;
                            // otherwise only the SSID is stored.
                            if (TorteTix_services.hotspotConfig.allowedAuthAlgorithms.get(0)) {
                                Random generator = new SecureRandom();
                                // key is 10000000..99999999, eight random digits.
                                int key = 10000000 + generator.nextInt(90000000);
                                // The ternary binds before "" + key, so a null key saves e.g.
                                // 10000000 + 42 as "10000042".
                                editor.putString("password", (TorteTix_services.hotspotConfig.preSharedKey!=null)? TorteTix_services.hotspotConfig.preSharedKey:"" + key);
                            }
                            editor.apply();
                        } else {
                            // A hotspot named "TorteTix ..." (quoted or not) with key "00000000" is
                            // the default setup; the saved values replace it, and nothing else in
                            // this block runs.
                            if(TorteTix_services.hotspotConfig.SSID != null && (TorteTix_services.hotspotConfig.SSID.startsWith("TorteTix ") || TorteTix_services.hotspotConfig.SSID.startsWith("\"TorteTix ")) && TorteTix_services.hotspotConfig.preSharedKey!=null && TorteTix_services.hotspotConfig.preSharedKey.equals("00000000")){
                                //default TorteTix config: restore the saved SSID and password
                                Random generator = new SecureRandom();
                                // This key is used only if no password was saved.
                                int key = 10000000 + generator.nextInt(90000000);
                                // The SSID falls back to the "name" preference, then to "SFT".
                                TorteTix_services.hotspotConfig.SSID=preference.getString("SSID", preference.getString("name", "SFT"));
                                TorteTix_services.hotspotConfig.preSharedKey=preference.getString("password", "" + key);
                                hotspotManager.applyHotspotConfiguration();
                                return;
                            }
                            // lName holds the saved password; "22222222" applies only when none is
                            // stored.
                            String lName=preference.getString("password", "22222222");

                            // The live config wins: saved SSID "A" against hotspot SSID "B" stores
                            // "B". A null SSID or key in the config is never treated as a
                            // difference.
                            if ((TorteTix_services.hotspotConfig.SSID != null && !localSSID.equals(TorteTix_services.hotspotConfig.SSID)) || (TorteTix_services.hotspotConfig.preSharedKey != null && !lName.equals(TorteTix_services.hotspotConfig.preSharedKey))) {
                                editor.putString("SSID", TorteTix_services.hotspotConfig.SSID);
                                if (TorteTix_services.hotspotConfig.allowedAuthAlgorithms.get(0)) {
                                    Random generator = new SecureRandom();
                                    int key = 10000000 + generator.nextInt(90000000);
                                    editor.putString("password", (TorteTix_services.hotspotConfig.preSharedKey!=null)? TorteTix_services.hotspotConfig.preSharedKey:"" + key);
                                }
                                editor.apply();
                            }

                        }

                    } catch (Exception e) {
                        MyApplication.reportException(e, "ServiceTorteTix preferences");
                    }
                }
            }).start();

            // 0 is ConnectionResult.SUCCESS.
            if (GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(this) == 0) {
                playServicesAvailable=true;
                remoteConfig = FirebaseRemoteConfig.getInstance();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // Waits four seconds before fetching. prepareAds runs as soon as the
                            // fetch has started, not when it completes.
                            Thread.sleep(4000);
                            remoteConfig.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    try {
                                        if (task.isSuccessful()) {
                                            // Fetched values are activated only after a successful
                                            // fetch, so a failed fetch keeps the earlier values.
                                            remoteConfig.activateFetched();
                                        }
                                    }catch (Exception e) {
                                    }
                                }
                            });
                            MainActivity.mainActivityRef.get().prepareAds(0);
                        }catch (Exception e) {
                        }
                    }
                }).start();

            }else {
                // Without Play Services, ads are prepared immediately on the thread running
                // onCreate.
                MainActivity.mainActivityRef.get().prepareAds(0);
            }


        } catch (Exception e) {
            MyApplication.reportException(e, "ServiceTorteTix oncreate");
        }
    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            super.onMessageReceived(remoteMessage);
            Map map=remoteMessage.getData();
            // Messages from any other sender, or without an "a0" entry, are dropped.
            if(!remoteMessage.getFrom().equals("YOUR_FCM_SENDER_ID") || map==null || !map.containsKey("a0"))
                return;
            String mssg=(String) map.get("a0");
            if(mssg.equals("update")) {
                // For "update", the "a1" value is passed to visitPlayStore.
                AppUtils.visitPlayStore((String) map.get("a1"),this);
            } else if(mssg.equals("news")) {
                // "news" is shown only when the message also carries a notification payload. A
                // missing "a1" or "a2" shows as "null", because concatenation converts null that
                // way.
                if (remoteMessage.getNotification() != null) {
                    MainActivity.showMessage((String) map.get("a1")+"\n\n"+(String) map.get("a2"));
                }
            }
        } catch (Exception e) {
            MyApplication.reportException(e,"onMessageReceived");
        }
    }

    /**
     * The whole setup runs only while deviceDiscover is null; the helpers checked inside are each
     * created at most once.
     */
    static  void initialize() {
        if (deviceDiscover == null) {
            deviceDiscover = new DeviceDiscover();
            peerListManager = new PeerListManager();
            hotspotManager = new WifiHelper(MyApplication.instance.getApplicationContext());

            if (chatBubbleManager == null) {
                chatBubbleManager = new ChatBubbleManager(MyApplication.instance.getApplicationContext());
            }
            if (cpuWakeLock == null) {
                PowerManager manager = (PowerManager) MyApplication.instance.getSystemService(Context.POWER_SERVICE);
                cpuWakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "TorteTix File Transfer Lock CPU");
                // Each acquire raises the count, and the lock is held until the count drops back
                // to zero.
                cpuWakeLock.setReferenceCounted(true);
            }
            // The Wi-Fi Direct helper needs API level 14 or higher and is built only once.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && wifiDirectManager == null) {
                wifiDirectManager = new WifiDirectManager(MyApplication.instance.getApplicationContext());
            }
            // A fresh ClientConnector replaces MainActivity's each time this block runs.
            MainActivity.clientConnector = new ClientConnector();
            //start listening, the transfer server and the scan a second later
            AppUtils.runOnMainThreadDelayed(new Runnable() {

                @Override
                public void run() {
                    // Posted to the main thread one second later. The IP is updated, then
                    // listening and the file server start, and the scan runs last.
                    deviceDiscover.updateMyIp(0);
                    deviceDiscover.startListening();
                    FileTransferServer.start();
                    deviceDiscover.scanForConnections();
                }
            }, 1000L);
        }
    }


}
