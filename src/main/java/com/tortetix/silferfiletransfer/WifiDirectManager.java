/*
 * Drives Wi-Fi Direct: the constructor gets the P2P service, opens a channel on the main looper
 * and registers a receiver for state, peer, connection, device and discovery broadcasts. The
 * receiver starts discovery once P2P is enabled, requests the peer list when peers change and no
 * connection is starting, and requests connection info once connected. Peer lists are merged by
 * device address into PeerListManager.p2pPeers under its lock. When a group forms with this device
 * as client, ClientConnector connects to the group owner and that IP is recorded on the matching
 * peer. connectToDevice picks a WPS mode from the last peer list and connects, or offers to
 * disconnect an already connected device.
 */
package com.tortetix.silferfiletransfer;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
final public class WifiDirectManager {

	WifiP2pManager p2pManager;
	public WifiP2pManager.Channel channel;
	/**
	 * Static and shared by all instances; it is set to false only when an operation fails with
	 * P2P_UNSUPPORTED, through updateDiscoveryState, and nothing here sets it back.
	 */
	static boolean discoveryAllowed = true;
	WifiDirectReceiver receiver;
	/**
	 * Set only by the discoverPeers callbacks. The discoveryActive field below follows the
	 * discovery broadcasts instead, and startDiscovery checks that one.
	 */
	boolean discovering;
    /**
     * While true, peer-change broadcasts do not request the peer list. A P2P-enabled broadcast and
     * reset both clear it.
     */
    boolean connecting;
	boolean wifiDisabled = false;
	boolean p2pEnabledPending = false;
	/**
	 * Address of the device a connect call succeeded for. When connection info arrives, it
	 * identifies the peer whose IP to store. It is emptied after that, on a failed pending
	 * connection, and on reset.
	 */
	String connectingAddress = "";
	/**
	 * True from a successful connect call until the next connection-changed broadcast. If that
	 * broadcast reports no connection, the m43 message is shown.
	 */
	boolean connectionPending = false;
	public boolean discoveryActive;
	public String thisDeviceAddress = "";
	/**
	 * Counts non-empty peer lists received; only the first one after construction or reset shows
	 * the mm53 dialog.
	 */
	int peerListUpdates = 0;

	public WifiDirectManager(Context context) {

		// Any failure here, such as a missing P2P service, is reported and leaves the remaining
		// fields unset.
		try {
			p2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
			// Callbacks for this channel are delivered on the main looper, so the listeners below
			// run on the UI thread.
			channel = p2pManager.initialize(context, context.getMainLooper(), new WifiP2pManager.ChannelListener() {
                @Override
                public void onChannelDisconnected() {

                }
            });

			// Indicates a change in the Wi-Fi P2P status.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);

			// Indicates a change in the list of available peers.
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

			// Indicates the state of Wi-Fi P2P connectivity has changed.
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

			// Indicates this device's details have changed.
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

			// Indicates peer discovery has started or stopped.
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);

			receiver = new WifiDirectReceiver();
			context.registerReceiver(receiver, intentFilter);

		} catch (Exception e) {
			MyApplication.reportException(e, "WifiP2p");
		}
	}

	public final class WifiDirectReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				String action = intent.getAction();

				if (action.equals(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)) {

					// Wi-Fi P2P enabled: start looking for peers
					int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
					// The -1 default matches no state, so a missing extra counts as disabled like
					// any state other than enabled.
					if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {

						connecting = false;
						startDiscovery();
					} else {
						wifiDisabled = true;
						p2pEnabledPending = false;
					}
				} else if (action.equals(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)) {

					// Peer changes that arrive while a connection attempt is under way are
					// ignored.
					if (!connecting) {

						p2pManager.requestPeers(channel, peerListListener);
					}
				} else if (action.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {

					NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

					// When connected, the connection info listener decides the next step.
					// Otherwise the peer list is refreshed and discovery restarts unless the last
					// discovery broadcast said it was running.
					if (networkInfo.isConnected()) {
						p2pManager.requestConnectionInfo(channel, connectionInfoListener);
					} else {

						p2pManager.requestPeers(channel, peerListListener);

						if (connectionPending) {
							MainActivity.showMessage(AppUtils.getResourceString(R.string.m43));
							connectingAddress = "";
						}

						if (!discoveryActive) {
							startDiscovery();
						}
					}

					// Either outcome stops the search animation and ends the pending state, so the
					// m43 message appears at most once per connect.
					ServiceTorteTix.hotspotManager.searchAnimationStopped = true;
					connectionPending = false;
				} else if (action.equals(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)) {
					WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
					// The broadcast carries this device's own P2P details; only its address is
					// kept.
					thisDeviceAddress = device.deviceAddress;
				} else if (action.equals(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)) {

					// A missing extra defaults to started, which sets discoveryActive to true.
					int discoveryState = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED);
					if (discoveryState == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {

						discoveryActive = true;
						// The QR text turns grey while discovery runs and red when it stops. It is
						// styled only if the weak reference and its view are both present.
						if (HotspotFragment.qrText != null && HotspotFragment.qrText.get() != null) {
							HotspotFragment.qrText.get().setTextColor(context.getResources().getColor(R.color.black54));
						}
					} else {
						discoveryActive = false;
						if (HotspotFragment.qrText != null && HotspotFragment.qrText.get() != null) {
							HotspotFragment.qrText.get().setTextColor(Color.RED);
						}
					}
				}
			} catch (Exception e) {
				MyApplication.reportException(e, "WiFiDirectBroadcastReceiver");
			}
		}
	}

	/**
	 * Only P2P_UNSUPPORTED changes anything: it turns discoveryAllowed off for the whole class.
	 * NO_SERVICE_REQUESTS and every other code leave it unchanged.
	 */
	static void updateDiscoveryState(int errorCode) {

		if (errorCode != WifiP2pManager.NO_SERVICE_REQUESTS) {

			if (errorCode == WifiP2pManager.P2P_UNSUPPORTED) {
				discoveryAllowed = false;
			}
		}
	}

	/**
	 * Last list received by onPeersAvailable. connectToDevice reads WPS support and status from
	 * it, so before the first list arrives every target gets PBC.
	 */
	private WifiP2pDeviceList peerList = new WifiP2pDeviceList();
	private WifiP2pManager.ConnectionInfoListener connectionInfoListener = new WifiP2pManager.ConnectionInfoListener() {
		@Override
		public void onConnectionInfoAvailable(WifiP2pInfo info) {

			// Turned off on every connection info, whether or not a group formed.
			TorteTix_services.enabled = false;

			if (info.groupFormed) {

				MyApplication.trackEvent("Features", "WiFi Direct", "", -1L);
			}

			// Only a client starts a connection, to the owner's address. As group owner, this
			// device starts nothing here.
			if (info.groupFormed && !info.isGroupOwner) {

				ClientConnector.pendingUrl = "";
				MainActivity.clientConnector.connectPeerAuto(info.groupOwnerAddress.getHostAddress(), "wifi direct", null);

				// Store the group owner's IP on the peer we were connecting to
				if (!connectingAddress.equals("")) {

					PeerListManager deviceList = ServiceTorteTix.peerListManager;
					String peerAddress = connectingAddress;
					String hostAddress = info.groupOwnerAddress.getHostAddress();
					try {
						// Waits up to a second for the list lock, and updates the list only with it
						if (deviceList.lock.tryLock(1L, TimeUnit.SECONDS))
						try {
							// Every stored peer whose extra equals the address gets the owner IP
							// and a count of -1.
							for (DeviceDiscover.Peer peer : deviceList.p2pPeers) {
								if (peer.extra.equals(peerAddress)) {
									peer.ip = hostAddress;
									peer.count = -1;
								}
							}
						} catch (Exception e) {
							MyApplication.reportException(e, "ManagerListDivice F_update_peerIP");
						} finally {
							if (deviceList.lock.isHeldByCurrentThread()) {
								deviceList.lock.unlock();
							}
						}
					} catch (Exception e) {
						// tryLock throws InterruptedException if the thread is interrupted while
						// waiting; that case is reported here.
						MyApplication.reportException(e, "MLD F_update_peerIP");
					}
				}
			}

			// Emptied on every connection info, so a stored address is used at most once.
			connectingAddress = "";
		}
	};
	private WifiP2pManager.GroupInfoListener groupInfoListener = new WifiP2pManager.GroupInfoListener() {
		@Override
		public void onGroupInfoAvailable(WifiP2pGroup group) {
		}
	};
	private WifiP2pManager.PeerListListener peerListListener = new WifiP2pManager.PeerListListener() {

		@Override
		public void onPeersAvailable(WifiP2pDeviceList peers) {

			// Kept even when empty; connectToDevice then finds no target and falls back to PBC.
			peerList = peers;

			// If no peers detected, clear the list and return
			if (peers.getDeviceList().size() == 0) {

				PeerListManager deviceList = ServiceTorteTix.peerListManager;
				try {
					deviceList.lock.lock();
					try {
						// The peers are cleared and notified only if the list had entries. The
						// lock is released before refreshDeviceList, and the held check in finally
						// then skips a second unlock.
						if (deviceList.p2pPeers.size() != 0) {
							deviceList.p2pPeers.clear();
							deviceList.lock.unlock();
							deviceList.refreshDeviceList();
						}
					} catch (Exception e) {
						MyApplication.reportException(e, "ManagerListDivice F_clear_list_peer_P2P");
					} finally {
						if (deviceList.lock.isHeldByCurrentThread()) {
							deviceList.lock.unlock();
						}
					}
				} catch (Exception e) {
					MyApplication.reportException(e, "MLD F_clear_list_peer_P2P");
				}
				return;
			}

			// Each device found is handed on to the grid's list once, by its address, with no IP
			// until a group forms with it. Wi-Fi Direct devices are shown as Android ones.
			PeerListManager deviceList = ServiceTorteTix.peerListManager;
			boolean added = false;
			deviceList.lock.lock();
			try {
				// Devices are only ever added here. A device that drops out of a non-empty list
				// stays until an empty list clears them all.
				for (WifiP2pDevice device : peers.getDeviceList()) {
					boolean known = false;
					for (DeviceDiscover.Peer peer : deviceList.p2pPeers)
						known |= device.deviceAddress.equals(peer.extra);
					if (!known) {
						DeviceDiscover.Peer peer = new DeviceDiscover.Peer();
						peer.name = device.deviceName;
						peer.deviceModel = "1";
						peer.extra = device.deviceAddress;
						deviceList.p2pPeers.add(peer);
						added = true;
					}
				}
			} finally {
				deviceList.lock.unlock();
			}
			// refreshDeviceList runs after the lock is released, and only if something was added.
			if (added)
				deviceList.refreshDeviceList();

			// peerListUpdates starts at 0, so across lists 1, 2 and 3 the dialog appears once, for
			// the first.
			if (peerListUpdates <= 0) {

				MainActivity.showDialog(AppUtils.getResourceString(R.string.mm53), MyApplication.foregroundActivity.get());
			}

			peerListUpdates++;
		}
	};
	private WifiP2pManager.ActionListener actionListener = new WifiP2pManager.ActionListener() {
		@Override
		public void onSuccess() {
		}

		@Override
		public void onFailure(int reason) {
		}
	};

	/**
	 * Skips the request while the last discovery broadcast said discovery was running. On failure,
	 * P2P_UNSUPPORTED also marks Wi-Fi as disabled and turns discoveryAllowed off.
	 */
	final void startDiscovery() {

		if (!discoveryActive) {

			p2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener() {

				@Override
                public void onSuccess() {

					discovering = true;
				}

				@Override
                public void onFailure(int errorCode) {

					if (errorCode == WifiP2pManager.P2P_UNSUPPORTED) {
						wifiDisabled = true;
					}
					discovering = false;
					updateDiscoveryState(errorCode);
				}
			});
		}
	}

	/**
	 * Forgets the connection under way once the group is removed (WifiHelper.resetWifiState), so
	 * a later connection starts clean and the first peer list shows its dialog again.
	 */
	final void reset() {
		connectingAddress = "";
		connectionPending = false;
		connecting = false;
		peerListUpdates = 0;
	}

	public final void stopDiscovery() {

		// stopPeerDiscovery exists only from API 16; below that, discovery is left running and the
		// callbacks do nothing.
		if (Build.VERSION.SDK_INT >= 16) {

			p2pManager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
				@Override
				public void onSuccess() {}
				@Override
				public void onFailure(int reasonCode) {}
			});
		}
	}

	/**
	 * The address is looked up in the last peer list. An address not found there still connects,
	 * using PBC.
	 */
	final void connectToDevice(final String deviceAddress) {

		WifiP2pDevice targetDevice = null;
		for (WifiP2pDevice tmp:peerList.getDeviceList()) {

			if (tmp.deviceAddress.equals(deviceAddress)) {

				targetDevice = tmp;
				break;
			}
		}

		WifiP2pConfig config = new WifiP2pConfig();
		config.deviceAddress = deviceAddress;

		if (targetDevice == null) {

			config.wps.setup = WpsInfo.PBC;
		} else {

			// Start with PBC, then techniques
			if (targetDevice.wpsPbcSupported()) {

				config.wps.setup = WpsInfo.PBC;
			} else if (targetDevice.wpsKeypadSupported()) {

				config.wps.setup = WpsInfo.KEYPAD;
			} else {

				config.wps.setup = WpsInfo.DISPLAY;
			}

			// Already connected: offer to disconnect instead
			if (targetDevice.status == WifiP2pDevice.CONNECTED) {

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.mainActivityRef.get());
				View view = MainActivity.mainActivityRef.get().getLayoutInflater().inflate(R.layout.alert_dialog_confirm, null);
				((TextView)view.findViewById(R.id.tv_msg)).setText(R.string.mm71);
				Button btt_ok = (Button) view.findViewById(R.id.btt_ok);
				Button btt_no = (Button) view.findViewById(R.id.btt_no);
				btt_ok.setText(R.string.desconnect);
				builder.setView(view);
				final android.support.v7.app.AlertDialog dialog = builder.create();

				btt_ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						dialog.dismiss();
						// This uses ServiceTorteTix.wifiDirectManager.channel, not this manager's
						// channel.
						p2pManager.removeGroup(ServiceTorteTix.wifiDirectManager.channel, new WifiP2pManager.ActionListener() {
							@Override
							public void onSuccess() {
								Toast.makeText(MyApplication.instance, R.string.success, Toast.LENGTH_LONG).show();
							}

							@Override
							public void onFailure(int errorCode) {
								Toast.makeText(MyApplication.instance, R.string.m12, Toast.LENGTH_LONG).show();
							}
						});
					}
				});

				btt_no.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
				return;
			}

			// Cancel a pending invitation before connecting again
			if (targetDevice.status == WifiP2pDevice.INVITED) {

				// This cancel is issued alongside the connect below, which is sent at once without
				// waiting for it. On success, discovery stops and m77 is shown.
				p2pManager.cancelConnect(channel, new WifiP2pManager.ActionListener() {

					@Override
					public void onSuccess() {

						stopDiscovery();

						MainActivity.showMessage(AppUtils.getResourceString(R.string.m77));
					}

					@Override
					public void onFailure(int errorCode) {
					}
				});
			}
		}

		// On success, the address and pending flag are stored for the connection-changed broadcast
		// to use; a failure changes nothing.
		p2pManager.connect(channel, config, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {

				connectionPending = true;
				connectingAddress = deviceAddress;
				// The search animation runs on a new thread started from the main thread, so it
				// does not block the UI thread.
				AppUtils.runOnMainThread(new Runnable() {
					@Override
					public void run() {

						new Thread(new Runnable() {
							@Override
							public void run() {
								ServiceTorteTix.hotspotManager.runSearchAnimation();
							}
						}).start();
					}
				});
			}

			@Override
			public void onFailure(int reason) {}
		});
	}
}
