/*
 * Shows a list of file entries in a RecyclerView. Each row gets its name, info text and an icon
 * picked from the entry's iconRes, plus a video overlay or an install button when the type calls
 * for one. Thumbnails come from the activity's bitmap cache, and background tasks are started when
 * the cache has none. Both buttons resolve the stored path first, then open, play or preview the
 * file. Tapping a row opens a popup menu whose delete item removes the received file, clears it
 * from the media store and drops the row from items.
 */
package com.tortetix.silferfiletransfer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public final class FileAdapter extends RecyclerView.Adapter {

    /**
     * Also reached from ItemViewHolder.onClick through the activity's fileListAdapter, which
     * removes entries from it after a delete.
     */
    public ArrayList<FileEntry> items;

    /**
     * Highest position that has played the slide-in animation so far, so each position animates at
     * most once while scrolling down.
     */
    private int lastAnimatedPosition = 0;

    /**
     * Used both as the thumbnail size given to the background tasks and as the suffix of picture
     * and video cache keys.
     */
    final int iconSize = MainActivity.dpToPixel(48);

    boolean selectable = true;

    public void setSelectable(boolean selectable) {
	this.selectable = selectable;
    }

    public FileAdapter(ArrayList<FileEntry> fileList) {
	this.items = fileList;
	setHasStableIds(true);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
	ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
	final FileEntry entry = items.get(position);

	// ItemViewHolder.onClick reads this tag back to find which entry the tapped row shows.
	itemViewHolder.nameText.setTag(Integer.valueOf(position));
	itemViewHolder.nameText.setText(entry.name);
	itemViewHolder.infoText.setText(entry.info);
	// The thumbnail tasks get only the view and sizes, not the path, so the path to load travels
	// on this tag.
	itemViewHolder.photoView.setTag(entry.path);

	if (entry.iconRes == R.drawable.video || entry.iconRes == R.drawable.video_unsuport) {
	    // The Boolean tags mirror visibility and start as false in the holder, so visibility and
	    // background change only when a recycled holder switches between video and non-video rows.
	    if (itemViewHolder.overlayView.getTag().equals(false)) {
		itemViewHolder.overlayView.setTag(true);
		itemViewHolder.overlayView.setVisibility(View.VISIBLE);
		itemViewHolder.photoView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(MyApplication.instance, R.color.black38));
	    }

	    if (itemViewHolder.installButton.getTag().equals(true)) {
		itemViewHolder.installButton.setTag(false);
		itemViewHolder.installButton.setVisibility(View.GONE);
	    }

	    // Video thumbnails are cached under the path with iconSize appended: if iconSize were 144,
	    // "/a.mp4" is looked up as "/a.mp4144".
	    Bitmap thumb = A_beginner_transfer.activityRef.get().getCachedBitmap(entry.path + iconSize);
	    if (thumb != null) {
		itemViewHolder.photoView.setImageBitmap(thumb);
	    } else {
		// Clearing the image first keeps a recycled row from showing the previous entry's picture
		// until the task finishes.
		itemViewHolder.photoView.setImageBitmap(null);
		new VideoThumbnailTask(itemViewHolder.photoView, iconSize, 1).execute();
	    }
	} else {
	    if (itemViewHolder.overlayView.getTag().equals(true)) {
		itemViewHolder.overlayView.setTag(false);
		itemViewHolder.overlayView.setVisibility(View.GONE);
		itemViewHolder.photoView.setBackgroundColor(Color.WHITE);
	    }

	    if (entry.iconRes == R.drawable.file_apk) {
		if (itemViewHolder.installButton.getTag().equals(false)) {
		    itemViewHolder.installButton.setTag(true);
		    itemViewHolder.installButton.setVisibility(View.VISIBLE);
		}

		// The install button is disabled while the entry is checked.
		itemViewHolder.installButton.setEnabled(!entry.checked);

		// APK icons are cached under the bare path, with no size suffix.
		Bitmap cachedIcon = A_beginner_transfer.activityRef.get().getCachedBitmap(entry.path);
		if (cachedIcon != null) {
		    itemViewHolder.photoView.setImageBitmap(cachedIcon);
		} else {
		    itemViewHolder.photoView.setImageBitmap(null);
		    // do: load icon async
		    new ApkIconTask(itemViewHolder.photoView, 1).execute();
		}

		// The listener is rebound on every bind so it captures the entry now shown, not the one
		// the holder showed before.
		itemViewHolder.installButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public final void onClick(View v) {
			String actualPath = AppUtils.resolveStoragePath(entry.path);

			// A path that cannot be resolved only shows a message; nothing is opened.
			if (actualPath == null) {
			    Toast.makeText(MyApplication.instance, R.string.m28, Toast.LENGTH_LONG).show();
			    return;
			}

			AppUtils.openFile(A_beginner_transfer.activityRef.get(), actualPath);
		    }
		});
	    } else {
		// do: hide installButton
		if (itemViewHolder.installButton.getTag().equals(true)) {
		    itemViewHolder.installButton.setTag(false);
		    itemViewHolder.installButton.setVisibility(View.GONE);
		}

		if (entry.iconRes == R.drawable.file_picture) {
		    Bitmap cachedThumb = A_beginner_transfer.activityRef.get().getCachedBitmap(entry.path + iconSize);
		    if (cachedThumb != null) {
			itemViewHolder.photoView.setImageBitmap(cachedThumb);
		    } else {
			// Pictures show their type icon as a placeholder instead of a blank view until the
			// thumbnail loads.
			itemViewHolder.photoView.setImageResource(entry.iconRes);
			// do: load thumb async
			new FileImageTask(itemViewHolder.photoView, iconSize).execute();
		    }
		} else if (entry.iconRes == R.drawable.file_audio) {
		    // Album art is also cached under the bare path.
		    Bitmap cachedArt = A_beginner_transfer.activityRef.get().getCachedBitmap(entry.path);
		    if (cachedArt != null) {
			itemViewHolder.photoView.setImageBitmap(cachedArt);
		    } else {
			itemViewHolder.photoView.setImageResource(entry.iconRes);
			// do: load art async
			new AlbumArtTask(itemViewHolder.photoView, iconSize, -10L, 1).execute();
		    }
		} else {
		    itemViewHolder.photoView.setImageResource(entry.iconRes);
		}
	    }
	}

	itemViewHolder.previewButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public final void onClick(View v) {
		String actualPath = AppUtils.resolveStoragePath(entry.path);
		if (actualPath == null) {
		    Toast.makeText(MyApplication.instance, R.string.m28, Toast.LENGTH_LONG).show();
		    return;
		}

		// Pictures go to an image dialog, both audio icons to a player dialog, both video icons to
		// a fragment in the main frame, and anything else to AppUtils.openFile.
		if (entry.iconRes == R.drawable.file_picture) {
		    ImageViewDialog.newInstance(actualPath).show(A_beginner_transfer.activityRef.get().getSupportFragmentManager().beginTransaction(), "ce");
		} else if (entry.iconRes == R.drawable.file_audio || entry.iconRes == R.drawable.file_audio_unsoport) {
		    AudioPlayerDialog.newInstance(actualPath).show(A_beginner_transfer.activityRef.get().getSupportFragmentManager().beginTransaction(), "cee");
		} else if (entry.iconRes == R.drawable.video || entry.iconRes == R.drawable.video_unsuport) {
		    // do: play video
		    android.support.v4.app.FragmentTransaction ft = A_beginner_transfer.activityRef.get().getSupportFragmentManager().beginTransaction();

		    VideoDialogFragment vframe = VideoDialogFragment.newInstance(actualPath);
		    ft.add(R.id.frameLayout_main, vframe, "display");

		    ft.show(vframe);
		    // Adding the transaction to the back stack lets Back remove the video fragment again.
		    ft.addToBackStack((String) null);
		    ft.commit();
		} else {
		    AppUtils.openFile(A_beginner_transfer.activityRef.get(), actualPath);
		}
	    }
	});

	final View anim = itemViewHolder.rootView;
	// Position 0 never animates because the start value is already 0, and rows scrolled back into
	// view do not animate again.
	if (position > lastAnimatedPosition) {
	    final Animation slideInLeft = AnimationUtils.loadAnimation(anim.getContext(), R.anim.push_left_in);
	    slideInLeft.setDuration(500);
	    anim.startAnimation(slideInLeft);
	    lastAnimatedPosition = position;
	}
    }

    @Override
    public final int getItemCount() {
	return items.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	// The row is not attached here; RecyclerView attaches it itself.
	View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_bmt_file, parent, false);
	return new ItemViewHolder(itemView);
    }

    /**
     * Holds a row's views and handles taps on the whole row by offering a delete menu for the
     * received file.
     */
    static final class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	public TextView nameText, infoText;
	public ImageView photoView, previewButton, overlayView;

	public View rootView;
	public Button installButton;

	public ItemViewHolder(View itemView) {
	    super(itemView);
	    infoText = (TextView) itemView.findViewById(R.id.tv_info);
	    nameText = (TextView) itemView.findViewById(R.id.tv_name);
	    photoView = (ImageView) itemView.findViewById(R.id.iv_photo);
	    previewButton = (ImageButton) itemView.findViewById(R.id.iv_preview);
	    overlayView = (ImageView) itemView.findViewById(R.id.iv_over);
	    installButton = (Button) itemView.findViewById(R.id.btt_install);

	    // Seeding the tags keeps the getTag().equals checks in onBindViewHolder from ever running
	    // on null.
	    installButton.setTag(false);
	    overlayView.setTag(false);

	    rootView = itemView;
	    itemView.setOnClickListener(this);
	}

	@Override
	public final void onClick(View view) {
	    try {
		final FileAdapter adapter = A_beginner_transfer.activityRef.get().fileListAdapter;
		// The position comes from the tag set at bind time, so it refers to the entry last bound
		// to this row.
		final int position = Integer.parseInt(view.findViewById(R.id.tv_name).getTag().toString());
		final String path = adapter.items.get(position).receivedPath;
		final File file = new File(path);
		final android.support.v4.provider.DocumentFile documentFile = SafUtils.fromUriString(path);

		// The menu is shown only when the received file exists and is writable, or when the path
		// parses as a DocumentFile.
		if (!(file.exists() && file.canWrite()) && documentFile == null)
		    return;

		PopupMenu menuPopupHelper = new PopupMenu(MainActivity.mainActivityRef.get(), view);
		menuPopupHelper.getMenuInflater().inflate(R.menu.file_rcv, menuPopupHelper.getMenu());
		// Menu items 1 to 4 are hidden, leaving item 0 (delete) and any items after index 4.
		menuPopupHelper.getMenu().getItem(1).setVisible(false);
		menuPopupHelper.getMenu().getItem(2).setVisible(false);
		menuPopupHelper.getMenu().getItem(3).setVisible(false);
		menuPopupHelper.getMenu().getItem(4).setVisible(false);
		menuPopupHelper.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		    @Override
		    public final boolean onMenuItemClick(MenuItem item) {
			try {
			    if (item.getItemId() == R.id.item0) {
				// The DocumentFile is used when one was built, otherwise the plain File is
				// deleted.
				boolean deleted = documentFile == null ? file.delete() : documentFile.delete();

				if (deleted) {
				    // The entry's path, not receivedPath, is scanned, and the resulting media
				    // store row is deleted once the scan completes. Failures there are ignored.
				    MediaScannerConnection.scanFile(MyApplication.instance, new String[] { adapter.items.get(position).path }, null, new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public final void onScanCompleted(String filePath, Uri uri) {
					    try {
						MyApplication.instance.getContentResolver().delete(uri, null, null);
					    } catch (Exception ignored) {}
					}
				    });

				    try {
					// The entry is removed before the adapter is notified, so getItemCount() already returns
					// the smaller count. The range from the removed position to the end is then
					// refreshed.
					adapter.items.remove(position);
					adapter.notifyItemRemoved(position);
					adapter.notifyItemRangeChanged(position, adapter.items.size());
				    } catch (Exception ex) {
					ex.printStackTrace();
				    }
				}
			    }
			} catch (Exception ignored) {}

			// Returning false after any item leaves the click unconsumed.
			return false;
		    }
		});
		menuPopupHelper.show();
	    } catch (Exception ignored) {}
	}
    }
}
