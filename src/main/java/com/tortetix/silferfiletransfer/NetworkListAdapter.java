/*
 * Renders the rows of a dialog that lists nearby networks and peers, read from the static
 * networkList. A row holding a Wi-Fi scan result shows a tinted signal icon and the SSID, and its
 * button joins that hotspot or opens the QR scanner. Any other row is a discovered peer, shown by
 * its name and a platform icon, and its button connects to the peer's IP. Either button first
 * dismisses the dialog.
 */
package com.tortetix.silferfiletransfer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public final class NetworkListAdapter extends ArrayAdapter<TransferModels.ScanEntry> {

	/**
	 * Static and shared: the constructor passes it to ArrayAdapter and every getter reads it
	 * directly, so it must be assigned before the constructor runs.
	 */
	public static List<TransferModels.ScanEntry> networkList;
	NetworkListDialog listener;

    public NetworkListAdapter(Context context, NetworkListDialog listener) {
        
		super(context, R.layout.wifi_list_network_adapter, networkList);
		this.listener = listener;
	}
    
    @Override
    public TransferModels.ScanEntry getItem(int index) {
    	
        return networkList.get(index);
    }

    @Override
    public int getCount() {
        
    	return networkList.size();
    }

    @Override
    public long getItemId(int position) {
        
    	return position;
    }

	@Override
	public View getView(final int position, final View convertView, ViewGroup parent) {

		// Rows keep no view holder, so findViewById runs on every bind. Each bind also replaces
		// the click listener left on a recycled row.
		final TransferModels.ScanEntry network = networkList.get(position);

		View view = convertView;
		if(view == null) {

			view = LayoutInflater.from(getContext()).inflate(R.layout.wifi_list_network_adapter, null);
		}

		TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
		final ImageView iv_sinal = (ImageView) view.findViewById(R.id.iv_sinal);
		Button btt_connect = (Button) view.findViewById(R.id.btt_connect);

		// Wi-Fi hotspot found by a scan
		if (network.scanResult != null) {

			// Tinted signal-strength icon
			Drawable cwd = android.support.graphics.drawable.VectorDrawableCompat.create(getContext().getResources(), WifiHelper.getSignalIcon(network.scanResult), getContext().getTheme());
			// mutate gives the wrapped drawable its own state, so the tint does not spread to
			// other drawables loaded from the same vector resource.
			Drawable tmp_drawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(cwd).mutate();
			android.support.v4.graphics.drawable.DrawableCompat.setTint(tmp_drawable, ContextCompat.getColor(getContext(), R.color.mycolor));

			iv_sinal.setImageDrawable(tmp_drawable);

			tv_name.setText(network.scanResult.SSID);

			// Set onClick listener
			btt_connect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					listener.dismiss();

					// TorteTix hotspots use a fixed password, other networks need a QR code
					if (network.scanResult.SSID.startsWith("TorteTix ")) {

						ServiceTorteTix.hotspotManager.connectToNetwork(network.scanResult.SSID, "00000000", network.scanResult.capabilities);

					} else {
						// Launch QR scanner
						QrScanFragment.startQrScanner();
					}
				}
			});
		} else {

			tv_name.setText(network.peer.name);

			// Model codes "0" to "3" pick the windows, android, apple and linux icons; any other
			// value falls back to the android icon.
			if (network.peer.deviceModel.equals("0")) {

				iv_sinal.setImageResource(R.drawable.windows);
			} else if (network.peer.deviceModel.equals("1")) {

				iv_sinal.setImageResource(R.drawable.android);
			} else if (network.peer.deviceModel.equals("2")) {

				iv_sinal.setImageResource(R.drawable.apple);
			} else if (network.peer.deviceModel.equals("3")) {

				iv_sinal.setImageResource(R.drawable.linux);
			} else {

				iv_sinal.setImageResource(R.drawable.android);
			}


			// Set listener
			btt_connect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					listener.dismiss();

					// pendingUrl is emptied first; then connectPeerAuto is called with the peer's
					// IP and the "auto" tag.
					ClientConnector.pendingUrl = "";
					MainActivity.clientConnector.connectPeerAuto(network.peer.ip, "auto", null);
				}
			});

		}

		return view;
	}
}
