/*
 * Keeps the Wi-Fi Direct peer list and redraws the main screen's device grid from it. addPeer and
 * removePeer edit p2pPeers under lock and then call refreshDeviceList. refreshDeviceList merges
 * p2pPeers with ServiceTorteTix.deviceDiscover's peers and httpPeers, sorts the result by name,
 * hides or shows the grid's container, and binds a new adapter and click listener. A click either
 * connects through connectDevice or hands the device's ip to AppUtils.handleStoragePath.
 * openWebLink is a separate helper that opens a URL with a view intent.
 */
package com.tortetix.silferfiletransfer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds the device list shown in the main screen's grid: Wi-Fi Direct peers kept here, merged with
 * the transfer manager's local and remote devices. Every edit of these lists is made while holding
 * lock.
 */
public final class PeerListManager
{
    /**
     * A ReentrantLock, so a thread that already holds it can take it again. addPeer relies on this
     * when it calls refreshDeviceList on the main thread while still holding it.
     */
    ReentrantLock lock;
    /**
     * The only list this class owns outright: addPeer adds or replaces entries and removePeer
     * deletes them.
     */
    List<DeviceDiscover.Peer> p2pPeers;
    /**
     * Rebuilt from scratch on every refresh, and the same list object is what the grid adapter is
     * built from.
     */
    List<DeviceDiscover.Peer> visibleDevices;
    List<DeviceDiscover.Peer> serviceDevices;
    List<DeviceDiscover.Peer> serviceRemoteDevices;
    
    public PeerListManager()
    {
        super();
        try
        {
            this.lock = new ReentrantLock();
            this.p2pPeers = new ArrayList<DeviceDiscover.Peer>();
            this.visibleDevices = new ArrayList<DeviceDiscover.Peer>();
            this.serviceDevices = new ArrayList<DeviceDiscover.Peer>();
            this.serviceRemoteDevices = new ArrayList<DeviceDiscover.Peer>();
        }
        catch (Exception e)
        {
            // Any exception here is reported and swallowed, so fields not yet assigned stay null.
            MyApplication.reportException(e, "ManagerListDivice");
        }
    }
    
    /**
     * Rebuilds visibleDevices and binds it to the grid. It must run on the main thread because it
     * touches views, so calls from other threads repost themselves there. Such a call is dropped
     * when MyApplication.handler is null.
     */
    final void refreshDeviceList()
    {
        try
        {
            if (Looper.myLooper() != Looper.getMainLooper())
            {
                Runnable refresh = new Runnable() {
                    @Override
                    public final void run()
                    {
                        refreshDeviceList();
                    }
                };
                if (MyApplication.handler != null)
                {
                    AppUtils.runOnMainThread(refresh);
                }
                // Returns after posting, so a background caller never reaches the view code below.
                return;
            }
            Log.i("aaaaaaaaaaaaaa", "000000000000000");
            // The lock covers only the merge and sort. It is released before any view work, so UI
            // calls never run while it is held.
            this.lock.lock();
            Log.i("aaaaaaaaaaaaaa", "111111111111111");
            // Cleared first so that repeated refreshes never stack duplicate entries.
            this.visibleDevices.clear();
            // serviceDevices and serviceRemoteDevices are set to the transfer manager's own lists,
            // not copies.
            this.serviceDevices = ServiceTorteTix.deviceDiscover.peers;
            this.serviceRemoteDevices = ServiceTorteTix.deviceDiscover.httpPeers;
            // Entries are appended local peers first, then Wi-Fi Direct peers, then remote peers;
            // the sort below then reorders them by name.
            this.visibleDevices.addAll(serviceDevices);
            this.visibleDevices.addAll(p2pPeers);
            this.visibleDevices.addAll(serviceRemoteDevices);
            // Exchange sort, ascending by name with case-sensitive String.compareTo: whenever an
            // earlier entry sorts after a later one, the two swap. A null name throws here and
            // ends the refresh in the catch below.
            for (int i = 0; i < this.visibleDevices.size(); i++)
            {
                for (int j = 0; j < this.visibleDevices.size(); j++)
                {
                    // The i < j test restricts swaps to pairs where the earlier entry sorts later.
                    // Names b, a, c: at i 0, j 1 "b" is greater than "a", so they swap and give a,
                    // b, c, and no other pair swaps after that.
                    if (visibleDevices.get(i).name.compareTo(visibleDevices.get(j).name) > 0 && i < j)
                    {
                        DeviceDiscover.Peer temp = visibleDevices.get(i);
                        visibleDevices.set(i, visibleDevices.get(j));
                        visibleDevices.set(j, temp);
                        
                    }
                }
            }
            this.lock.unlock();
            try
            {
                // Hides the grid's grandparent view when there are no devices. Failures looking up
                // the view are ignored, so the list is still rebound.
                View parent = (View)MainActivity.mainActivityRef.get().gridView.getParent().getParent();
                if (visibleDevices.size() == 0)
                {
                    if (parent.getVisibility() != View.GONE)
                    {
                        parent.setVisibility(View.GONE);
                    }
                }
                else if (parent.getVisibility() != View.VISIBLE)
                {
                    parent.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception e)
            {
            }
            // With no devices, the grid keeps its previous adapter and listener and is only hidden
            // above.
            if (visibleDevices.size() != 0)
            {
                DeviceGridAdapter adapter = new DeviceGridAdapter(MainActivity.mainActivityRef.get(), visibleDevices);
                // One column per device, each 80 dp wide, so the grid is a single horizontal row.
                // For example, 3 devices give 3 columns and a width of 240 dp.
                MainActivity.mainActivityRef.get().gridView.setNumColumns(visibleDevices.size());
                MainActivity.mainActivityRef.get().gridView.setAdapter(adapter);
                // The width in pixels is the device count times dpToPixel(80), matching the column
                // count set just above.
                LinearLayout.LayoutParams resize = new LinearLayout.LayoutParams(visibleDevices.size() * MainActivity.dpToPixel(80), LinearLayout.LayoutParams.MATCH_PARENT);
                MainActivity.mainActivityRef.get().gridView.setLayoutParams(resize);
                MainActivity.mainActivityRef.get().gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public final void onItemClick(final AdapterView<?> a, View v, int arg2, long arg3)
                    {
                        // The clicked device is read from the tag of the cell's photo view.
                        final DeviceDiscover.Peer item = (DeviceDiscover.Peer)v.findViewById(R.id.iv_photo).getTag();
                        // animate() exists from API 12. Older devices act at once, without the pop
                        // animation.
                        if (Build.VERSION.SDK_INT >= 12)
                        {
                            v.setScaleX(1.25f);
                            v.setScaleY(1.25f);
                            v.animate().scaleX(1).scaleY(1).setDuration(200).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public final void onAnimationEnd(Animator animation)
                                {
                                    super.onAnimationEnd(animation);
                                    // A non-http ip or a non-null extra means a peer to connect
                                    // to. Otherwise ip, an http address or null, goes to
                                    // handleStoragePath.
                                    if ((item.ip != null && !item.ip.startsWith("http")) || item.extra != null)
                                    {
                                        PeerListManager.connectDevice(item);
                                    }
                                    else
                                    {
                                        String path = item.ip;
                                        MainActivity.mainActivityRef.get();
                                        AppUtils.handleStoragePath(path);
                                    }
                                }
                            });
                        }
                        else
                        {
                            // Same decision as the animated branch, taken right away because there
                            // is no animation to wait for.
                            if ((item.ip != null && !item.ip.startsWith("http")) || item.extra != null)
                            {
                                PeerListManager.connectDevice(item);
                            }
                            else
                            {
                                String path = item.ip;
                                MainActivity.mainActivityRef.get();
                                AppUtils.handleStoragePath(path);
                            }
                        }
                    }
                });
            }
        }
        catch (Exception e)
        {
            // Releases the lock if the failure happened during the merge.
            if (this.lock.isHeldByCurrentThread())
            {
                this.lock.unlock();
            }
            MyApplication.reportException(e, "ManagerListDivice F_update_data");
        }
    }    
    
    /**
     * Opens url with an ACTION_VIEW intent, started from the given activity or, when that is null,
     * from the activity held by MainActivity.mainActivityRef. Failures, such as no app able to
     * handle the link, are reported and not thrown.
     */
    public static void openWebLink(String url, Activity activity)
    {
        try
        {
            // The visit is tracked before the launch, so it is counted even when starting the
            // activity fails.
            MyApplication.trackEvent("Features", "Visite Web Sharing", url, -1L);
            Intent toOpen = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (activity == null)
            {
                MainActivity.mainActivityRef.get().startActivity(toOpen);
            }
            else
            {
                activity.startActivity(toOpen);
            }
        }
        catch (Exception e)
        {
            MyApplication.reportException(e, "ManagerListDivice F_visit_web_shared");
        }
    }    
    
    /**
     * ip takes precedence over extra. With both set, the connection is made by ip in "wifi direct"
     * mode. When both are null, nothing happens.
     */
    static void connectDevice(DeviceDiscover.Peer item)
    {
        try
        {
            if (item.ip != null)
            {
                // pendingUrl is left as an empty string before connecting.
                ClientConnector.pendingUrl = null;
                ClientConnector.pendingUrl = "";
                // The mode is "wifi direct" only when the peer also has extra; otherwise it is
                // "auto".
                MainActivity.clientConnector.connectPeerAuto(item.ip, item.extra != null ? "wifi direct" : "auto", null);
            }
            else if (item.extra != null)
            {
                // Reached only when ip is null, so the connection goes through
                // ServiceTorteTix.wifiDirectManager by extra alone.
                ServiceTorteTix.wifiDirectManager.connectToDevice(item.extra);
            }
        }
        catch (Exception e)
        {
            MyApplication.reportException(e, "MLD F_connect");
        }
    }
    
    /**
     * Removes the first peer whose ip equals the given one and refreshes. When nothing matches,
     * the list and grid are left unchanged.
     */
    final void removePeer(String ip)
    {
        try
        {
            this.lock.lock();
            try
            {
                for (int i = 0; i < this.p2pPeers.size(); i++)
                {
                    // Entries with a null ip are skipped, and a null ip argument never matches,
                    // because equals is called on the stored ip.
                    if (this.p2pPeers.get(i).ip != null && this.p2pPeers.get(i).ip.equals(ip))
                    {
                        // Only the first match is removed. The loop breaks right after, so index
                        // shifting from the removal never matters.
                        this.p2pPeers.remove(i);
                        // Unlocked before refreshing, so the refresh takes the lock on its own.
                        // The finally block unlocks only while the lock is still held, which
                        // covers the no-match case.
                        this.lock.unlock();
                        refreshDeviceList();
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                MyApplication.reportException(e, "ManagerListDivice F_remove_peer_P2p");
            }
            finally
            {
                if (this.lock.isHeldByCurrentThread())
                {
                    this.lock.unlock();
                }
            }
        }
        catch (Exception e)
        {
            MyApplication.reportException(e, "MLD F_remove_peer_P2p");
        }
    }
    
    /**
     * Adds or replaces a peer. An entry with the same name and deviceModel is replaced when its
     * stored ip is null or equal to the new one. An entry with a different ip is kept, and the
     * peer is added as a separate entry.
     */
    public final void addPeer(DeviceDiscover.Peer peer)
    {
        try
        {
            this.lock.lock();
            try
            {
                for (int i = 0; i < this.p2pPeers.size(); i++)
                {
                    DeviceDiscover.Peer dv = this.p2pPeers.get(i);
                    // A stored entry with a null name or deviceModel throws here. The catch
                    // reports it, finally releases the lock, and the new peer is not added.
                    if (dv.name.equals(peer.name) && dv.deviceModel.equals(peer.deviceModel))
                    {
                        if (dv.ip == null || dv.ip.equals(peer.ip))
                        {
                            // Replacing in place keeps the entry's slot in p2pPeers, though the
                            // refresh re-sorts the visible list anyway.
                            this.p2pPeers.set(i, peer);
                            // Released before the refresh, so finally finds the lock no longer
                            // held and does not unlock it a second time.
                            this.lock.unlock();
                            refreshDeviceList();
                            return;
                        }
                    }
                }
                
                this.p2pPeers.add(peer);
                // Called with the lock still held. ReentrantLock lets a refresh on the main thread
                // take it again, and off the main thread the refresh is only posted.
                refreshDeviceList();
            }
            catch (Exception e)
            {
                MyApplication.reportException(e, "ManagerListDivice F_add_P2P");
            }
            finally
            {
                if (this.lock.isHeldByCurrentThread())
                {
                    this.lock.unlock();
                }
            }
        }
        catch (Exception e)
        {
            MyApplication.reportException(e, "MLD F_add_P2P");
        }
    }
}
