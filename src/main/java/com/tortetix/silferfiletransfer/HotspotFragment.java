/*
 * Shows the hotspot screen: a start/stop button, a state label, three circle views and a QR image
 * with text. Each is published through a static weak reference so other code can update it after
 * the view is built. A tap calls toggleHotspot, either after a confirm dialog when SocketTransfer
 * has active transfers or after a short scale animation. toggleHotspot reads
 * FileTransferServer.state: 0 becomes 3 and starts the hotspot, and 1 stops the server.
 */
package com.tortetix.silferfiletransfer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public final class HotspotFragment extends android.support.v4.app.Fragment {

	/**
	 * These are reassigned on every onCreateView so they point at the newest views; before the
	 * first call they are null.
	 */
	public static WeakReference<ImageView> startButton;
	public static WeakReference<TextView> stateText;
	public static WeakReference<View> circle120, circle160, circle200;
    public static WeakReference<ImageView> qrImage;
	public static WeakReference<TextView> qrText;
	
	public static String address = "";

	
@Override
	public final void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public final void onSaveInstanceState(Bundle savedInstanceState)	{
		super.onSaveInstanceState(savedInstanceState);		
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		final View view = inflater.inflate(R.layout.l_rede, null);

		HotspotFragment.startButton = new WeakReference<>((ImageView) view.findViewById(R.id.btt_start));
		HotspotFragment.stateText = new WeakReference<>((TextView) view.findViewById(R.id.tv_hotspot_state));
		HotspotFragment.circle120 = new WeakReference<>(view.findViewById(R.id.v_120));
		HotspotFragment.circle160 = new WeakReference<>(view.findViewById(R.id.v_160));
		HotspotFragment.circle200 = new WeakReference<>(view.findViewById(R.id.v_200));
		
		HotspotFragment.qrImage = new WeakReference<>((ImageView) view.findViewById(R.id.iv_qr));
		HotspotFragment.qrText = new WeakReference<>((TextView) view.findViewById(R.id.tv_qr_rede));

		// Any exception in the tap handling is ignored, so a failed tap does nothing visible.
		HotspotFragment.startButton.get().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// With any active transfer, the toggle waits for the continue button; the
						// other button only dismisses the dialog.
						if (SocketTransfer.activeTransfers != null && SocketTransfer.activeTransfers.size() > 0) {
							android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(MainActivity.mainActivityRef.get());
							LayoutInflater inflater = MainActivity.mainActivityRef.get().getLayoutInflater();
							View dialog = inflater.inflate(R.layout.alert_dialog_confirm, null);
							((TextView) dialog.findViewById(R.id.tv_msg)).setText(R.string.m73);
							Button ok = (Button) dialog.findViewById(R.id.btt_ok);
							Button no = (Button) dialog.findViewById(R.id.btt_no);
							ok.setText(R.string.Continue);
							alert.setView(dialog);
							final android.support.v7.app.AlertDialog dialog_r = alert.create();
							ok.setOnClickListener(new View.OnClickListener() {
									public void onClick(View p1) {
										dialog_r.dismiss();
										toggleHotspot();
									}
								});
							no.setOnClickListener(new View.OnClickListener() {
									public void onClick(View p1) {
										dialog_r.dismiss();
									}
								});
							dialog_r.show();
						} else {

							// View scaling and animate() need API 12; older devices toggle at
							// once.
							if (Build.VERSION.SDK_INT >= 12) {
								HotspotFragment.startButton.get().setScaleX(0.75f);
								HotspotFragment.startButton.get().setScaleY(0.75f);
								HotspotFragment.circle200.get().setScaleX(0.75f);
                                HotspotFragment.circle200.get().setScaleY(0.75f);

								// The toggle runs only after the button has grown back to full
								// size. circle200 is shrunk with it and reset without animation at
								// the end.
								HotspotFragment.startButton.get().animate().scaleX(1f).scaleY(1f).setDuration(300).setListener(new AnimatorListenerAdapter() {
										@Override
										public void onAnimationEnd(Animator animation) {
											super.onAnimationEnd(animation);
                                            toggleHotspot();
                                            HotspotFragment.circle200.get().setScaleX(1f);
                                            HotspotFragment.circle200.get().setScaleY(1f);
										}
									});
							} else {
                                toggleHotspot();
							}
						}	
					} catch (Exception e) { }
				}
			});

		// The label follows the server state: 0 shows the start text, 1 the end text, and 3 the
		// starting text. Any other value keeps the layout's own text.
		if (FileTransferServer.state == 0) {
			stateText.get().setText(R.string.btt_start);
		} else if (FileTransferServer.state == 1) {
			stateText.get().setText(R.string.Terminar);
		} else if (FileTransferServer.state == 3) {
			stateText.get().setText(R.string.Iniciando);
		}		return view;
	}
	
	
	/**
	 * The two checks are separate ifs, but state 0 becomes 3 before the second check, so one call
	 * takes at most one action. Both branches disable the button, and any other state, such as 3
	 * while starting, does nothing. Errors such as an unset startButton are reported.
	 */
	static void toggleHotspot() {
		try {
			if (FileTransferServer.state == 0) {
				FileTransferServer.state = 3;
				startButton.get().setEnabled(false);
				ServiceTorteTix.hotspotManager.startHotspot();
			}

			if (FileTransferServer.state == 1) {
				startButton.get().setEnabled(false);
				FileTransferServer.stop();
			}
		} catch (Exception e) {
			MyApplication.reportException(e, "f_rede F_btt_start_clicke");
		}
	}
}
