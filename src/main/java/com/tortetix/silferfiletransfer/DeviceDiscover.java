/*
 * Finds other devices on the local network over UDP port 1995. Each device broadcasts a
 * colon-separated packet. A background thread started by startListening parses each packet it
 * receives into peers (one entry per sender IP) and httpPeers (web-share URLs, added or removed by
 * the packet's option). updateMyIp fills localAddresses and broadcastAddresses from the Wi-Fi or
 * hotspot state: the receiver uses the first to drop this device's own packets, and sendMessage
 * uses the second as targets when ip is empty. startListening must run before sendMessage or
 * announce, because they send through the socket it opens.
 */
package com.tortetix.silferfiletransfer;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

public final class DeviceDiscover {
    /**
     * One discovered device as parsed from a packet; ip holds either a bare host address (entries
     * in peers) or an http URL with a port (entries in httpPeers).
     */
    public static final class Peer {
        public String ip;
        public String name;
        public String deviceModel;
        public String extra;
        public int rank;
        public int count;
    }

    /**
     * peers and httpPeers are changed under ServiceTorteTix.peerListManager.lock, and listeners are
     * notified only after it is released.
     */
    public ArrayList<Peer> peers = new ArrayList<Peer>();
    public ArrayList<Peer> httpPeers = new ArrayList<Peer>();
    /**
     * Addresses of this device, and packets from any of them are skipped; updateMyIp rebuilds the
     * list and the receiver also adds a sender address that matches one of this device's
     * interfaces.
     */
    public ArrayList<String> localAddresses = new ArrayList<String>();
    /**
     * Targets for sendMessage with an empty ip; an entry is null when getBroadcastAddress finds no
     * connected Wi-Fi, and the send loop skips such entries.
     */
    public ArrayList<InetAddress> broadcastAddresses = new ArrayList<InetAddress>();
    /**
     * Checked once per pass by the receiving thread; startListening sets it to false before that
     * thread starts.
     */
    boolean stopped;
    DatagramSocket socket;
    /**
     * Compared with each sender's name to recognise packets from a device with this device's name;
     * it stays null if the preference lookup throws.
     */
    String userName;

    public DeviceDiscover () {
        try {
            // Falls back to "FileBeam" when no name has been saved.
            userName = MyApplication.instance.getSharedPreferences("user_preference", Context.MODE_PRIVATE).getString("name", "FileBeam");
        }
        catch(Exception ex){}
    }

    /**
     * Closes any earlier socket first so that binding port 1995 again does not collide with it,
     * then starts a thread that blocks in receive with no timeout (0) and handles one packet per
     * pass.
     */
    public final void startListening() {
        try {
            if(socket != null && !socket.isClosed()){
                socket.close();
            }
            socket = new DatagramSocket(new java.net.InetSocketAddress(AppUtils.listenAddress(), 1995));
            socket.setReuseAddress(false);
            socket.setBroadcast(true);
            socket.setSoTimeout(0);
            stopped = false;

            (new Thread(new Runnable() {
                public final void run() {
                    while (!stopped) {
                        try {
                            byte[] bwt = new byte[512];
                            DatagramPacket dgr = new DatagramPacket(bwt, bwt.length);
                            // The socket can be closed from outside, for example by a later
                            // startListening call, so the loop rebinds it instead of failing on
                            // every pass.
                            if (socket.isClosed()) {
                                socket = new DatagramSocket(new java.net.InetSocketAddress(AppUtils.listenAddress(), 1995));
                                socket.setReuseAddress(false);
                                socket.setBroadcast(true);
                                socket.setSoTimeout(0);
                            }
                            socket.receive(dgr);
                            // The buffer is 512 bytes, so a longer packet is cut at that length
                            // before it is parsed.
                            String msg = new String(dgr.getData(), 0, dgr.getLength());
                            // Broadcasts are also delivered back to the sending device, so this
                            // device's own announcements are dropped here.
                            if (localAddresses.contains(dgr.getAddress().getHostAddress())) continue;
                            if (!msg.startsWith("FileBeam")) continue;

                            boolean needUpdate = false;
                            try {
                                ServiceTorteTix.peerListManager.lock.lock();
                                // The expected layout is FileBeam:name:model:option:port: with a
                                // trailing colon. For "FileBeam:dev:1:0:8080:" sep1 to sep5 are 8,
                                // 12, 14, 16 and 21, which gives name dev, model 1, option 0 and
                                // port 8080. A missing field leaves a separator at -1, so
                                // substring throws and the catch below releases the lock and drops
                                // the packet; a colon inside the name shifts every later field.
                                int sep1 = msg.indexOf(":"), sep2 = msg.indexOf(":", sep1 + 1), sep3 = msg.indexOf(":", sep2 + 1), sep4 = msg.indexOf(":", sep3 + 1), sep5 = msg.indexOf(":", sep4 + 1);

                                Peer peer = new Peer();
                                peer.name = msg.substring(sep1 + 1, sep2);
                                peer.deviceModel = msg.substring(sep2 + 1, sep3);
                                // The address comes from the packet's sender, not from the message
                                // text, so each peer is keyed by where its packet came from.
                                if (dgr.getAddress() instanceof Inet4Address)
                                    peer.ip = ((Inet4Address) dgr.getAddress()).getHostAddress();
                                else
                                    peer.ip = ((Inet6Address) dgr.getAddress()).getHostAddress();

                                String opcao = msg.substring(sep3 + 1, sep4), httpPort = msg.substring(sep4 + 1, sep5);
                                boolean find=false;
                                // peers keeps one entry per sender IP; a repeated announcement
                                // from a known IP adds nothing, but its web-share option is still
                                // handled below.
                                for(Peer p:peers){
                                    if(p.ip.equals(peer.ip)){
                                        find=true;
                                        break;
                                    }
                                }
                                if (!find) {
                                    //check if its my peer
                                    boolean isMyDevice=peer.name.equals(userName);
                                    // A packet carrying this device's own name refreshes this
                                    // device's addresses and records the sender if it is one of
                                    // this device's interfaces. The packet is dropped when no
                                    // local address is known or the sender is local, while a
                                    // different device using the same name passes and is added.
                                    // The lock is released by hand here because continue skips the
                                    // unlock further down.
                                    if (isMyDevice) {
                                        updateMyIp(0);
                                        if(isLocalAddress(dgr.getAddress().getHostAddress()))
                                            localAddresses.add(dgr.getAddress().getHostAddress());
                                        if(localAddresses.size()==0 || localAddresses.contains(dgr.getAddress().getHostAddress())){
                                            ServiceTorteTix.peerListManager.lock.unlock();
                                            continue;
                                        }
                                    }
                                    peers.add(peer);
                                    needUpdate = true;
                                }

                                // Option 1 announces an open web share and option 2 its end, and
                                // any other value changes only peers. The URL built from address
                                // and port is the key in httpPeers, so a repeated 1 from the same
                                // address and port adds one entry and a 2 removes it.
                                if (opcao.equals("1") || opcao.equals("2")) {
                                    find = false;
                                    Peer p2 = new Peer();
                                    p2.name = peer.name;
                                    p2.deviceModel = peer.deviceModel;
                                    if (dgr.getAddress() instanceof Inet4Address)
                                        p2.ip = "http://" + ((Inet4Address) dgr.getAddress()).getHostAddress() + ":" + httpPort;
                                    else
                                        p2.ip = "http://" + ((Inet6Address) dgr.getAddress()).getHostAddress() + "::" + httpPort;

                                    for(int i=0;i<httpPeers.size();i++){
                                        if(httpPeers.get(i).ip.equals(p2.ip)){
                                            find=true;
                                            if (opcao.equals("2")) {
                                                httpPeers.remove(i);
                                                needUpdate = true;
                                            }
                                            break;
                                        }
                                    }
                                    if (!find && opcao.equals("1")) {
                                        httpPeers.add(p2);
                                        needUpdate = true;
                                    }
                                }
                                // Released before refreshDeviceList so that listeners run without
                                // the lock, as the field comment requires.
                                ServiceTorteTix.peerListManager.lock.unlock();

                                if(needUpdate)
                                    ServiceTorteTix.peerListManager.refreshDeviceList();

                            }
                            catch(Exception ex){
                                // A failure after lock() would otherwise leave the lock held and
                                // block every other thread that takes it.
                                try{
                                    if(ServiceTorteTix.peerListManager.lock.isHeldByCurrentThread())
                                        ServiceTorteTix.peerListManager.lock.unlock();
                                }
                                catch(Exception exc){}
                            }
                        }
                        catch (SocketException e) {
                            // Closing the socket makes a blocked receive throw with a
                            // socket-closed message, and that expected case is not reported.
                            if (!e.getMessage().toLowerCase().contains("socket closed")) {
                                MyApplication.reportException(e, "DiviceDiscover StartWait 11");
                            }
                        }
                        catch (Exception e) {
                            MyApplication.reportException(e, "DiviceDiscover StartWait 1");
                        }
                    }
                }
            })).start();

        }
        catch (Exception ex) {
            MyApplication.reportException(ex, "DiviceDiscover StartWait 2");
        }

    }


    /**
     * Sends one UDP packet to port 1995, either to the named host or, when ip is empty, to every
     * entry of broadcastAddresses. Every failure is swallowed, including a null socket when
     * startListening has not run yet.
     */
    public final void sendMessage(final String ip, final String message) {
        try {
            if (socket.isClosed()) {
                startListening();
            }
            // Android rejects network calls on the main thread, so a call made there runs itself
            // again on a new thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                (new Thread(new Runnable() {
                    public final void run() {
                        sendMessage(ip, message);
                    }
                })).start();
            } else {
                byte[] buffer = message.getBytes();
                if (ip.equals("")) {
                    try {
                        DatagramPacket packet;
                        for (InetAddress localSubnetBroadcastAddress : broadcastAddresses) {
                            if (localSubnetBroadcastAddress != null) {
                                packet = new DatagramPacket(buffer, buffer.length, localSubnetBroadcastAddress, 1995);
                                socket.send(packet);
                            }
                        }
                    } catch (Exception ex) {
                    }
                } else {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(ip), 1995);
                    socket.send(packet);
                }
            }
        }
        catch (Exception ex) {
        }
    }


    /**
     * Computes the broadcast address of the Wi-Fi subnet from DHCP data; returns null when Wi-Fi
     * is not connected or when any step throws.
     */
    private static InetAddress getBroadcastAddress() {
        InetAddress inetAddressNext=null;
        try {
            if(ServiceTorteTix.hotspotManager.getDetailedState() == NetworkInfo.DetailedState.CONNECTED){
                DhcpInfo dhcp = ServiceTorteTix.hotspotManager.wifiManager.getDhcpInfo();

                // Keeps the network bits of the address and sets every host bit. DhcpInfo packs
                // the address with its first group in the lowest byte, so a netmask of 0x00FFFFFF
                // inverts to 0xFF000000 and the last group becomes 255.
                int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;

                byte[] quads = new byte[4];
                // Shifting by 0, 8, 16 and 24 bits writes the lowest byte first, which puts the
                // groups back in their usual order.
                for (int k = 0; k < 4; k++)
                    quads[k] = (byte) (broadcast >> k * 8);
                inetAddressNext = InetAddress.getByAddress(quads);
            }
        }
        catch(Exception ex){
        }

        return  inetAddressNext;

    }

    /**
     * Announces this device to the network in the format that startListening reads: its name, its
     * model (1, Android) and, while a web share runs, option 1 with the share's port.
     */
    public final void scanForConnections() {
        announce(WebShareServer.running ? "1" : "0");
    }

    /** Sends this device's packet with the option given: 1 a web share opens, 2 it closes. */
    final void announce(String option) {
        // The trailing colon gives the receiver the fifth separator it needs to read the port.
        sendMessage("", "FileBeam:" + userName + ":1:" + option + ":" + WebShareServer.port + ":");
    }

    public final void clearPeers() {
        try {
            peers.clear();
            httpPeers.clear();
            // Both lists are already empty here, so the shown device list is redrawn empty.
            ServiceTorteTix.peerListManager.refreshDeviceList();
        }
        catch(Exception ex){
            MyApplication.reportException(ex, "F_clear_peer");
        }
    }

    /**
     * Rebuilds both address lists from scratch and prefers Wi-Fi over the hotspot; if neither
     * yields an address, both lists stay empty. With op 1 and no address found, a background
     * thread waits 3 seconds and then retries up to three times with op 0, stopping at the first
     * address, so a retry never starts further retries.
     */
    public final void updateMyIp(int op) {
        try {
            localAddresses.clear();
            broadcastAddresses.clear();
            if(ServiceTorteTix.hotspotManager.isWifiConnected()){
                if(ServiceTorteTix.hotspotManager.getIpAddress().length()>8) {
                    localAddresses.add(ServiceTorteTix.hotspotManager.getIpAddress());
                    broadcastAddresses.add(getBroadcastAddress());
                }
            }
            else if(ServiceTorteTix.hotspotManager.isHotspotEnabled()){
                String ipString = ServiceTorteTix.hotspotManager.getLocalIpAddress();
                if(ipString.length()>8) {
                    localAddresses.add(ipString);
                    // The hotspot's broadcast target is its own address with the last group
                    // replaced by 255, so an address ending in .1 gives one ending in .255; this
                    // matches only a 24-bit subnet.
                    ipString = ipString.substring(0, ipString.lastIndexOf(".")) + ".255";
                    broadcastAddresses.add(InetAddress.getByName(ipString));
                }
            }

            if(op==1 && localAddresses.size()==0){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                            for(int i=0;i<3;i++) {
                                updateMyIp(0);
                                if (localAddresses.size() > 0) break;
                            }
                        }catch(Exception ex){}
                    }
                }).start();
            }
        }
        catch(Exception ex){
            MyApplication.reportException(ex, "DD F_update_my_ip");
        }
    }

    /**
     * Compares the text form of addr with every address of every network interface; returns true
     * at the first match and false when nothing matches or the interface list can't be read.
     */
    static boolean isLocalAddress(String addr) {
        try {
            Enumeration<NetworkInterface> interfaces =
                    NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                // Iterate all IP addresses assigned to each card...
                Enumeration<InetAddress> inetAddrs = iface.getInetAddresses();
                while (inetAddrs.hasMoreElements()) {
                    InetAddress inetAddr = inetAddrs.nextElement();
                    try {
                        if (inetAddr.getHostAddress().equals(addr)) {
                            return true;
                        }
                    } catch (Exception e) { }
                }
            }
        } catch (Exception se) {
        }
        return false;
    }

}
