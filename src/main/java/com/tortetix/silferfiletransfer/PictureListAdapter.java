/*
 * Binds the files of one album to list rows, each with a thumbnail, name, detail text and a
 * selected or unselected mark. The mark is looked up in A_FilePicker.selectedPaths. Tapping the
 * thumbnail opens an ImageViewDialog for the file if it still exists on disk; on API 12 and up
 * this follows a short vertical stretch animation. Thumbnails come from A_FilePicker's bitmap
 * cache keyed by path plus size, or from a FileImageTask on a miss.
 */
package com.tortetix.silferfiletransfer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

final class PictureListAdapter extends ArrayAdapter<ShareItem> {

	/**
	 * The same list handed to ArrayAdapter; getItem, getCount and getView read it directly.
	 */
	List<ShareItem> pictures;

	final private int thumbSize = MainActivity.dpToPixel(48);

	private BitmapFactory.Options bitmapOptions;

	static final class PictureViewHolder {

		ImageView photo, selected;
		TextView name, info;
	}

	@Override
	public ShareItem getItem(int index) {

		return pictures.get(index);
	}

	public PictureListAdapter(Context context, List<ShareItem> albumList) {

		super(context, R.layout.ffp_picture_list, albumList);

		pictures = albumList;

		bitmapOptions = new BitmapFactory.Options();
		// inSampleSize 8 makes BitmapFactory decode at one eighth of each side, so a 4000x3000
		// image becomes 500x375.
		bitmapOptions.inSampleSize = 8;
	}

	@Override
	public int getCount() {

		int count = 0;
		try {
			// A missing list, such as a null one, yields 0 instead of an exception, so the list
			// shows no rows.
			count = pictures.size();
		} catch (Exception ee) {
		}

		return count;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(final int position, final View convertView, ViewGroup parent) {

		PictureViewHolder holder = null;
		View view = convertView;

		if (view == null) {

			view = LayoutInflater.from(getContext()).inflate(R.layout.ffp_picture_list, null);
			holder = new PictureViewHolder();
			holder.photo = (ImageView) view.findViewById(R.id.ffp_iv_photo);
			holder.selected = (ImageView) view.findViewById(R.id.iv_selected);
			holder.name = (TextView) view.findViewById(R.id.ffp_tv_name);
			holder.info = (TextView) view.findViewById(R.id.ffp_tv_info);
			view.setTag(holder);

			// Below API 12, a new row gets the bg_transparent_clicable background drawable.
			if (Build.VERSION.SDK_INT < 12) {
				view.setBackgroundResource(R.drawable.bg_transparent_clicable);
			}

		} else {
			holder = (PictureViewHolder) view.getTag();
		}

		final ShareItem tmpPicture = pictures.get(position);

		// The path is set as the tag before the thumbnail load below, which receives only this
		// view and the size.
		holder.photo.setTag(tmpPicture.path);
		holder.name.setText(tmpPicture.name);
		holder.info.setText(tmpPicture.detail);

		// The mark follows the picker-wide selectedPaths rather than the item's own selected flag.
		// Both branches set an image, because a recycled row may carry another file's mark.
		if (A_FilePicker.selectedPaths.contains(tmpPicture.path)) {
			holder.selected.setImageResource(R.drawable.selected);
		} else{
			holder.selected.setImageResource(R.drawable.unselected);
		}

		// Set preview dialog as onClick for holder.photo
		final PictureViewHolder capturedHolder = holder;
		holder.photo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if(Build.VERSION.SDK_INT >= 12) {

					// The photo stretches to 1.5 times its height over 200 ms, then returns to 1
					// over another 200 ms. The existence check and dialog run only after the
					// second animation ends, about 400 ms after the tap.
					capturedHolder.photo.animate().scaleY(1.5f).setDuration(200).setListener(new AnimatorListenerAdapter() {

						@Override
						public void onAnimationEnd(Animator arg0) {

							super.onAnimationEnd(arg0);

							// Set photo back to normal
							capturedHolder.photo.animate().scaleY(1).setDuration(200).setListener(new AnimatorListenerAdapter() {

								@Override
								public void onAnimationEnd(Animator arg0) {

									super.onAnimationEnd(arg0);

									// Check if file exists
									if (new File(tmpPicture.path).exists()) {

										// The dialog is shown in a new transaction from the picker
										// activity's support FragmentManager, under the tag "cee".
										ImageViewDialog.newInstance(tmpPicture.path).show(A_FilePicker.instanceRef.get().getSupportFragmentManager().beginTransaction(), "cee");

									}
								}
							});
						}
					});
				} else {

					// Check if file exists
					if (new File(tmpPicture.path).exists()) {
						ImageViewDialog.newInstance(tmpPicture.path).show(A_FilePicker.instanceRef.get().getSupportFragmentManager().beginTransaction(), "cee");
					} else {
						// On older devices, a file that is gone produces a long toast instead of
						// the dialog.
						Toast.makeText(getContext(), R.string.mm8, Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		// Cache key is the path followed by the pixel size, so the same file cached at a different
		// size is not reused.
		Bitmap tmpThumb = A_FilePicker.getCachedBitmap(tmpPicture.path + thumbSize);

		if (tmpThumb != null) {
			holder.photo.setImageBitmap(tmpThumb);
		} else {

			// On a miss, a new FileImageTask loads the thumbnail for this view at thumbSize.
			new FileImageTask(holder.photo, thumbSize).execute();
		}

		return view;
	}
}
