/*
 * Receives files shared from other apps via ACTION_SEND or ACTION_SEND_MULTIPLE, turns each stream
 * URI into a file-system path, and forwards the list to MainActivity in a "files" extra. A URI
 * whose path already names an existing file is kept as is; otherwise getPathFromUri asks the
 * content resolver for the MediaStore DATA column. When the main screen is still alive, the list
 * also goes into MainActivity.pendingFiles and SocketTransfer is told to resend. The activity
 * shows no screen of its own and calls finish on every path through onCreate.
 */
package com.tortetix.silferfiletransfer;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class Activity_intent_filter extends android.support.v7.app.AppCompatActivity {

	/**
	 * Returns the DATA column of the first result row, or null when the query, column lookup or
	 * row read throws; a null cursor also ends as null through the caught exception.
	 */
	private String getPathFromUri(Uri contentUri) {
		String filePath = null;
		try {
			String[] filePathColumn = {android.provider.MediaStore.Files.FileColumns.DATA};
			Cursor c = getContentResolver().query(contentUri, filePathColumn, null, null, null);
			int columnIndex = c.getColumnIndexOrThrow(android.provider.MediaStore.Files.FileColumns.DATA);
			c.moveToFirst();
			filePath = c.getString(columnIndex);
			c.close();
		} catch (Exception ignored) {}
		return filePath;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			ArrayList<String> files = new ArrayList<>();

			if (Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction()) && getIntent().hasExtra(Intent.EXTRA_STREAM)) {
				ArrayList<Parcelable> list = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				for (Parcelable parcelable : list) {
					// Each entry has its own try, so a non-Uri parcelable or an unreadable URI
					// drops only that entry.
					try {
						Uri u = (Uri) parcelable;
						if (u != null) {
							File f = new File(u.getPath());
							boolean gachi = f.exists();
							if (gachi) {
								files.add(u.getPath());
							} else {
								String filePath = getPathFromUri(u);
								if (filePath != null) {
									files.add(filePath);
								}
							}
						}
					} catch (Exception ignored) {}
				}
			} else if (Intent.ACTION_SEND.equals(getIntent().getAction()) && getIntent().hasExtra(Intent.EXTRA_STREAM)) {
				Uri u = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
				if (u != null) {
					try {
						File f = new File(u.getPath());
						boolean gachi = f.exists();
						if (gachi) {
							files.add(u.getPath());
						} else {
							String filePath = getPathFromUri(u);
							if (filePath != null) {
								files.add(filePath);
							}
						}
					} catch (Exception ignored) {}
				}
			}

			Intent main = new Intent(this, MainActivity.class);
			// The running main screen counts as present only when the weak reference is set and
			// its referent has not been cleared.
			if (files.size() > 0 && MainActivity.mainActivityRef != null && MainActivity.mainActivityRef.get() != null) {
				// Main screen is already running: hand the files over directly
				MainActivity.pendingFiles = files;
				// Every peer is offered the new files again before the running main screen
				// receives them.
				main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

				SocketTransfer.resetAllUserSendImplicit();
				SocketTransfer.sendImplicitFiles();

				try {
					// String mm40 is shown when AppUtils reports zero visible items; a failure
					// here does not stop the hand-off.
					if (AppUtils.getVisibleItemCount() == 0) {
						MainActivity.showMessage(AppUtils.getResourceString(R.string.mm40));
					}
				} catch (Exception ignored) {}

			} else {
				main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}

			// With no resolved path the main screen is not started and the m12 toast is shown
			// instead.
			if (files.size() > 0) {
				main.setAction("android.intent.action.MAIN");
				main.addCategory(Intent.CATEGORY_LAUNCHER);
				main.putStringArrayListExtra("files", files);

				// The start goes through the application context, which is why both branches above
				// add FLAG_ACTIVITY_NEW_TASK.
				getApplicationContext().startActivity(main);
				MyApplication.trackEvent("Send", "Intent Filter", "Intent Filter", files.size());
			} else {
				Toast.makeText(this, R.string.m12, Toast.LENGTH_LONG).show();
			}

			finish();
		} catch (Exception e) {
			MyApplication.reportException(e, "Activity_intent_filter onCreate");
			finish();
		}
	}
}
