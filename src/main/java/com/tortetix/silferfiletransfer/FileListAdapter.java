/*
 * Binds FileEntry rows to the picker list: name, info line, thumbnail and selection box. getView
 * recycles rows through ViewHolder and tags the thumbnail with the entry path. It then shows a
 * cached bitmap from A_FilePicker, or starts a VideoThumbnailTask, FileImageTask, AlbumArtTask or
 * ApkIconTask, each of which checks that tag before painting. Selection is shared with
 * A_FilePicker.selectedPaths and FileBrowserFragment.selectedCount. Each tap updates the set, the
 * count, the row icon and entry.checked together, so the sync pass in getView finds nothing to
 * correct.
 */
package com.tortetix.silferfiletransfer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

// custom file adapter
public final class FileListAdapter extends ArrayAdapter
{
    /**
     * The same list object passed to the superclass constructor; getCount and getView read from it
     * directly.
     */
    List<FileEntry> items;
	/**
	 * Thumbnail edge in pixels. It is also appended to the path in the cache keys for pictures and
	 * videos, matching the keys FileImageTask and VideoThumbnailTask write.
	 */
	final int iconSize = MainActivity.dpToPixel(48);
	/**
	 * Static, so one flag governs every adapter instance; when true, each row shows its selection
	 * box unless its count code below overrides that.
	 */
	public static boolean selectionMode = false;
	final String singularSuffix = " "+AppUtils.getResourceString(R.string.item);
	final String pluralSuffix = " "+AppUtils.getResourceString(R.string.items);
	
	
	@Override
	public final Object getItem(int i) {
		return items.get(i);
	}
	
	public FileListAdapter(Context context, List<FileEntry> objects) {
		super(context, R.layout.ffp_file, objects);
		items = objects;	
	}
	
	@Override
	public final int getCount() {
		int c = 0;
        try{
            // If the list is null, this reports zero rows instead of failing.
            c = items.size();
        }catch(Exception e){
            
        }
        return c;
	}
	
	
	
	@Override
	public final long getItemId(int i) {
		return i;
	}
	
	@Override
	public final View getView(int i, View v, ViewGroup vg)	{
		View view = v;
		try {
			final FileEntry entry = items.get(i);
			ViewHolder holder;
			if (view == null)
			{
				view = LayoutInflater.from(getContext()).inflate(R.layout.ffp_file, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) view.findViewById(R.id.row_cf_tv_name);	
				holder.infoView = (TextView) view.findViewById(R.id.row_cf_tv_info);
				holder.photo = (ImageView) view.findViewById(R.id.row_cf_imv_photo);
				holder.selectedIcon = (ImageView) view.findViewById(R.id.iv_selected);
				holder.selectedLayout = (RelativeLayout) view.findViewById(R.id.rl_selected);
				holder.overlay = (ImageView) view.findViewById(R.id.iv_over);
				// A Boolean tag on the overlay records whether the video look is applied.
				// Background and overlay visibility then change only when a recycled row switches
				// between video and non-video entries.
				holder.overlay.setTag(false);
				view.setTag(holder);
				// On API levels below 12, both the row and the selection area get the
				// bg_transparent_clicable background.
				if(Build.VERSION.SDK_INT<12){
					view.setBackgroundResource(R.drawable.bg_transparent_clicable);
					holder.selectedLayout.setBackgroundResource(R.drawable.bg_transparent_clicable);
				}
			}else{
				holder = (ViewHolder) view.getTag();
			}
			//set name
			holder.nameView.setText(entry.name);
			
			//set photo
			Bitmap bm = null;
			// Must be set before any task is created: each task reads the path from this tag in
			// its constructor and compares against it when it finishes.
			holder.photo.setTag(entry.path);
			if(entry.iconRes==R.drawable.video||entry.iconRes==R.drawable.video_unsuport){
				if(holder.overlay.getTag().equals(false)){
					holder.overlay.setTag(true);
					holder.overlay.setVisibility(View.VISIBLE);
					holder.photo.setBackgroundColor(MyApplication.instance.getResources().getColor(R.color.black38));
				}
				// Video frames are cached under path plus icon size, the key VideoThumbnailTask
				// writes in mode 0.
				bm = A_FilePicker.getCachedBitmap(entry.path+iconSize);
				if(bm!=null){
					holder.photo.setImageBitmap(bm);
				}else{
					// Clearing the image keeps a recycled row from showing the previous entry's
					// thumbnail while the task runs.
					holder.photo.setImageBitmap(null);
					new VideoThumbnailTask(holder.photo,iconSize,0).execute();	   
				}
			}else{
				if(holder.overlay.getTag().equals(true)){
					holder.overlay.setTag(false);
					holder.overlay.setVisibility(View.GONE);
					holder.photo.setBackgroundColor(Color.WHITE);
				}
			    if(entry.iconRes==R.drawable.file_picture){
					bm = A_FilePicker.getCachedBitmap(entry.path+iconSize);
					if(bm!=null){
						holder.photo.setImageBitmap(bm);
					}else{
						holder.photo.setImageResource(entry.iconRes);
						new FileImageTask(holder.photo,iconSize).execute();
					}
				}else if(entry.iconRes==R.drawable.file_audio){
					// Album art and APK icons are cached under the bare path, matching the keys
					// AlbumArtTask and ApkIconTask write.
					bm = A_FilePicker.getCachedBitmap(entry.path);
					if(bm!=null){
						holder.photo.setImageBitmap(bm);
					}else{
						holder.photo.setImageResource(entry.iconRes);
						// -10 tells AlbumArtTask to look up the album id from the file path.
						new AlbumArtTask(holder.photo,iconSize,-10L,0).execute();
					}
				}else if(entry.iconRes==R.drawable.file_apk){
					bm = A_FilePicker.getCachedBitmap(entry.path);
					if(bm!=null){
						holder.photo.setImageBitmap(bm);
					}else{
						holder.photo.setImageBitmap(null);
						new ApkIconTask(holder.photo,0).execute();
					}
				}else{
					holder.photo.setImageResource(entry.iconRes);
				}
			}
			
			//set text
			if(selectionMode==true){
				holder.selectedLayout.setVisibility(View.VISIBLE);
			}else{
				holder.selectedLayout.setVisibility(View.GONE);
			}			
			// count also encodes the row kind. -1 shows the path, or R.string.mm9 when the path is
			// "-1", and hides the box. -2 and -3 show entry.info and make the box unclickable or
			// clickable; in webShare mode they also show or hide it. Any other value is an item
			// count.
			if(entry.count==-1){
				if(entry.path.equalsIgnoreCase("-1"))
					holder.infoView.setText(R.string.mm9);
				else 
					holder.infoView.setText(entry.path);
				holder.selectedLayout.setVisibility(View.GONE);
			}else if(entry.count==-2){
				holder.selectedLayout.setClickable(false);
				holder.infoView.setText(entry.info);		
				if(A_FilePicker.instanceRef.get().webShare==true){
					holder.selectedLayout.setVisibility(View.VISIBLE);
				}
			}else if(entry.count==-3){
				holder.selectedLayout.setClickable(true);
				holder.infoView.setText(entry.info);		
				if(A_FilePicker.instanceRef.get().webShare==true){
					holder.selectedLayout.setVisibility(View.GONE);
				}
			}else{
				if(A_FilePicker.instanceRef.get().webShare==true){
					holder.selectedLayout.setVisibility(View.GONE);
				}else{
					holder.selectedLayout.setClickable(true);
				}
				// Counts of 0 and 1 take singularSuffix, 2 and above take pluralSuffix; e.g. 5
				// becomes "5" plus pluralSuffix.
				if(entry.count>=0){
					if(entry.count>1){
						holder.infoView.setText(entry.count+pluralSuffix);
					}else{
						holder.infoView.setText(entry.count+singularSuffix);
					}
				}
			}
			
			//set icon
			if(!(i==0&&FileBrowserFragment.spareCounter!=0)){
				// Row 0 is skipped while FileBrowserFragment.spareCounter is nonzero. In selection mode
				// this syncs entry.checked with selectedPaths and moves selectedCount by one per
				// change, so the count follows the shared set even when the selection changed
				// elsewhere.
				if(A_FilePicker.selectedPaths.contains(entry.path)){
					holder.selectedIcon.setImageResource(R.drawable.selected);
					if(entry.checked==false && selectionMode==true){
						entry.checked = true;
						items.get(i).checked=true;
						FileBrowserFragment.selectedCount +=1;
						FileBrowserFragment.updateSelectAllIcon();
					}					
				}else{
					if(entry.checked && selectionMode==true){
						items.get(i).checked=false;
						entry.checked = false;
						FileBrowserFragment.selectedCount -=1;
						FileBrowserFragment.updateSelectAllIcon();
					}
					holder.selectedIcon.setImageResource(R.drawable.unselected);
				}
			}
			
			// Final copies for the click listeners below, which run after getView returns.
			final ViewHolder rowHolder = holder;
			final ImageView selectedIcon = holder.selectedIcon;
			// Only a clickable box gets a fresh listener bound to this row's entry.
			if(holder.selectedLayout.isClickable()==true){
				holder.selectedLayout.setOnClickListener(new View.OnClickListener(){
					public final void onClick(View v){
						
						// View property animation needs API 12; the thumbnail's container pops
						// from 75% to full size over 200 ms.
						if(Build.VERSION.SDK_INT>=12){
							((RelativeLayout) rowHolder.photo.getParent()).setScaleX(0.75f);
							((RelativeLayout) rowHolder.photo.getParent()).setScaleY(0.75f);
							((RelativeLayout) rowHolder.photo.getParent()).animate() .scaleX(1f).scaleY(1f)
									.setDuration(200)
									.setListener(new AnimatorListenerAdapter() {
										@Override
										public final void onAnimationEnd(Animator animation) {
											super.onAnimationEnd(animation);
										}
									});
						}
						// The set, the count, the icon and entry.checked change together, so the
						// next getView pass sees them in agreement and does not count the change
						// again.
						if(A_FilePicker.selectedPaths.contains(entry.path)){
							A_FilePicker.updateItemSelected(entry.path, false);
							selectedIcon.setImageResource(R.drawable.unselected);
							entry.checked = false;
							items.get(i).checked=false;
							FileBrowserFragment.selectedCount -=1;
						}else{
							FileBrowserFragment.selectedCount +=1;
							selectedIcon.setImageResource(R.drawable.selected);
							A_FilePicker.updateItemSelected(entry.path, true);
							entry.checked = true;
							items.get(i).checked=true;
						}
						// Refreshes the picker's selection UI and the select-all icon once the
						// count has moved.
						A_FilePicker.updateSelectionUi();
						FileBrowserFragment.updateSelectAllIcon();
					}
				});
			}
			
			
			
			// The thumbnail tap is wired only when the selection box is visible, and a recycled row
			// drops the listener of the entry it showed before.
			if(rowHolder.selectedLayout.getVisibility()==View.VISIBLE){
				holder.photo.setOnClickListener(new View.OnClickListener(){
					public final void onClick(View v){
						// A tap on a path that no longer exists does nothing.
						if(new File(entry.path).exists()){
							if(Build.VERSION.SDK_INT>=12){
								// Stretches the thumbnail vertically to 1.5 and back, 200 ms each
								// way, and acts only after the second animation ends.
								rowHolder.photo.animate()
										.scaleY(1.5f)
										.setDuration(200)
										.setListener(new AnimatorListenerAdapter() {
											@Override
											public final void onAnimationEnd(Animator animation) {
												super.onAnimationEnd(animation);
												
												rowHolder.photo.animate()
														.scaleY(1f)
														.setDuration(200)
														.setListener(new AnimatorListenerAdapter() {
															@Override
															public final void onAnimationEnd(Animator animation) {
																super.onAnimationEnd(animation);
																// Audio opens a player dialog, video a fragment and
																// pictures a viewer dialog; any other file type
																// toggles selection the same way the box does.
																if((entry.iconRes==R.drawable.file_audio)||(entry.iconRes==R.drawable.file_audio_unsoport)){
																	AudioPlayerDialog.newInstance(entry.path).show(A_FilePicker.instanceRef.get().getSupportFragmentManager().beginTransaction(), "cee");
																}else if((entry.iconRes==R.drawable.video)||(entry.iconRes==R.drawable.video_unsuport)){
																	android.support.v4.app.FragmentTransaction fragmentManager = A_FilePicker.instanceRef.get().getSupportFragmentManager().beginTransaction();
																    VideoDialogFragment newFragment = VideoDialogFragment.newInstance(entry.path);
																    // Adding the transaction to the back stack lets Back
																    // remove the video fragment and return to the list.
																    fragmentManager.add(R.id.frameLayout_main, newFragment, "display");
																    fragmentManager.show(newFragment);
																    fragmentManager.addToBackStack((String) null);
																    fragmentManager.commit();
																}else{
																	if(entry.iconRes==R.drawable.file_picture){
																		ImageViewDialog.newInstance(entry.path).show(A_FilePicker.instanceRef.get().getSupportFragmentManager().beginTransaction(), "ce");
																	}else{
																		if(A_FilePicker.selectedPaths.contains(entry.path)){
																			A_FilePicker.updateItemSelected(entry.path, false);
																			selectedIcon.setImageResource(R.drawable.unselected);
																			entry.checked = false;
																			FileBrowserFragment.selectedCount -=1;
																		}else{
																			FileBrowserFragment.selectedCount +=1;
																			selectedIcon.setImageResource(R.drawable.selected);
																			A_FilePicker.updateItemSelected(entry.path, true);
																			entry.checked = true;
																		}
																		A_FilePicker.updateSelectionUi();
																		FileBrowserFragment.updateSelectAllIcon();
																	}
																}
															}
														});
											}
										});
							}else{
								// Below API 12, the same dispatch runs at once with no animation.
								if((entry.iconRes==R.drawable.file_audio)||(entry.iconRes==R.drawable.file_audio_unsoport)){
									AudioPlayerDialog.newInstance(entry.path).show(A_FilePicker.instanceRef.get().getSupportFragmentManager().beginTransaction(), "cee");
								}else if((entry.iconRes==R.drawable.video)||(entry.iconRes==R.drawable.video_unsuport)){
									android.support.v4.app.FragmentTransaction fragmentManager = A_FilePicker.instanceRef.get().getSupportFragmentManager().beginTransaction();
								    VideoDialogFragment newFragment = VideoDialogFragment.newInstance(entry.path);
								    fragmentManager.add(R.id.frameLayout_main, newFragment, "display");
								    fragmentManager.show(newFragment);
								    fragmentManager.addToBackStack((String) null);
								    fragmentManager.commit();
								}else{
									if(entry.iconRes==R.drawable.file_picture){
										ImageViewDialog.newInstance(entry.path).show(A_FilePicker.instanceRef.get().getSupportFragmentManager().beginTransaction(), "ce");
									}else{
										if(A_FilePicker.selectedPaths.contains(entry.path)){
											A_FilePicker.updateItemSelected(entry.path, false);
											selectedIcon.setImageResource(R.drawable.unselected);
											entry.checked = false;
											FileBrowserFragment.selectedCount -=1;
										}else{
											FileBrowserFragment.selectedCount +=1;
											selectedIcon.setImageResource(R.drawable.selected);
											A_FilePicker.updateItemSelected(entry.path, true);
											entry.checked = true;
										}
										A_FilePicker.updateSelectionUi();
										FileBrowserFragment.updateSelectAllIcon();
									}
								}
							}
						}
					}
				});
			}else{
				holder.photo.setOnClickListener(null);
				holder.photo.setClickable(false);
			}
		}catch (Exception e){
			// The error is reported with the tag "Ad_File getView", and null is returned in place
			// of the row view.
			MyApplication.reportException(e,"Ad_File getView");
			view = null;
		}
		return view;
	}

	/**
	 * ViewHolder for better performance in ArrayAdapter
	 */
	final static class ViewHolder {
		/**
		 * Views are looked up once per inflated row, so recycled rows skip findViewById.
		 */
		TextView nameView;
		TextView infoView;
		ImageView photo;
		ImageView selectedIcon;
		ImageView overlay;
		RelativeLayout selectedLayout;
	}
}
