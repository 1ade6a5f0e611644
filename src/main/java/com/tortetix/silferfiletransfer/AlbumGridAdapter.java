/*
 * Shows album folders as grid cells, each with the folder name, its label as a file count, a
 * thumbnail and a selected state. A selected cell has a half-transparent photo and a check mark. A
 * tap on a cell's overlay is passed on to PictureFragment's grid as an item click. A long press
 * selects or clears every file of the folder stored in PictureFragment.folders at the same
 * position, then refreshes the picker's selection UI and the file browser list. Thumbnails come
 * from A_FilePicker's bitmap cache, keyed by path plus size, and a FileImageTask loads them on a
 * miss.
 */
package com.tortetix.silferfiletransfer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

final class AlbumGridAdapter extends ArrayAdapter<ShareItem> {

	/**
	 * Thumbnail edge in pixels for 48 dp, also used in the cache key, so a bitmap cached for the
	 * same path at another size misses here.
	 */
	private int thumbSize = MainActivity.dpToPixel(48);
	/**
	 * The same list handed to the ArrayAdapter superclass; getItem, getCount and getView read it
	 * directly rather than through the superclass.
	 */
	List<ShareItem> albums;

	/**
	 * Holds a cell's child views in the cell's tag, so a recycled cell skips the findViewById
	 * lookups.
	 */
	static final class AlbumViewHolder {

		ImageView photo, selectedOverlay, checkMark;
		TextView folderName, fileCount;
	}

	@Override
	public ShareItem getItem(int index) {

		return albums.get(index);
	}

	public AlbumGridAdapter(Context context, List<ShareItem> albumList) {

		super(context, R.layout.ffp_picture_album, albumList);

		this.albums = albumList;
	}

	@Override
	public int getCount() {

		// A missing list, such as a null one, yields 0 instead of an exception, so the grid simply
		// shows no cells.
		int count = 0;
		try {
			count = albums.size();
		} catch (Exception ee) {
		}
		return count;
	}

	@Override
	public long getItemId(int position) {

		// The position doubles as the id, so ids change whenever items move in the list.
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, ViewGroup parent) {

		AlbumViewHolder holder = null;
		View view = convertView;

		// Only a new cell is inflated and has its children looked up; a recycled cell brings its
		// holder back through its tag.
		if (view == null) {

			view = LayoutInflater.from(getContext()).inflate(R.layout.ffp_picture_album, null);
			holder = new AlbumViewHolder();
			holder.photo = (ImageView) view.findViewById(R.id.ffp_iv_photo);
			holder.selectedOverlay = (ImageView) view.findViewById(R.id.iv_selected_over);
			holder.folderName = (TextView) view.findViewById(R.id.tv_foder_name);
			holder.fileCount = (TextView) view.findViewById(R.id.tv_num_file);
			holder.checkMark = (ImageView) view.findViewById(R.id.iv_selected);
			view.setTag(holder);

		} else {

			holder = (AlbumViewHolder) view.getTag();
		}

		final ShareItem tmpPicture = albums.get(position);

		// The tag is set before the thumbnail load below, which is handed only this view and the
		// size.
		holder.photo.setTag(tmpPicture.detail);
		holder.fileCount.setText(tmpPicture.label);
		holder.folderName.setText(tmpPicture.name);

		// Both branches set the alpha and the check mark, because a recycled cell may still show
		// another album's state.
		if (tmpPicture.selected) {

			// View.setAlpha exists only from API 11, so older devices show the selection by the
			// check mark alone.
			if (Build.VERSION.SDK_INT >= 11) {
				holder.photo.setAlpha(.5f);
			}
			holder.checkMark.setVisibility(View.VISIBLE);

		} else {

			if (Build.VERSION.SDK_INT >= 11) {
				holder.photo.setAlpha(1f);
			}
			holder.checkMark.setVisibility(View.INVISIBLE);
		}


		// Forward the tap to the grid's item click
		final AlbumViewHolder capturedHolder = holder;
		holder.selectedOverlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Grid child indexes count only the visible cells. When the position is at or past
				// the child count, the first visible position is subtracted. For example, position
				// 25 with 12 children and first visible position 20 gives child 5.
				int tmpPosition = position;

				if (position >= PictureFragment.instance.get().gridView.getChildCount()) {

					int p = PictureFragment.instance.get().gridView.getFirstVisiblePosition();
					tmpPosition = position - p;
				}

				// performItemClick runs the grid's item click listener with that child view and
				// the adapter position.
				PictureFragment.instance.get().gridView.performItemClick(PictureFragment.instance.get().gridView.getChildAt(tmpPosition),
						position, 2131296591L);
			}
		});

		// Select an entire folder
		holder.selectedOverlay.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				// The folder list is taken from PictureFragment.folders at this cell's position.
				// The selected flag of entry 0 decides whether this long press selects or clears
				// the folder.
				List<ShareItem> folderPhotos = PictureFragment.folders.get(position);

				int firstPath = 0;

				// Skip folders that lie inside an already selected path
				if (A_FilePicker.instanceRef.get().folderSelected) {

					boolean skip = false;

					for (String selectedPath : A_FilePicker.selectedPaths) {

						// A separator is added to both sides so that a selected /a/b does not
						// match a folder at /a/bc.
						if ((folderPhotos.get(0).path + File.separator).startsWith(selectedPath + File.separator)) {
							skip = true;
							break;
						}
					}

					// Returning true consumes the long press, so no click follows it.
					if (skip) {
						return true;
					}
				}

				// Select or deselect every file of the folder
				if (!folderPhotos.get(0).selected) {

					for (ShareItem s : folderPhotos) {

						// The first entry, the folder's own, is skipped (firstPath goes from 0
						// to 1), so it is neither checked nor added.
						if (firstPath == 0) {
							firstPath++;
							continue;
						}

						// Paths already in selectedPaths are left alone, so a file chosen earlier
						// is not added a second time.
						if (!A_FilePicker.selectedPaths.contains(s.path)) {
							s.selected = true;
							A_FilePicker.updateItemSelected(s.path, true);
						}
					}

					folderPhotos.get(0).selected = true;
					// selectedCount goes up by one per folder selected this way, not per file.
					PictureFragment.selectedCount++;

					// Show the folder as selected
					capturedHolder.checkMark.setVisibility(View.VISIBLE);
					if(Build.VERSION.SDK_INT >= 11) {
						capturedHolder.photo.setAlpha(0.5f);
					}
				} else {

					for (ShareItem s : folderPhotos) {

						if (firstPath == 0) {
							firstPath++;
							continue;
						}

						// Only files present in selectedPaths are cleared and removed.
						if (A_FilePicker.selectedPaths.contains(s.path)) {

							s.selected = false;
							A_FilePicker.updateItemSelected(s.path, false);
						}
					}

					folderPhotos.get(0).selected = false;
					PictureFragment.selectedCount--;

					// Show the folder as not selected
					capturedHolder.checkMark.setVisibility(View.INVISIBLE);
					if (Build.VERSION.SDK_INT >= 11) {
						capturedHolder.photo.setAlpha(1f);
					}
				}

				// The selection icon, the picker UI and the file browser list are all refreshed so
				// they agree with the new selection; the list is redrawn only if it exists.
				PictureFragment.refreshSelectIcon();
				A_FilePicker.updateSelectionUi();
				if(FileBrowserFragment.fragmentRef.get().listView != null) FileBrowserFragment.fragmentRef.get().listView.invalidateViews();
				return true;
			}
		});

		// Cache key is the path followed by the pixel size; for example, a path "/x" at 96 px
		// gives "/x96".
		Bitmap tmpThumb = A_FilePicker.getCachedBitmap(tmpPicture.path + thumbSize);

		if (tmpThumb != null) holder.photo.setImageBitmap(tmpThumb);
		else {

			// On a cache miss, a new FileImageTask is started on every bind, loading the thumbnail
			// for this view at thumbSize.
			new FileImageTask(holder.photo, thumbSize).execute();
		}

		return view;
	}
}
