/*
 * Opens outgoing TCP links to peers and keeps the shared state used to watch them. connectPeerAuto
 * builds the static selector, lock and SelectorThread on first use, then starts a ConnectTask. The
 * task finds an address (argument, hotspot server address, discovered peer list or pendingUrl) and
 * retries the connect within an attempt budget. It then runs a four-message handshake and hands
 * the socket either to A_beginner_animation or to SocketTransfer.prepareNewSocket, sending status
 * codes to the UI thread along the way. SelectorThread, once running, reads messages from ready
 * channels through the index attached to each key and passes them to SocketTransfer.
 */
package com.tortetix.silferfiletransfer;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Client side of peer connections: connects to peers and watches
 * their sockets with a selector.
 */
public final class ClientConnector {

    /** Address or web URL to use for the next connection */
    public static String pendingUrl = "";

    /** Selector for non-blocking I/O operations */
    public static Selector selector;

    /** Lock for selector synchronization */
    public static ReentrantLock selectorLock;

    /** Array of socket channels for peer connections */
    public static SocketChannel[] channels;

    /**
     * Compared against 499 when deciding whether another connection may start.
     */
    public static int channelCount;

    /** Selector thread for monitoring socket events */
    public static SelectorThread selectorThread;

    /**
     * Its size is checked in connectPeerAuto: while it holds any entry, a connection may start
     * even at 499 or more counted channels. Both the constructor and the lazy setup replace it
     * with a new empty list.
     */
    static List<Integer> pendingIds;

    /**
     * Allocated as a one-element array during the lazy setup in connectPeerAuto.
     */
    static long[] counters;

    /**
     * Constructor initializes socket channels array and pending list.
     */
    public ClientConnector() {
        // Resets shared static state, so every instance sees the same arrays.
        channels = new SocketChannel[1];
        // Constructing another instance replaces pendingIds for all callers, so any entries added
        // before are dropped.
        pendingIds = new ArrayList<>();
    }

    /**
     * Initiates connection to a peer device.
     *
     * @param s IP address or URL to connect to
     */
    final void connectPeer(String s) {
        // A null query means a failure later shows the plain failure message in onProgressUpdate.
        connectPeerAuto(s, "auto", null);
    }

    /**
     * Connects to a peer device with specified connection mode.
     *
     * @param ip IP address of the peer
     * @param mode Connection mode ("auto", "wifi direct", etc.)
     * @param query Optional extra arguments handed to the new connection
     */
    final void connectPeerAuto(String ip, String mode, String[] query) {
        // Any exception here, including one from Selector.open, is reported and turned into a
        // stopped search animation rather than passed to the caller.
        try {
            // Shared selector state is created lazily on the first connection and kept while
            // selectorThread is set.
            if (selectorThread == null) {
                counters = new long[1];
                pendingIds = new ArrayList<>();
                // selectorThread is assigned before Selector.open, so after this block runs once
                // it is skipped on every later call, even one made after an exception further
                // down.
                selectorThread = new SelectorThread();
                channelCount = 0;
                selector = Selector.open();
                selectorLock = new ReentrantLock();
                // An existing activeTransfers list is kept, so transfers already recorded survive
                // this setup.
                if (SocketTransfer.activeTransfers == null) {
                    SocketTransfer.activeTransfers = new ArrayList<>();
                }
            }
            // A connection starts only while pendingIds has entries or fewer than 499 channels are
            // counted. Otherwise the search animation is stopped and nothing is attempted.
            if (pendingIds.size() != 0 || channelCount < 499) {
                // The raw AsyncTask receives a String[] as its varargs array, which is why
                // doInBackground can cast it straight back. Since API 11, execute runs tasks one
                // after another on the shared serial executor.
                new ConnectTask(query).execute(new String[]{ip, mode});
            } else {
                ServiceTorteTix.hotspotManager.searchAnimationStopped = true;
            }
        } catch (Exception e) {
            // Setup failures also stop the search animation, the same signal as a refused attempt.
            ServiceTorteTix.hotspotManager.searchAnimationStopped = true;
            MyApplication.reportException(e, "Client F_connect_peer");
        }
    }

    /**
     * Asks the selector thread to stop and wakes the selector.
     */
    static void wakeSelector() {
        try {
            if (selectorThread != null) {
                // The flag alone is not enough, because select() blocks while no key is ready.
                // wakeup makes it return so the loop re-checks the flag. Errors, such as a
                // selector not yet opened, are ignored.
                selectorThread.stopRequested = true;
                selector.wakeup();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Asynchronous task for connecting to a peer device.
     * Handles multi-attempt connection with retry logic.
     */
    private final class ConnectTask extends AsyncTask {

        /** Optional extra arguments */
        private String[] query;

        /**
         * Constructor for connection task.
         *
         * @param query Optional extra arguments
         */
        public ConnectTask(String[] query) {
            // query is only passed through: it goes to prepareNewSocket or onConnectionCompleted
            // on success, and its nullness decides in onProgressUpdate whether the failure message
            // appears.
            this.query = query;
        }

        /**
         * Background thread execution for connection attempts.
         *
         * @param args Connection parameters [ip, mode]
         * @return 1 when connected, 0 when a web link was opened, -1 on failure
         */
        private Integer connectInBackground(String... args) {
            // Progress values sent: 1 means connected or a web link opened; 2 means failure; 3
            // means the network never came up and the hotspot was stopped; 4 means the QR scanner
            // was launched instead.
            SocketChannel sc = null;
            String ip;
            String mode;
            boolean hasIp;
            boolean hotspotEnabled;
            int attempts;
            try {
                ip = args[0];
                mode = args[1];
                // When false, the address is fetched again from the hotspot manager on every pass
                // of the retry loop below, not once.
                hasIp = !ip.equals("") && !ip.equals("0.0.0.0");
                // Captured once per task, so the two auto-mode checks below use this snapshot,
                // while the DISCONNECTED branch queries the hotspot state again on each pass.
                hotspotEnabled = ServiceTorteTix.hotspotManager.isHotspotEnabled();
                attempts = 0;
            } catch (Exception ex) {
                MyApplication.reportException(ex, "Client bgw_connect_doInBackground");
                publishProgress(new Integer[]{2});
                return -1;
            }
            try {
                while (true) {
                    // attempts is a shared budget. Sleeps and failures raise it, and the task
                    // gives up once it passes 15.
                    if (attempts > 15) {
                        publishProgress(new Integer[]{2});
                        return -1;
                    }
                    try {
                        // Read again on every pass, so a link that finishes setting up during a 1
                        // s wait is seen on the next pass.
                        NetworkInfo.DetailedState state = ServiceTorteTix.hotspotManager.getDetailedState();
                        // This applies only in auto mode without our own hotspot. While the link
                        // is still being set up, the task waits in 1 s steps. Reaching 10 attempts
                        // stops the hotspot and reports 3, so starting from zero this waits about
                        // 10 s.
                        if (!hotspotEnabled && mode.equals("auto") && state != null
                                && (state == NetworkInfo.DetailedState.OBTAINING_IPADDR
                                || state == NetworkInfo.DetailedState.CONNECTING
                                || state == NetworkInfo.DetailedState.AUTHENTICATING
                                || state == NetworkInfo.DetailedState.SUSPENDED
                                || (Build.VERSION.SDK_INT >= 16
                                && state == NetworkInfo.DetailedState.VERIFYING_POOR_LINK))) {
                            // The network connection is still being set up
                            if (attempts == 10) {
                                ServiceTorteTix.hotspotManager.resetWifiState(false);
                                publishProgress(new Integer[]{3});
                                return -1;
                            }
                            Thread.sleep(1000);
                            attempts++;
                            continue;
                        }

                        if (!hotspotEnabled && mode.equals("auto") && state != null && state != NetworkInfo.DetailedState.CONNECTED) {
                            boolean isP2pConnected = false;
                            if (state == NetworkInfo.DetailedState.DISCONNECTED) {
                                // On API 23+ a disconnected Wi-Fi state is accepted as a
                                // peer-to-peer link when the access point is on, the local address
                                // is in 192.168 and the SSID starts with "TorteTix".
                                if (Build.VERSION.SDK_INT < 23 || !ServiceTorteTix.hotspotManager.isHotspotEnabled()
                                        || !ServiceTorteTix.hotspotManager.getLocalIpAddress().startsWith("192.168")
                                        || !ServiceTorteTix.hotspotManager.getSsid().startsWith("TorteTix")) {
                                    // The first miss jumps attempts to 6 and waits 5 s once. A
                                    // second miss stops the hotspot and reports 3.
                                    if (attempts < 5) {
                                        attempts = 6;
                                        Thread.sleep(5000);
                                        continue;
                                    }
                                    ServiceTorteTix.hotspotManager.resetWifiState(false);
                                    publishProgress(new Integer[]{3});
                                    return -1;
                                }
                                // A disconnected state that passes all three checks waits 1 s and
                                // then continues to the address lookup and connect like a
                                // CONNECTED state.
                                isP2pConnected = true;
                                Thread.sleep(1000);
                            }
                            // Any other state that is not CONNECTED fails at once.
                            if (!isP2pConnected) {
                                publishProgress(new Integer[]{2});
                                return -1;
                            }
                        }
                        if (!hasIp) {
                            // With no usable argument, the hotspot server address is taken on
                            // every pass, so an address that appears later is picked up on a
                            // retry.
                            ip = ServiceTorteTix.hotspotManager.getServerAddress();
                            ServiceTorteTix.deviceDiscover.updateMyIp(0);
                        }

                        // attempts is counted before the address check, so waiting for an address
                        // also spends the budget.
                        attempts++;
                        // Example: if no address ever appears, each pass adds 1 and sleeps 1 s, so
                        // after about 16 passes the check at the top of the loop ends with status
                        // 2.
                        if (ip == null || ip.equals("")) {
                            Thread.sleep(1000);
                            continue;
                        }
                        if (ip.equals("0.0.0.0")) {
                            boolean foundPeer = false;
                            try {
                                // The loop iterates a clone, so changes to peers cannot disturb
                                // it. The last peer matching peerName wins.
                                for (DeviceDiscover.Peer peer : (ArrayList<DeviceDiscover.Peer>) ServiceTorteTix.deviceDiscover.peers.clone()) {
                                    if (peer.name.equals(ServiceTorteTix.hotspotManager.targetSsid)) {
                                        ip = peer.ip;
                                        foundPeer = true;
                                    }
                                }
                            } catch (Exception e) {
                            }
                            if (!foundPeer) {
                                // With no peer found, pendingUrl decides what happens. Empty
                                // starts the QR scanner (status 4). An http link is opened and the
                                // task returns 0. Anything else is used as the address. Each use
                                // clears pendingUrl, so it applies once.
                                if (ClientConnector.pendingUrl.equals("")) {
                                    // Status 4 only stops the search animation in
                                    // onProgressUpdate; no failure message is shown.
                                    QrScanFragment.startQrScanner();

                                    publishProgress(new Integer[]{4});
                                    return -1;
                                }
                                if (ClientConnector.pendingUrl.startsWith("http")) {
                                    String url = ClientConnector.pendingUrl;
                                    MainActivity.mainActivityRef.get();
                                    AppUtils.handleStoragePath(url);
                                    // Clearing here keeps the same link from being handled again
                                    // by the pendingUrl check a few lines below or by a later
                                    // task.
                                    ClientConnector.pendingUrl = "";
                                    ServiceTorteTix.hotspotManager.searchAnimationStopped = true;
                                    publishProgress(new Integer[]{1});
                                    return 0;
                                }
                                ip = ClientConnector.pendingUrl;
                                ClientConnector.pendingUrl = "";
                            }
                        }
                        // A pending value overrides even a resolved address. openWebLink reads
                        // pendingUrl before it is cleared, so keep that order.
                        if (!ClientConnector.pendingUrl.equals("")) {
                            if (ClientConnector.pendingUrl.startsWith("http")) {
                                String url = ClientConnector.pendingUrl;
                                MainActivity.mainActivityRef.get();
                                AppUtils.handleStoragePath(url);
                                ServiceTorteTix.peerListManager.openWebLink(ClientConnector.pendingUrl, null);
                                ClientConnector.pendingUrl = "";
                                ServiceTorteTix.hotspotManager.searchAnimationStopped = true;
                                publishProgress(new Integer[]{1});
                                return 0;
                            }
                            // As above, a non-http value replaces the resolved address and is
                            // cleared so it is used only once.
                            ip = ClientConnector.pendingUrl;
                            ClientConnector.pendingUrl = "";
                        }
                        // SocketChannel.open returns a channel in blocking mode, which the socket
                        // adaptor's timed connect and SoTimeout reads below require.
                        sc = SocketChannel.open();
                        // Buffers above 64 KB only affect the TCP window when set before connect,
                        // and they are set again afterwards. The connection uses port 1995 with a
                        // 1 s connect timeout and a 1 s read timeout during the handshake.
                        sc.socket().setReceiveBufferSize(1048576);
                        sc.socket().setSendBufferSize(1048576);
                        // A connect that takes longer than 1000 ms throws SocketTimeoutException
                        // and is handled by the first catch below; other failures, such as a
                        // refusal, go to the second.
                        sc.socket().connect(new InetSocketAddress(ip, 1995), 1000);
                        sc.socket().setSoTimeout(1000);
                        sc.socket().setReceiveBufferSize(1048576);
                        sc.socket().setSendBufferSize(1048576);
                        // The only normal exit from the retry loop; sc is then a connected socket
                        // for the handshake.
                        break;
                    } catch (SocketTimeoutException e2) {
                        // A timeout raises attempts to at least 5 and retries after 1 s. From 14
                        // on, retries run without sleeping until the budget ends.
                        if (attempts < 14) {
                            if (attempts < 5) {
                                attempts = 5;
                            }
                            Thread.sleep(1000);
                        }
                    } catch (Exception e3) {
                        // Other errors raise attempts to at least 8. From 14 on, in auto mode
                        // only, the message decides what happens. An unreachable peer is removed,
                        // a refusal is shown to the user, and anything else is tracked.
                        if (attempts < 14) {
                            if (attempts < 8) {
                                attempts = 8;
                            }
                            Thread.sleep(1000);
                            continue;
                        }
                        if (e3.toString().toLowerCase().contains("reach") && mode.equals("auto")) {
                            ServiceTorteTix.peerListManager.removePeer(ip);
                            sc = null;
                        } else if (e3.toString().toLowerCase().contains("refused") && mode.equals("auto")) {
                            MainActivity.showMessage(AppUtils.getResourceString(R.string.m71));
                        } else if (mode.equals("auto")) {
                            MyApplication.trackEvent("Rever", "Client 0", e3.toString(), -1L);
                        }
                    }
                }

                try {
                    // Both references are in/out values for readFromChannel: the caller passes a
                    // starting timeout (50 here, 20 for later reads) and false. After the call, -1
                    // in timeoutRef or a still-false doneRef means the read failed.
                    AtomicReference<Integer> timeoutRef = new AtomicReference<>(50);
                    AtomicReference<Boolean> doneRef = new AtomicReference<>(false);
                    // First handshake step. "maximo" and "own" end the attempt, only the first
                    // with a message. Otherwise the value is a number, and numbers above 1,000,000
                    // switch to the versioned handshake. The reply is mixValue of that number.
                    String size = SocketTransfer.readFromChannel(sc, timeoutRef, doneRef, true);
                    if (timeoutRef.get() == -1 || !doneRef.get()) {
                        publishProgress(new Integer[]{2});
                        MainActivity.showMessage(AppUtils.getResourceString(R.string.m43) + "\n" + AppUtils.getResourceString(R.string.m44));
                        sc.close();
                        return -1;
                    }
                    if (size.equals("maximo")) {
                        MainActivity.showMessage(AppUtils.getResourceString(R.string.m46));
                        sc.close();
                        publishProgress(new Integer[]{2});
                        return -1;
                    }
                    if (size.equals("own")) {
                        sc.close();
                        publishProgress(new Integer[]{2});
                        return -1;
                    }
                    // Any other text makes parseLong throw; the handshake catch then closes the
                    // socket and reports status 2.
                    long maxSize = Long.parseLong(size);
                    boolean versionHandshake;
                    // Example: "1500000" selects the versioned handshake and "800" the plain one.
                    // The choice shapes both the challenge sent and how the reply is parsed.
                    if (maxSize > 1000000) {
                        versionHandshake = true;
                    } else {
                        versionHandshake = false;
                    }
                    SocketTransfer.writeStringToChannel(sc, String.valueOf(AppUtils.mixValue(maxSize)));

                    // The same references are reset before every read, because readFromChannel
                    // leaves its results in them.
                    timeoutRef.set(20);
                    doneRef.set(false);
                    // Only the arrival of this answer is checked; its content is not used.
                    SocketTransfer.readFromChannel(sc, timeoutRef, doneRef, true);
                    if (timeoutRef.get() == -1 || !doneRef.get()) {
                        publishProgress(new Integer[]{2});
                        sc.close();
                        return -1;
                    }
                    // nextInt(9000000) yields 0 to 8999999, so the challenge lies in 1000001 to
                    // 10000000. The versioned form prefixes it with our versionCode and a colon.
                    long randomValue = new SecureRandom().nextInt(9000000) + 1000001;
                    // Computed before sending, so the peer's answer can be compared with it once
                    // it arrives.
                    long mixed = AppUtils.mixValue(randomValue);
                    if (!versionHandshake) {
                        SocketTransfer.writeStringToChannel(sc, String.valueOf(randomValue));
                    } else {
                        // getPackageInfo may throw if the package is not found, which the
                        // handshake catch treats as a failure.
                        SocketTransfer.writeStringToChannel(sc,
                                MyApplication.instance.getPackageManager()
                                        .getPackageInfo(MyApplication.instance.getPackageName(), 0).versionCode + ":"
                                        + String.valueOf(randomValue));
                    }

                    timeoutRef.set(20);
                    doneRef.set(false);
                    // This reply carries the peer's answer to our challenge, with a version prefix
                    // in the versioned handshake.
                    String response = SocketTransfer.readFromChannel(sc, timeoutRef, doneRef, true);
                    if (timeoutRef.get() == -1 || !doneRef.get()) {
                        publishProgress(new Integer[]{2});
                        sc.close();
                        return -1;
                    }
                    int peerVersion;
                    if (versionHandshake) {
                        // Versioned replies look like "42:123456". The part before the colon
                        // becomes rank and is passed on with the socket.
                        peerVersion = Integer.parseInt(response.substring(0, response.indexOf(":")));
                        response = response.substring(response.indexOf(":") + 1);
                    } else {
                        peerVersion = 0;
                    }
                    // The peer must answer with mixValue of our challenge. A reply outside int
                    // range throws and counts as a failure.
                    if (mixed != Integer.parseInt(response)) {
                        publishProgress(new Integer[]{2});
                        sc.close();
                        return -1;
                    }
                    if (mode.equals("wifi direct")) {
                        // Our identity is an optional "@P2P@" marker, then model code "1" (which
                        // DeviceGridAdapter shows as Android), then the saved name or "TorteTix".
                        SocketTransfer.writeStringToChannel(sc, "@P2P@1" + MyApplication.instance.getSharedPreferences("user_preference", Context.MODE_PRIVATE).getString("name", "TorteTix"));
                    } else {
                        SocketTransfer.writeStringToChannel(sc, "1" + MyApplication.instance.getSharedPreferences("user_preference", Context.MODE_PRIVATE).getString("name", "TorteTix"));
                    }
                    // The identity reply gets a 60 s read timeout instead of 1 s.
                    sc.socket().setSoTimeout(60000);
                    timeoutRef.set(20);
                    doneRef.set(false);
                    response = SocketTransfer.readFromChannel(sc, timeoutRef, doneRef, true);
                    if (timeoutRef.get() == -1 || !doneRef.get()) {
                        publishProgress(new Integer[]{2});
                        sc.close();
                        return -1;
                    }
                    // Status 1 is sent before the reply is parsed. If parsing below throws, the
                    // catch then also sends status 2.
                    publishProgress(new Integer[]{1});
                    DeviceDiscover.Peer userDevice = new DeviceDiscover.Peer();
                    // The reply is the marker, one model character, then the name: "@P2P@0Laptop"
                    // gives model "0" and name "Laptop". Peer-to-peer peers are added with count
                    // -1 and a non-null extra, which DeviceGridAdapter shows in its alternate
                    // colour.
                    if (response.startsWith("@P2P@")) {
                        // A reply shorter than six characters throws here; a longer one yields the
                        // sixth character as the model.
                        userDevice.deviceModel = response.substring(5, 6);
                        userDevice.count = -1;
                        // The same as substring(6): everything after the marker and the model
                        // character.
                        userDevice.name = response.substring(5).substring(1);
                        userDevice.ip = ip;
                        userDevice.rank = peerVersion;
                        userDevice.extra = "";
                        ServiceTorteTix.peerListManager.addPeer(userDevice);
                    } else {
                        // Peers without the marker are not added to the peer list here, and their
                        // count, ip and extra are not set.
                        userDevice.deviceModel = response.substring(0, 1);
                        userDevice.name = response.substring(1);
                        userDevice.rank = peerVersion;
                    }
                    // The peer's address is registered with the web share server only while it is
                    // running.
                    if (WebShareServer.running) {
                        WebShareServer server = ServiceTorteTix.webShareServer;
                        server.addHost(ip);
                    }
                    // While A_beginner_animation is alive and A_beginner_mode.launchCount is 2, it
                    // takes the socket. Otherwise SocketTransfer.prepareNewSocket gets it, with model
                    // plus name.
                    if (A_beginner_animation.isInstanceAlive() && A_beginner_mode.launchCount == 2) {
                        A_beginner_animation.instance.get().onConnectionCompleted(sc, query, userDevice);
                    } else {
                        // The combined label puts the model first, for example "0Laptop" for model
                        // "0" and name "Laptop".
                        SocketTransfer.prepareNewSocket(sc, false, query, userDevice.deviceModel + userDevice.name, peerVersion);
                    }
                    return 1;
                } catch (Exception e5) {
                    // Any handshake error closes the socket and reports failure.
                    publishProgress(new Integer[]{2});
                    // Closing here also covers failures after the socket was handed on, since the
                    // same channel is closed.
                    sc.close();
                    return -1;
                }
            } catch (Exception ex) {
                // Catches what escapes the loop, such as an InterruptedException from a sleep or a
                // failed close in the handshake catch.
                MyApplication.reportException(ex, "Client bgw_connect_doInBackground");
                publishProgress(new Integer[]{2});
                return -1;
            }
        }

        /**
         * Runs the connection attempts off the UI thread.
         */
        @Override
        protected final Object doInBackground(Object[] objArr) {
            // The cast succeeds because execute was given a String[] directly as its varargs
            // array.
            return connectInBackground((String[]) objArr);
        }

        /**
         * Called for UI updates during background work.
         *
         * @param objArr Progress values: [status]
         */
        @Override
        protected final void onProgressUpdate(Object[] objArr) {
            // publishProgress is always given Integer[] arrays, so this cast holds. Any failure
            // here is swallowed, because this runs on the UI thread.
            Integer[] args = (Integer[]) objArr;
            try {
                int status = args[0];
                // Every status stops the search animation. Only status 2 gets a visible reaction, and
                // the plain message is skipped when query arguments were given.
                ServiceTorteTix.hotspotManager.searchAnimationStopped = true;
                if (status == 2) {
                    if (A_beginner_mode.launchCount == 2 && A_beginner_animation.isInstanceAlive()) {
                        A_beginner_animation.instance.get().onConnectionCompleted(null, null, null);
                    } else if (this.query == null) {
                        MainActivity.showMessage(AppUtils.getResourceString(R.string.m8));
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Called after background execution completes.
         */
        @Override
        protected final void onPostExecute(Object obj) {
        }
    }

    /**
     * Thread that monitors socket events via the selector.
     */
    public static final class SelectorThread extends Thread {
        /** Flag indicating if thread should stop */
        boolean stopRequested = false;
        /**
         * Creating the thread does not start it. run needs selector and selectorLock, which
         * connectPeerAuto creates in the same setup block that builds this thread.
         */
        SelectorThread() { }


        /**
         * Run until stopRequested is set by wakeSelector; the lock gate and wakeup together let
         * other threads change registrations between selects.
         */
        @Override
        public final void run() {
            try {
                // The flag is checked once per select round, so a stop request takes effect after
                // the current batch of keys has been handled.
                while (!this.stopRequested) {
                    // Locking then unlocking acts as a gate: while another thread holds
                    // selectorLock, this thread waits here before select().
                    // SelectableChannel.register blocks during a select, so a thread that needs to
                    // register can hold the lock and call wakeup.
                    selectorLock.lock();
                    selectorLock.unlock();
                    // Zero ready keys follows a wakeup, so loop back and re-check stopRequested.
                    if (selector.select() == 0) {
                        continue;
                    }
                    Iterator<SelectionKey> keyIterator = selector.selectedKeys().iterator();
                    while (keyIterator.hasNext()) {
                        SelectionKey key = null;
                        int channelIndex = -1;
                        try {
                            key = keyIterator.next();
                            if (!key.isValid()) {
                                keyIterator.remove();
                                continue;
                            }
                            // The key's attachment is the index into channels.
                            channelIndex = (Integer) key.attachment();
                            if (key.isReadable()) {

                                // Each read from a ready channel gets a starting timeout of 10000
                                // in timeoutRef, in place of the 20 or 50 used during the client
                                // handshake.
                                int timeout = 10000;
                                AtomicReference<Integer> timeoutRef = new AtomicReference<>(Integer.valueOf(timeout));
                                AtomicReference<Boolean> doneRef = new AtomicReference<>(false);
                                // The channel is found through the attached index, so channels and
                                // the key attachments must stay aligned for the life of each
                                // registration.
                                String message = SocketTransfer.readFromChannel(channels[channelIndex], timeoutRef, doneRef, false);
                                // A timeout value of -1 after the read ends this channel: the key
                                // is cancelled and its slot disposed.
                                if (timeoutRef.get() == -1) {
                                    key.cancel();
                                    SocketTransfer.disposeSocket(channelIndex, false);
                                } else {
                                    // The index goes with the message, so SocketTransfer can tell
                                    // which peer slot it came from.
                                    SocketTransfer.addNewMessage(message, channelIndex, false);
                                }
                            }
                            // The selector never removes handled keys from selectedKeys itself, so
                            // each is removed here.
                            keyIterator.remove();
                        } catch (Exception e2) {
                            // channelIndex is still -1 if next() or the attachment cast threw, and
                            // then no slot is disposed.
                            if (channelIndex != -1) {
                                SocketTransfer.disposeSocket(channelIndex, false);
                            }
                            keyIterator.remove();
                            try {
                                // key is still null if next() itself threw, so cancel is guarded.
                                key.cancel();
                            } catch (Exception e10) {
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // An exception outside the per-key handling, such as a failing select or a missing
                // lock, ends the thread after reporting. stopRequested stays false in that case.
                MyApplication.reportException(e, "Clint Bgw_Wait_Event");
            }
        }
    }
}
