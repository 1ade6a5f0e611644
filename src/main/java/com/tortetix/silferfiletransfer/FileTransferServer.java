/*
 * Runs the receiving side of the transfer link. AcceptThread binds a blocking server socket and
 * accepts one connection at a time. Each connection goes through a handshake: a random-number
 * challenge, a version exchange and the peer's identity. The connection is then accepted
 * automatically or after a dialog, and is handed to SocketTransfer or to the beginner animation.
 * SelectorThread reads messages from registered client slots, using each key's attachment as the
 * index into clients. All state is static and shared by these threads and the UI, and holding lock
 * pauses both loops before their next blocking call.
 */
package com.tortetix.silferfiletransfer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

public final class FileTransferServer {
    /**
     * Remote IP strings of accepted connections, one entry per connection, so a host with several
     * links appears several times; start replaces the list, and AcceptThread counts entries to
     * limit connections per host.
     */
    public static List<String> connectedHosts;
    public static ServerSocketChannel serverChannel;
    /**
     * stop only turns the hotspot off when this equals 1.
     */
    public static int state = 0;
    public static Selector selector;
    public static String localAddress;
    /**
     * Used as a gate rather than to guard data: both loops lock and at once unlock it, so a thread
     * holding it holds them before their next accept or select.
     */
    public static ReentrantLock lock;
    public static AcceptThread acceptThread;
    public static SelectorThread selectorThread;

    /**
     * Client slots indexed by the integer attached to each selection key; start allocates it,
     * clientIds and clientNames with the same length.
     */
    public static SocketChannel[] clients;

    public static long[] clientIds;
    public static String[] clientNames;
    public static List<Integer> freeSlots;

    public static int clientCount;


    /**
     * Binds the listening socket, then loops accepting and handshaking with connections on this
     * thread, and posts the confirmation dialog to the main thread when needed.
     */
    public static final class AcceptThread extends Thread {
        /**
         * Only checked before each accept, and accept blocks, so a stop request takes effect after
         * the next connection arrives or the channel is closed.
         */
        boolean stopRequested =false;


        @Override
        public final void run() {
            try {


                // The channel stays blocking, so accept and the handshake reads below wait on this
                // thread.
                serverChannel = ServerSocketChannel.open();
                serverChannel.configureBlocking(true);
                serverChannel.socket().setReceiveBufferSize(1024 * 1024);

                //número de intentos de bind, con un segundo de espera entre ellos
                final int max_errors = 10;

                ServerSocket serverSocket = serverChannel.socket();

                // Up to 10 attempts with a 1 s sleep after each failure, so a busy address is
                // retried for about 10 s before the channel is closed and status 2 is reported.
                for (int i = 0; i < max_errors; i++) {
                    try {
                        // A backlog of 1 is requested, since connections are handshaked one at a
                        // time on this thread.
                        serverSocket.bind(new InetSocketAddress(AppUtils.listenAddress(), 1995), 1);

                        break;
                    } catch (Exception E) {
                        Thread.sleep(1000);
                        if (i == max_errors - 1) {
                            serverChannel.close();
                            reportStatus(2);
                            return;
                        }
                    }
                }


                // Status 1 reaches reportStatus on the main thread, where it only marks the
                // hotspot as ready.
                reportStatus(1);


                // The lock/unlock pair at the top of each pass blocks here while another thread
                // holds lock.
                while (!stopRequested) {

                    //espera a que se libere el bloqueo
                    lock.lock();
                    lock.unlock();

                    try {
                        // Throws AsynchronousCloseException when another thread closes
                        // serverChannel while this call waits, which ends the thread below.
                        SocketChannel client = serverChannel.accept();

                        client.socket().setSendBufferSize(1024 * 1024);
                        client.socket().setReceiveBufferSize(1024 * 1024);

                        client.configureBlocking(true);

                        Inet6Address ipv6 = null;

                        // The remote address, as an IPv4 or IPv6 string, becomes the host key used
                        // for the own-address check, the per-host limit, connectedHosts and the
                        // web share server.
                        InetAddress remoteAdress = ((InetSocketAddress) client.socket().getRemoteSocketAddress()).getAddress();
                        String localIp;

                        if (remoteAdress instanceof Inet6Address)
                            ipv6 = (Inet6Address) remoteAdress;

                        if (ipv6 == null) {
                            localIp = ((Inet4Address) remoteAdress).getHostAddress();
                        } else {
                            localIp = ipv6.getHostAddress();
                        }

                        //se rechazan las conexiones desde la propia dirección
                        if (ServiceTorteTix.deviceDiscover.localAddresses.contains(localIp)) {

                            // A connection from one of this device's own addresses gets the reply
                            // "own", then after a 100 ms pause it is closed.
                            SocketTransfer.writeStringToChannel(client, "own");
                            Thread.sleep(100);
                            client.close();
                            continue;
                        }

                        //se limita el número de conexiones aceptadas de un mismo host
                        if (A_beginner_mode.launchCount != 1) {
                            // Counts earlier accepted connections from the same IP; with four
                            // already recorded, a fifth is closed without reply. The limit is
                            // skipped when launchCount is 1.
                            int freeSlotCount = 0;
                            for (String hst : FileTransferServer.connectedHosts) {
                                if (localIp.equals(hst)) {
                                    freeSlotCount += 1;
                                }
                            }
                            if (freeSlotCount > 3) {
                                client.close();
                                continue;
                            }
                        }

                        // Every handshake read times out after one second; acceptance later sets
                        // the timeout back to 0.
                        client.socket().setSoTimeout(1000);

                        //protocolo de conexión
                        AtomicReference<Integer> status = new AtomicReference<Integer>(50);
                        // status is seeded before each read and checked for -1 afterwards, and the
                        // connection is dropped unless the read left this flag set to true.
                        AtomicReference<Boolean> timeout = new AtomicReference<Boolean>(false);

                        // nextInt(9000000) yields 0 to 8999999, so the challenge lies between
                        // 1000001 and 10000000.
                        final long rand = new SecureRandom().nextInt(9000000) + 1000001;

                        // The answer the client must send back is mixValue of the challenge,
                        // computed before the challenge is sent.
                        long mixedNumber_1 = AppUtils.mixValue(rand);

                        //enviamos el número aleatorio
                        SocketTransfer.writeStringToChannel(client, String.valueOf(rand));
                        status.set(20);
                        //se espera la respuesta correcta
                        timeout.set(false);
                        // Step one of the handshake: the reply must parse as a long equal to
                        // mixedNumber_1. Otherwise the socket is closed, and a non-numeric reply
                        // throws and is dropped by the catch below.
                        String message = SocketTransfer.readFromChannel(client, status, timeout, true);

                        if (status.get() == -1) {
                            client.close();
                            continue;
                        }
                        if (!timeout.get()) {
                            client.close();
                            continue;
                        }

                        if (mixedNumber_1 != Long.parseLong(message)) {

                            client.close();
                            continue;
                        }

                        // "ready" tells the client the challenge passed and it may send its own
                        // number.
                        SocketTransfer.writeStringToChannel(client, "ready");

                        //se lee "versión:número" o solo el número del cliente
                        status.set(100);
                        // A reply such as "3:4567890" gives apiVersion 3 and number 4567890, while
                        // a bare "4567890" leaves apiVersion 0.
                        String version = SocketTransfer.readFromChannel(client, status, timeout, true);

                        if (status.get() == -1) {
                            client.close();
                            continue;
                        }
                        if (!timeout.get()) {
                            client.close();
                            continue;
                        }

                        int apiVersion;
                        if (version.contains(":")) {
                            int sep = version.indexOf(":");
                            apiVersion = Integer.parseInt(version.substring(0, sep));
                            version = version.substring(sep+1);

                        } else {
                            apiVersion = 0;
                        }

                        // The server answers the client's challenge the same way. Clients at API
                        // version 0 get the bare mixed number, and newer clients get
                        // "versionCode:mixed".
                        long mixedNumber_2 = AppUtils.mixValue(Long.parseLong(version));
                        if (apiVersion == 0) {
                            SocketTransfer.writeStringToChannel(client, String.valueOf(mixedNumber_2));

                        } else {
                            int versionCode = MyApplication.instance.getPackageManager().getPackageInfo(MyApplication.instance.getPackageName(), 0).versionCode;
                            SocketTransfer.writeStringToChannel(client, versionCode + ":" + String.valueOf(mixedNumber_2));
                        }
                        // The third read carries the peer's identity: an optional "@P2P@" prefix,
                        // a one-character device model, then the name.
                        status.set(100);
                        message = SocketTransfer.readFromChannel(client, status, timeout, true);

                        if (status.get() == -1) {
                            client.close();
                            continue;
                        }
                        if (!timeout.get()) {
                            client.close();
                            continue;
                        }
                        DeviceDiscover.Peer peer = new DeviceDiscover.Peer();
                        boolean isP2P;
                        // For "@P2P@Xname", deviceModel becomes "X", message is cut to "Xname" and
                        // name to "name". Only such peers are added to the peer list, with count
                        // -1 and an empty extra.
                        if (message.startsWith("@P2P@")) {
                            isP2P = true;
                            peer.deviceModel = message.substring(5, 5+1);
                            peer.count = -1;
                            message = message.substring(5);
                            peer.name = message.substring(1);
                            peer.ip = localIp;
                            peer.extra = "";
                            ServiceTorteTix.peerListManager.addPeer(peer);

                        } else {
                            isP2P = false;
                            // Without the prefix the first character is the device model and the
                            // rest is the name.
                            peer.deviceModel = message.substring(0, 1);
                            peer.name = message.substring(1);

                        }
                        // recipient keeps the model character in front of the name, so the dialog
                        // shows recipient.substring(1).
                        final String recipient = message;


                        final String finalLocalIp = localIp;

                        SharedPreferences prefires = MyApplication.instance.getSharedPreferences("user_preference", Context.MODE_PRIVATE);

                        // When the preference is absent it defaults to true, so connections are
                        // accepted without asking unless the user turned it off.
                        if (prefires.getBoolean("auto_accept_connection", true)) {

                            // The accept reply echoes the P2P prefix when the client used it,
                            // followed by "1" and this device's name, with "TorteTix" as the
                            // default.
                            if (isP2P) {
                                SocketTransfer.writeStringToChannel(client, "@P2P@1" +  MyApplication.instance.getSharedPreferences("user_preference", Context.MODE_PRIVATE).getString("name", "TorteTix"));
                            } else {
                                SocketTransfer.writeStringToChannel(client, "1" + MyApplication.instance.getSharedPreferences("user_preference", Context.MODE_PRIVATE).getString("name", "TorteTix"));
                            }

                            // After acceptance the socket gets no read timeout, so long pauses in
                            // later transfers do not end the connection.
                            client.socket().setSoTimeout(0);

                            if (WebShareServer.running)
                                ServiceTorteTix.webShareServer.addHost(finalLocalIp);
                            // In normal mode the host is recorded for the per-host limit and the
                            // socket is handed to SocketTransfer. When launchCount is 1, the
                            // beginner animation gets the client and peer instead, if it is alive.
                            if (A_beginner_mode.launchCount != 1) {
                                connectedHosts.add(finalLocalIp);
                                SocketTransfer.prepareNewSocket(client, true, null, peer.deviceModel+peer.name, apiVersion);
                            } else {
                                if (A_beginner_animation.isInstanceAlive()){
                                    A_beginner_animation.instance.get().onUserConnected(client, peer);
                                }
                            }

                            // The loop goes straight back to accept; the code below runs only when
                            // confirmation is required.
                            continue;
                        }

                        //se pide confirmación al usuario en el hilo principal
                        AppUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Runs on the main thread while the accept loop keeps going;
                                    // the client socket stays open with its one-second timeout
                                    // until the user answers.
                                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MyApplication.getTopActivity());

                                    View customView = MyApplication.getTopActivity().getLayoutInflater().inflate(R.layout.alert_dialog_confirm, null);

                                    ((TextView) customView.findViewById(R.id.tv_msg)).setText(String.format(AppUtils.getResourceString(R.string.m42), recipient.substring(1)));

                                    Button btnOk = (Button) customView.findViewById(R.id.btt_ok);
                                    Button btnNo = (Button) customView.findViewById(R.id.btt_no);
                                    btnNo.setText(R.string.no);
                                    btnOk.setText(R.string.accept);
                                    builder.setView(customView);
                                    final android.support.v7.app.AlertDialog alertDialog = builder.create();
                                    // Accept does the same steps as the auto-accept path, but on a
                                    // new thread, because Android forbids network I/O on the main
                                    // thread.
                                    btnOk.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {

                                                        if (isP2P) {
                                                            SocketTransfer.writeStringToChannel(client, "@P2P@1" +  MainActivity.mainActivityRef.get().getSharedPreferences("user_preference", Context.MODE_PRIVATE).getString("name", "TorteTix"));
                                                        } else {
                                                            SocketTransfer.writeStringToChannel(client, "1" + MainActivity.mainActivityRef.get().getSharedPreferences("user_preference", Context.MODE_PRIVATE).getString("name", "TorteTix"));
                                                        }

                                                        client.socket().setSoTimeout(0);

                                                        if (WebShareServer.running)
                                                            ServiceTorteTix.webShareServer.addHost(finalLocalIp);

                                                        if (A_beginner_mode.launchCount != 1) {
                                                            connectedHosts.add(finalLocalIp);
                                                            SocketTransfer.prepareNewSocket(client, true, null, peer.deviceModel+peer.name, apiVersion);
                                                        } else {
                                                            if (A_beginner_animation.isInstanceAlive()){
                                                                A_beginner_animation.instance.get().onUserConnected(client, peer);
                                                            }
                                                        }


                                                    } catch (Exception E) {

                                                    }
                                                }
                                            }).start();
                                            alertDialog.dismiss();
                                        }
                                    });


                                    // Refusing closes the client without a reply.
                                    btnNo.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {

                                                alertDialog.dismiss();
                                                client.close();


                                            } catch (Exception E) {

                                            }
                                        }
                                    });
                                    // Any failure building or showing the dialog is swallowed,
                                    // which leaves the client socket open and unanswered.
                                    alertDialog.show();
                                } catch (Exception Er) {

                                }
                            }
                        });



                    }catch (AsynchronousCloseException e){
                        // A close of serverChannel from another thread ends the loop; any other
                        // exception skips only the current connection.
                        return;
                    } catch (Exception e2) {

                    }
                }

            } catch (Exception e) {
                // Errors outside the per-connection block, such as opening the channel, are
                // reported and end the thread with status 3.
                MyApplication.reportException(e, "bgw_bindar_run");
                reportStatus(3);
            }
        }
    }
    /**
     * Sets the hotspot start button and info text for ready (true) or running (false). It does
     * nothing while the fragment's button reference is unset or cleared.
     */
    public static void updateUiState(final boolean ready) {
        try{
            if (HotspotFragment.startButton != null && HotspotFragment.startButton.get() != null) {
                // Called off the main thread, it posts itself to the main thread and returns, so
                // the views are only touched there.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    AppUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            updateUiState(ready);
                        }
                    });
                    return;
                }
                HotspotFragment.startButton.get().setEnabled(true);
                // Ready shows the start label and hides the info text; not ready shows the stop
                // label and makes the info text visible.
                if (ready) {
                    HotspotFragment.stateText.get().setText(R.string.btt_start);
                    ((ViewGroup)QrScanFragment.searchView.getParent()).findViewById(R.id.tv_info).setVisibility(View.GONE);
                } else {
                    HotspotFragment.stateText.get().setText(R.string.Terminar);
                    final ViewGroup parent = ((ViewGroup)QrScanFragment.searchView.getParent());
                    parent.findViewById(R.id.tv_info).setVisibility(View.VISIBLE);

                    // While the service has never connected, the info text is made to blink and
                    // the pager moves on to the next page.
                    if (ServiceTorteTix.neverConnect) {
                        try{
                            //hace parpadear el texto de información
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {

                                        // Captured from the parent found before the thread
                                        // started, so the blinking does not look the view up
                                        // again.
                                        final TextView tv;
                                        tv = (TextView) parent.findViewById(R.id.tv_info);
                                        Thread.sleep(1000);
                                        // 150 steps of 300 ms, about 45 s after a 1 s delay,
                                        // alternating the highlight colour at 14 sp on even steps
                                        // with the muted colour at 12 sp on odd steps.
                                        for (int i = 0; i < 150; i++) {
                                            if (i % 2 == 0) {
                                                AppUtils.runOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (tv != null) {
                                                            tv.setTextColor(MyApplication.instance.getResources().getColor(R.color.mycolor));
                                                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                                        }
                                                    }
                                                });
                                            }
                                            else {
                                                AppUtils.runOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (tv != null) {
                                                            tv.setTextColor(MyApplication.instance.getResources().getColor(R.color.black54));
                                                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                                        }
                                                    }
                                                });

                                            }
                                            Thread.sleep(300);
                                        }
                                    } catch (Exception e2) {

                                    }
                                }
                            }).start();
                        } catch (Exception e) {

                        }

                        //pasamos a la siguiente ficha
                        AppUtils.runOnMainThreadDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Runs 3000 ms after the call and switches the main pager to
                                    // page 1; failures, such as a cleared activity reference, are
                                    // ignored.
                                    MainActivity.mainActivityRef.get().pagerRef.get().setCurrentItem(1);
                                } catch (Exception E) {

                                }
                            }
                        }, 3000);
                    }
                }

            }
        } catch (Exception e) {
            MyApplication.reportException(e, "Servidor F_tb_start_server_dsb_ctrls");
        }
    }

    /**
     * Handles AcceptThread's result on the main thread. Code 1 means listening; code 2 means the
     * bind failed; code 3 and any other code mean an unexpected error. Codes 2 and 3 call stop and
     * show a message.
     */
    public static void reportStatus(final int code) {
        try{
            if (Looper.myLooper() != Looper.getMainLooper()) {

                final Runnable retry = new Runnable() {
                    @Override
                    public void run() {
                        reportStatus(code);

                    }
                };

                // From a background thread the call is re-posted to the main thread only while
                // QrScanFragment.searchView is set; otherwise the status is dropped.
                if (QrScanFragment.searchView != null) {
                    AppUtils.runOnMainThread(retry);
                }
                return;
            }


            // Every code, success or failure, marks the hotspot as ready before the switch.
            ServiceTorteTix.hotspotManager.hotspotReady = true;

            switch (code) {
                case 1:
                    break;
                case 2:
                    stop();
                    MainActivity.showMessage(AppUtils.getResourceString(R.string.m14));
                    break;
                case 3:
                    stop();
                    MainActivity.showMessage(AppUtils.getResourceString(R.string.m12));
                    break;
                default:
                    stop();
                    MainActivity.showMessage(AppUtils.getResourceString(R.string.m12));
            }
        }catch (Exception e) {
            MyApplication.reportException(e, "bgw_bindar_ReportProgress");
        }
    }




    /**
     * Prepares the shared state and starts AcceptThread. Any failure calls stop and reports the
     * exception.
     */
    public static void start(){
        try {
            // Hosts from an earlier run are forgotten, so the per-host limit starts at zero each
            // time.
            connectedHosts = new ArrayList<String>();
            // The client slot arrays are created only the first time, with one slot each, so later
            // starts keep existing slots and freeSlots.
            if (clients == null) {
                clients = new SocketChannel[1];
                clientIds = new long[1];
                clientNames = new String[1];
                freeSlots = new ArrayList<Integer>();
                clientCount = 0;
            }
            // A fresh lock and selector are created before the accept thread starts, so both loops
            // find them set.
            lock = new ReentrantLock();
            selectorThread = new SelectorThread();

            selector = Selector.open();

            acceptThread = new AcceptThread();
            acceptThread.start();

        } catch (Exception e) {
            stop();
            MyApplication.reportException(e, "Servidor F_start_server");
        }
    }

    /**
     * Waits on the selector for readable client channels. Each complete message read is passed to
     * SocketTransfer.addNewMessage with its slot index, and a slot whose read fails is disposed.
     */
    public static final class SelectorThread extends Thread {
        boolean stopRequested = false;


        @Override
        public final void run() {
            while (!stopRequested) {

                try {

                    //espera a que se libere el bloqueo
                    lock.lock();
                    lock.unlock();

                    // Zero ready keys, for example after wakeup, just loops back to the lock gate
                    // and the stop check.
                    if (selector.select() == 0) {
                        continue;
                    }


                    // Every key is removed from the selected set once handled, even on error; a
                    // key left there would be handed back on the next select.
                    Iterator<SelectionKey> iter = selector.selectedKeys().iterator();

                    while (iter.hasNext()) {
                        SelectionKey SK = null;
                        int clientIndex = -1;
                        try {
                            SK = iter.next();
                            // A key whose channel was cancelled or closed is dropped without
                            // reading.
                            if (!SK.isValid()) {
                                iter.remove();
                                continue;
                            }

                            //el adjunto de la key es el índice del cliente
                            clientIndex = (int) SK.attachment();

                            // The attachment must be an Integer slot index; any other attachment
                            // throws and goes to the cleanup in the catch.
                            if (SK.isReadable()) {



                                    AtomicReference<Integer> status = new AtomicReference<Integer>(10000);
                                    AtomicReference<Boolean> finished = new AtomicReference<Boolean>(false);
                                    String cmdResult = SocketTransfer.readFromChannel(clients[clientIndex], status, finished, false);

                                    // A status of -1 after the read marks a lost or closed
                                    // channel: the key is cancelled so the selector stops
                                    // reporting it, and the slot is disposed as server-side.
                                    if (status.get() == -1) {
                                        SK.cancel();
                                        SocketTransfer.disposeSocket(clientIndex, true);
                                    } else {
                                        SocketTransfer.addNewMessage(cmdResult, clientIndex, true);
                                    }
                            }

                            iter.remove();
                        } catch (Exception E2) {
                            // Cleanup runs in its own try, since SK is still null if iter.next()
                            // threw, and its errors are ignored.
                            try {
                                iter.remove();

                                if (clientIndex != -1)
                                    SocketTransfer.disposeSocket(clientIndex, true);
                                SK.cancel();


                            } catch (Exception E3) {

                            }


                        }
                    }


                } catch (Exception E) {
                    MyApplication.reportException(E, "Servidor Bgw_Wait_Event");
                }

            }
        }

    }

    /**
     * Turns the hotspot off only when state is 1; otherwise it does nothing.
     */
    static void stop() {
        try {

            // hotspotStopPending is set before the disable call so the hotspot manager can tell
            // this stop apart from other hotspot changes.
            if (state == 1) {
                ServiceTorteTix.hotspotManager.hotspotStopPending = true;
                ServiceTorteTix.hotspotManager.setHotspotEnabled(false, "", "", TorteTix_services.hotspotConfig);
            }

        } catch (Exception e) {
            MyApplication.reportException(e, "Servidor F_stoop_server");
        }
    }


    public static boolean running = true;

}
