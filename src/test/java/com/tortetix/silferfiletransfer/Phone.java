/*
 * Drives one phone inside the current JVM. boot fakes a connected Wi-Fi network, DHCP data,
 * mounted storage and media playback through Robolectric shadows, stores the phone's name and
 * listen address in preferences and starts MainActivity. main and screen then stay as the shared
 * handles that every other helper uses, so boot must run first. pump advances the main looper in
 * real time so the app's background threads and sockets can make progress, and most UI helpers
 * pump after acting. The remaining methods read the Connect, Friends and chat views into short
 * strings, and open or close child screens the way the system stacks activities.
 */
package com.tortetix.silferfiletransfer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: this JVM as one phone running the app. Its Wi-Fi shadow says it is connected to
 * {@code ssid} with the loopback address {@code ip}, and the app listens on that address.
 */
final class Phone {
    /**
     * Set by boot and read by nearly every helper below.
     */
    static MainActivity main;
    static org.robolectric.android.controller.ActivityController<MainActivity> screen;

    static void boot(String name, String ip, String ssid, String dhcpServer) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The update check is pointed at a local file before any activity starts.
        checkUpdatesLocally();
        // Preferences are committed before the activity is built, so it reads them when it starts.
        app.getSharedPreferences("user_preference", 0).edit().putBoolean("welcome", false)
                .putString("name", name).putString("listen_address", ip).commit();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The connection info reports the given address and SSID with a completed supplicant
        // state, which is what a phone that has joined a network shows.
        Shadows.shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        Shadows.shadowOf(info).setSSID(ssid);
        Shadows.shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        Shadows.shadowOf(wifi).setConnectionInfo(info);
        dhcp(ip, dhcpServer);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNet = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiNet);
        Shadows.shadowOf(cm).setActiveNetworkInfo(wifiNet);
        // The broadcast is sticky, so receivers registered later, when the activity starts, still
        // receive the joined state.
        app.sendStickyBroadcast(joined());
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        String storage = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        // Reports external storage as 1048576 blocks, half of them free and available.
        org.robolectric.shadows.ShadowStatFs.registerStats(storage, 1 << 20, 1 << 19, 1 << 19);
        // Every media source reports a 4000 ms duration and no preparation delay.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(4000, 0));
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        // Gives the app 2.5 s of real time to finish starting.
        pump(2500);
    }

    /**
     * Points the app's daily update check at a file on this machine that holds the app's own
     * version, so that a run reaches no other machine and no update is offered.
     */
    static void checkUpdatesLocally() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        java.io.File version = new java.io.File(app.getCacheDir(), "version.txt");
        // The file holds the installed versionCode as decimal text.
        java.nio.file.Files.write(version.toPath(), String.valueOf(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), 0).versionCode).getBytes("UTF-8"));
        // A file: URI, so the check reads the file from disk.
        app.getSharedPreferences("user_preference", 0).edit().putString("update_url", version.toURI().toString()).commit();
    }

    /** The address that the network's DHCP server gives this phone, and the server's own. */
    static void dhcp(String ip, String server) throws Exception {
        dhcp(ip, server, "255.0.0.0");
    }

    static void dhcp(String ip, String server, String netmask) throws Exception {
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo keeps addresses as ints in the byte order that toInt produces.
        dhcp.ipAddress = toInt(ip);
        dhcp.serverAddress = toInt(server);
        dhcp.netmask = toInt(netmask);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        Shadows.shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /** The Wi-Fi Direct radio says that a group has formed, its owner at this address on this machine. */
    static void groupFormed(String owner) throws Exception {
        android.net.wifi.p2p.WifiP2pInfo group = new android.net.wifi.p2p.WifiP2pInfo();
        group.groupFormed = true;
        group.groupOwnerAddress = InetAddress.getByName(owner);
        Context app = RuntimeEnvironment.getApplication();
        android.net.wifi.p2p.WifiP2pManager p2p = (android.net.wifi.p2p.WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE);
        // Registers the group on the app's own channel, so the app's connection-info request
        // returns this group.
        Shadows.shadowOf(p2p).setConnectionInfo(ServiceTorteTix.wifiDirectManager.channel, group);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        // Sent after the info is set, so the app's receiver finds the group when it asks for it.
        app.sendBroadcast(new android.content.Intent(android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(android.net.wifi.p2p.WifiP2pManager.EXTRA_NETWORK_INFO, connected));
    }

    /** What the radio says once the phone has joined the network in its connection info. */
    static android.content.Intent joined() {
        return new android.content.Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED);
    }

    static int toInt(String ip) throws Exception {
        byte[] b = InetAddress.getByName(ip).getAddress();
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }

    /** Runs the main looper alongside the app's own threads, in real time. */
    static void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each round lets the main looper run for 20 ms and then sleeps 20 ms so the app's
            // other threads get real time. An interrupt ends the pump early.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Checks first, then pumps 100 ms between checks; a final check after the deadline
            // means a condition that turns true on the last pump still counts.
            if (condition.call()) return true;
            pump(100);
        }
        return condition.call();
    }

    /**
     * The devices on the Connect tab's grid: each its name, then " web" for a web share and
     * " direct" for one in the Wi-Fi Direct colour.
     */
    static List<String> grid() {
        android.widget.GridView grid = main.gridView;
        List<String> shown = new ArrayList<>();
        // A hidden grid reports no cells.
        for (int i = 0; grid.isShown() && i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            DeviceDiscover.Peer device = (DeviceDiscover.Peer) cell.findViewById(R.id.iv_photo).getTag();
            // A cell counts as direct when its background colour equals the c179 colour resource.
            boolean direct = ((android.graphics.drawable.ColorDrawable) cell.getBackground()).getColor() == main.getResources().getColor(R.color.c179);
            // The photo view's tag carries the device, and an address that starts with http marks
            // a web share.
            shown.add(((TextView) cell.findViewById(R.id.tv_name)).getText() + (device.ip != null && device.ip.startsWith("http") ? " web" : "")
                    + (direct ? " direct" : ""));
        }
        return shown;
    }

    /** The names on the peer cards of the Friends tab. */
    static List<String> friends() {
        List<String> names = new ArrayList<>();
        ViewGroup cards = FriendsFragment.contentLayout.get();
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            names.add(((TextView) card.findViewById(R.id.tv_name_phone)).getText().toString());
        }
        return names;
    }

    /** Each peer card of the Friends tab: its name, then "on", or "gone" once its link is closed. */
    static List<String> friendStates() {
        List<String> states = new ArrayList<>();
        ViewGroup cards = FriendsFragment.contentLayout.get();
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            android.graphics.drawable.Drawable state = card.findViewById(R.id.imv_state).getBackground();
            // Only a solid red background means gone; any other drawable counts as on.
            boolean gone = state instanceof android.graphics.drawable.ColorDrawable
                    && ((android.graphics.drawable.ColorDrawable) state).getColor() == android.graphics.Color.RED;
            states.add(((TextView) card.findViewById(R.id.tv_name_phone)).getText() + (gone ? " gone" : " on"));
        }
        return states;
    }

    /** The QR scanner, started as the Connect tab starts it, reads this text. */
    static void scanQr(String qr) {
        QrScanFragment.startQrScanner();
        // Answers the scanner intent that the app just started, straight away, with qr_text as the
        // scanned text.
        org.robolectric.shadows.ShadowActivity.IntentForResult scan = Shadows.shadowOf(main).getNextStartedActivityForResult();
        Shadows.shadowOf(main).receiveResult(scan.intent, android.app.Activity.RESULT_OK, new android.content.Intent().putExtra("qr_text", qr));
    }

    /** Scans the other phone's QR code on the Connect tab, and waits for its peer card. */
    static void joinByQr(String qr, String peerName) throws Exception {
        scanQr(qr);
        // Allows 20 s for the connection to produce a card with this name.
        if (!waitFor(() -> friends().contains(peerName), 20000)) throw new AssertionError("no peer " + peerName);
    }

    /** Waits for the app to start a screen of this type, as the system would see it. */
    static android.content.Intent started(Class<?> type) {
        // Tries up to 200 times and pumps 100 ms whenever nothing new has been started, so it
        // waits about 20 s at most. Intents of other types are consumed and dropped.
        for (int i = 0; i < 200; i++) {
            android.content.Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent == null) pump(100);
            else if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) return intent;
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    /**
     * In the file picker that the app has started, the Files tab: ticks these files of a folder,
     * or the whole folder when none are given.
     */
    static org.robolectric.android.controller.ActivityController<A_FilePicker> pickFiles(java.io.File folder, java.io.File... files) throws Exception {
        org.robolectric.android.controller.ActivityController<A_FilePicker> picker = open(A_FilePicker.class, started(A_FilePicker.class));
        pump(1000);
        ((android.support.v4.view.ViewPager) picker.get().findViewById(R.id.pager)).setCurrentItem(4);
        pump(1000);
        FileBrowserFragment tab = FileBrowserFragment.fragmentRef.get();
        // The folder's parent is opened first so that the folder's row is listed, then the folder
        // itself is opened.
        open(tab.listView, folder.getParent());
        open(tab.listView, folder.getPath());
        // With no files given, the tab's own selection area is clicked, which ticks the open
        // folder as a whole.
        if (files.length == 0) tab.getView().findViewById(R.id.rl_selected).performClick();
        for (java.io.File file : files) click(tab.listView, find(tab.listView, file.getPath()));
        pump(300);
        return picker;
    }

    /** Opens a screen over the main one, which stops behind it, as the system does for the intent that the app started. */
    static <T extends android.app.Activity> org.robolectric.android.controller.ActivityController<T> open(Class<T> type, android.content.Intent intent) {
        // The main screen pauses before the new one is set up and stops after it, the order the
        // system uses when one activity covers another.
        screen.pause();
        org.robolectric.android.controller.ActivityController<T> opened = Robolectric.buildActivity(type, intent).setup();
        screen.stop().saveInstanceState(new android.os.Bundle());
        return opened;
    }

    /** Once a screen has finished itself, takes it down, and the main screen comes back. */
    static void close(org.robolectric.android.controller.ActivityController<?> activity) {
        pump(500);
        // A screen that has not finished is left open, so callers must make it finish first.
        if (!activity.get().isFinishing()) return;
        // The child pauses, the main screen restarts and resumes, then the child stops and is
        // destroyed.
        activity.pause();
        screen.restart().resume();
        activity.stop().destroy();
    }

    /** The tag of the chat window in front, or "none". */
    static String topChat() {
        android.support.v4.app.FragmentManager fm = main.getSupportFragmentManager();
        // An empty back stack reports none; otherwise the topmost entry's name is returned.
        return fm.getBackStackEntryCount() == 0 ? "none" : fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
    }

    static List<View> chatPanels(String tag) {
        // Throws NullPointerException when no fragment has this tag.
        ViewGroup panels = main.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.chat_ln_content);
        List<View> list = new ArrayList<>();
        for (int i = 0; i < panels.getChildCount(); i++) list.add(panels.getChildAt(i));
        return list;
    }

    /**
     * The panels of a chat window in order: "> " for one this phone sent and "< " for one it
     * received, then a text panel's text, or "voice" for a voice message.
     */
    static List<String> chat(String tag) {
        List<String> texts = new ArrayList<>();
        for (View panel : chatPanels(tag)) {
            // End gravity marks a panel as sent by this phone; any other gravity counts as
            // received.
            boolean sent = ((android.widget.LinearLayout.LayoutParams) panel.getLayoutParams()).gravity == android.view.Gravity.END;
            texts.add((sent ? "> " : "< ") + (panel instanceof TextView ? ((TextView) panel).getText().toString() : "voice"));
        }
        return texts;
    }

    /** Types a message into a chat window and presses its send button. */
    static void say(String tag, String text) {
        View chat = main.getSupportFragmentManager().findFragmentByTag(tag).getView();
        // Fails when the message bar is hidden, before any text is typed.
        if (!chat.findViewById(R.id.rl_chat_msg).isShown()) throw new IllegalStateException("no message bar");
        ((TextView) chat.findViewById(R.id.edt_chat)).setText(text);
        chat.findViewById(R.id.chat_ib_send_msg).performClick();
        pump(500);
    }

    /** In a chat window, picks an item of its menu. */
    static void chatMenu(String tag, String title) throws Exception {
        main.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.chat_ib_settings).performClick();
        if (!clickMenuItem(title)) throw new IllegalStateException("no menu item " + title);
        pump(300);
    }

    /** Puts a file of this many bytes, made from the seed, where a test needs it. */
    static void fill(java.io.File file, int size, long seed) throws Exception {
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        // The same seed always gives the same bytes, so the receiving side can rebuild the content
        // to compare.
        new java.util.Random(seed).nextBytes(data);
        java.nio.file.Files.write(file.toPath(), data);
    }

    /** Touches a view and lifts the finger, as a tap does. */
    static void tap(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        // Both events are at (1, 1) and 50 ms apart in event time, which is a short press.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The row that a list shows for this position. */
    static View cell(android.widget.AdapterView<?> list, int position) {
        // Only rows on screen have child views, so a position that is off screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void click(android.widget.AdapterView<?> list, int position) {
        list.performItemClick(cell(list, position), position, position);
        pump(300);
    }

    /** The position of the item with this path in a list. */
    static int find(android.widget.AdapterView<?> list, String path) throws Exception {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Reads a public field named path by reflection, so any item type with such a field
            // works; an item without it throws NoSuchFieldException.
            if (path.equals(item.getClass().getField("path").get(item))) return i;
        }
        throw new AssertionError("no row " + path);
    }

    /** Taps the row with this path, a folder that then opens. */
    static void open(android.widget.AdapterView<?> list, String path) throws Exception {
        click(list, find(list, path));
        pump(700);
    }

    /** The text of the message dialog in front, or null. */
    static String shownMessage() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(R.id.tv_msg)).getText().toString();
    }

    /** The address of the page that the app has asked to be shown since the last call, if any. */
    static android.net.Uri viewed() {
        android.net.Uri page = null;
        // Drains every started intent and keeps the data of the last view intent; other intents
        // are discarded.
        for (android.content.Intent intent; (intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (android.content.Intent.ACTION_VIEW.equals(intent.getAction())) page = intent.getData();
        }
        return page;
    }

    /** Taps the item with this title in the popup menu that is showing, as a finger would. */
    static boolean clickMenuItem(String title) throws Exception {
        // Popup menus sit in windows of their own, outside the activity's views, so every window
        // root is searched through WindowManagerGlobal, which is reached by reflection.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object wm = global.getMethod("getInstance").invoke(null);
        for (String name : (String[]) global.getMethod("getViewRootNames").invoke(wm)) {
            View root = (View) global.getMethod("getRootView", String.class).invoke(wm, name);
            android.widget.ListView list = findList(root);
            if (list == null) continue;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof android.view.MenuItem && title.equals(String.valueOf(((android.view.MenuItem) item).getTitle()))) {
                    // The row view is built from the adapter instead of being taken from the list.
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                    return true;
                }
            }
        }
        return false;
    }

    private static android.widget.ListView findList(View view) {
        // Depth-first search that returns the first ListView it finds.
        if (view instanceof android.widget.ListView) return (android.widget.ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Presses a button of the dialog in front. */
    static void clickDialogButton(int id) {
        // Throws when no dialog has been shown or the dialog lacks that button.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }
}
